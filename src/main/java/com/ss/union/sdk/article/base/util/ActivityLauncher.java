package com.ss.union.sdk.article.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.union.network.PushSupport;
import com.ss.union.network.StringUtils;
import com.ss.union.sdk.article.base.download.AppUtil;

/**
 * Opens urls from the browser: web pages in the SDK browser, other schemes in whichever app
 * handles them.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static String convertLocalUrl(String url) {
        if (url != null && url.startsWith("localsdk://")) {
            return "sslocal://" + url.substring("localsdk://".length());
        }
        return url;
    }

    /**
     * http(s) urls and sslocal://webview?url=&title= open in the browser class, titled appName
     * unless the url names a title. Any other url goes to ACTION_VIEW when some app resolves it.
     * Returns whether an activity was started; a failure to start is left to the caller.
     */
    public static boolean tryOpenActivity(Context context, String url, String appName, Class<?> browser) {
        Uri uri = Uri.parse(convertLocalUrl(url));
        String title = appName;
        Intent intent;
        if (AppUtil.isHttpUrl(url)) {
            intent = new Intent(context, browser).setData(uri);
        } else if ("sslocal".equals(uri.getScheme()) && "webview".equals(uri.getHost())) {
            String target = uri.getQueryParameter("url");
            if (!AppUtil.isHttpUrl(target)) {
                return false;
            }
            if (!StringUtils.isEmpty(uri.getQueryParameter("title"))) {
                title = uri.getQueryParameter("title");
            }
            intent = new Intent(context, browser).setData(Uri.parse(target));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            title = null;
            if (!PushSupport.canResolveIntent(context, intent)) {
                return false;
            }
        }
        if (!StringUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
