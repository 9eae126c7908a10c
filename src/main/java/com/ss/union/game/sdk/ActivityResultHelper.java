package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * Starts an activity for a result from any activity, without that activity forwarding
 * onActivityResult: a headless fragment starts it, passes every result on and removes itself.
 */
public class ActivityResultHelper {

    public interface Callback {
        void onResult(int resultCode, Intent data);
    }

    private static final int REQUEST_CODE = 1;
    private final Activity activity;

    public ActivityResultHelper(Activity activity) {
        this.activity = activity;
    }

    public void startForResult(Intent intent, Callback callback) {
        ResultFragment fragment = new ResultFragment();
        fragment.callback = callback;
        // Kept across a configuration change so the callback still gets the result.
        fragment.setRetainInstance(true);
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(fragment, null).commitAllowingStateLoss();
        // The fragment must be attached before it can start the activity.
        fm.executePendingTransactions();
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class ResultFragment extends Fragment {
        Callback callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // No callback after a process restart.
            if (callback != null) {
                callback.onResult(resultCode, data);
            }
        }
    }
}
