package com.ss.union.core.base;

import android.support.v4.app.Fragment;

// The base fragment: knows whether its view is usable and whether it is resumed.
public class AbsFragment extends Fragment {
    private boolean active;

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isViewValid() {
        return isAdded() && getActivity() != null && getView() != null;
    }
}
