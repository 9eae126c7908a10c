package com.ss.union.core.network;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

public class HandlerUtils {

    // A fragment that may take the back press itself.
    public interface IHandler {
        boolean onBackIntercepted();
    }

    /**
     * Offers back to the last added, visible IHandler fragment of the support FragmentManager and
     * returns its answer; false when there is none.
     */
    public static boolean handleBackPressed(Activity activity) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof IHandler && fragment.isVisible()) {
                return ((IHandler) fragment).onBackIntercepted();
            }
        }
        return false;
    }
}
