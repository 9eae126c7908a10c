/*
 * Looks up resource ids by type and name through one shared instance: getId keys a
 * ConcurrentHashMap by "type/name", answers from it or asks Resources.getIdentifier in the
 * context's own package, and caches the answer, with a miss stored as 0. init sets the application
 * context; until then getContext reaches the current application by reflection. The getters after
 * getId are aliases of it.
 */
package com.ss.union.network;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves resource ids by type and name in the app's package, caching each answer (0 when
 * absent).
 */
public class ResourceLookup {
    private static final ResourceLookup INSTANCE = new ResourceLookup();
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private Context context;

    public static ResourceLookup getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    // Before init the current application is found through ActivityThread.
    Context getContext() {
        if (context != null) {
            return context;
        }
        try {
            // Any failure of this reflective call yields null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public int getId(String type, String name) {
        String key = type + '/' + name;
        Integer id = ids.get(key);
        if (id == null) {
            Context ctx = getContext();
            if (ctx == null) {
                // With no context nothing is cached, so a later call tries again.
                return 0;
            }
            id = ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
            // Two threads missing at once both look the id up and store the same value.
            ids.put(key, id);
        }
        return id;
    }

    public int getIdentifier(String type, String name) {
        return getId(type, name);
    }

    public int getResId(String type, String name) {
        return getId(type, name);
    }

    public int getResourceId(String type, String name) {
        return getId(type, name);
    }

    public int getString(String type, String name) {
        return getId(type, name);
    }
}
