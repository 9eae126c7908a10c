/*
 * Builds a Fragment of a given class with an argument Bundle: of picks the class, the put
 * overloads add String, int or long entries to one Bundle, and build creates the instance and
 * attaches that Bundle. The calls chain, so the whole setup fits in one expression.
 */
package com.ss.union.login.sdk.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Creates a fragment with its arguments, e.g. FragmentBuilder.of(X.class).put("from", 10).build().
 */
public class FragmentBuilder {
    private final Class<? extends Fragment> fragmentClass;
    /**
     * A repeated key keeps only the last value put, as Bundle does.
     */
    private final Bundle args = new Bundle();

    private FragmentBuilder(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public static FragmentBuilder of(Class<? extends Fragment> fragmentClass) {
        return new FragmentBuilder(fragmentClass);
    }

    public FragmentBuilder put(String key, String value) {
        args.putString(key, value);
        return this;
    }

    public FragmentBuilder put(String key, int value) {
        args.putInt(key, value);
        return this;
    }

    public FragmentBuilder put(String key, long value) {
        args.putLong(key, value);
        return this;
    }

    public Fragment build() {
        try {
            // newInstance needs a public no-argument constructor; any failure here is rethrown
            // unchecked with the class name.
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException("can't create " + fragmentClass.getName(), e);
        }
    }
}
