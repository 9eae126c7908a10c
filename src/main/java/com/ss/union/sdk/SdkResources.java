package com.ss.union.sdk;

import com.ss.union.network.ResourceLookup;

import java.util.HashMap;
import java.util.Map;

/**
 * String ids chosen per SdkType by BaseSdk.initStrings. A key the map lacks, or maps to 0, is looked
 * up by its own name.
 */
public final class SdkResources {
    private static volatile Map<String, Integer> strings = new HashMap<>();

    private SdkResources() {
    }

    public static void setStrings(Map<String, Integer> map) {
        strings = map;
    }

    public static int getStringId(String key) {
        Integer id = strings.get(key);
        if (id != null && id != 0) {
            return id;
        }
        return ResourceLookup.getInstance().getId("string", key);
    }
}
