/*
 * Static helpers that ask the PackageManager or the class loader about the device: whether a
 * package is installed, whether any activity handles an intent, which of several packages provides
 * a named service, and whether a class loads, plus one that opens the dialer. They keep no state,
 * and each call works only from the Context it is given.
 */
package com.ss.union.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;

import java.util.Collection;

// Package, intent and class checks.
public class PushSupport {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // An unknown package makes getPackageInfo throw NameNotFoundException, which becomes
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    // Opens the dialer with the number.
    public static void dial(Context context, String tel) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
    }

    public static boolean classExists(String className) {
        try {
            // Class.forName also initializes the class, and catching Throwable means linkage and
            // initializer errors count as absent too.
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // The first package that resolves the service, as (true, package); else (false, null).
    public static Pair<Boolean, String> findService(Context context, Collection<String> packages, String serviceClass) {
        PackageManager pm = context.getPackageManager();
        // Packages are tried in the collection's iteration order; an empty collection gives
        // (false, null).
        for (String pkg : packages) {
            Intent intent = new Intent();
            intent.setClassName(pkg, serviceClass);
            if (pm.resolveService(intent, 0) != null) {
                return new Pair<>(true, pkg);
            }
        }
        return new Pair<>(false, null);
    }
}
