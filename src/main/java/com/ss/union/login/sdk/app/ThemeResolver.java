package com.ss.union.login.sdk.app;

import android.content.res.Resources;

import com.ss.union.network.ResourceLookup;

/**
 * Picks the night variant of a resource: "<name>_night" of the same type, when it exists.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    public static int resolve(int resId, boolean night) {
        if (!night) {
            return resId;
        }
        Resources res = SpipeData.instance().getContext().getResources();
        int nightId = ResourceLookup.getInstance().getId(res.getResourceTypeName(resId), res.getResourceEntryName(resId) + "_night");
        return nightId != 0 ? nightId : resId;
    }
}
