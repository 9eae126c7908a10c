/*
 * Opens a login screen through a Builder that collects a target class, int extras and an optional
 * request code, then plays the forward slide. finish closes a screen with the reverse slide and
 * can first hide the keyboard. A screen started with a request code goes through
 * ActivityResultHelper, so its result reaches LoginManager without the starting activity
 * forwarding onActivityResult.
 */
package com.ss.union.login.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ss.union.game.sdk.ActivityResultHelper;
import com.ss.union.login.sdk.LoginManager;
import com.ss.union.network.ResourceLookup;

/**
 * Starts and finishes the login screens with the slide animations.
 */
public class ActivityLauncher {

    public static final class Builder {
        private final Activity activity;
        private final Bundle extras = new Bundle();
        private Class<?> target;
        /**
         * -1 means no result is wanted; launch treats any negative value the same way.
         */
        private int requestCode = -1;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public static Builder with(Activity activity) {
            return new Builder(activity);
        }

        public Builder target(Class<?> target) {
            this.target = target;
            return this;
        }

        public Builder extra(String key, int value) {
            extras.putInt(key, value);
            return this;
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * With a request code every result of the screen goes to LoginManager.onActivityResult.
         */
        public void launch() {
            Intent intent = new Intent(activity, target);
            intent.putExtras(extras);
            if (requestCode >= 0) {
                // The callback passes the builder's request code on to LoginManager, not the
                // helper's internal code.
                new ActivityResultHelper(activity).startForResult(intent, new ActivityResultHelper.Callback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    }
                });
            } else {
                activity.startActivity(intent);
            }
            // Called right after starting the screen so the slide replaces the default transition;
            // the animations are looked up by resource name.
            activity.overridePendingTransition(ResourceLookup.getInstance().getId("anim", "slide_in_right"),
                    ResourceLookup.getInstance().getId("anim", "slide_out_left"));
        }
    }

    public static void finish(Activity activity, boolean hideKeyboard, boolean animate) {
        if (hideKeyboard) {
            // The keyboard is hidden before finish, while the focused view's window token can
            // still be read.
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        activity.finish();
        // Called right after finish so the reverse slide replaces the default exit animation.
        if (animate) {
            activity.overridePendingTransition(ResourceLookup.getInstance().getId("anim", "slide_in_left"),
                    ResourceLookup.getInstance().getId("anim", "slide_out_right"));
        }
    }
}
