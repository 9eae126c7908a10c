/*
 * Static helpers for an article SDK's browser and download paths. They map network exceptions to
 * numeric error codes and those codes to string resources, start downloads through the system
 * downloader with a VIEW intent as fallback, confirm downloads in a dialog, resolve a user agent,
 * load urls into a WebView with a referer, and fetch images with retries and reporting.
 * classifyError produces the codes that getErrorStringId turns into messages. showDownloadConfirm
 * goes through downloadWithUserAgent into the download overload chain. The cached userAgent with
 * its userAgentRequested flag, and appContext, are shared static state; downloadImages falls back
 * to appContext only after setAppContext has been called.
 */
package com.ss.union.sdk.article.base.download;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.ss.union.network.CancelChecker;
import com.ss.union.network.DeviceUtils;
import com.ss.union.network.GlobalConfig;
import com.ss.union.network.Logger;
import com.ss.union.network.NetworkUtils;
import com.ss.union.network.ProgressCallback;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.article.base.util.ActivityLauncher;
import com.ss.union.sdk.article.base.util.ImageExtractor;
import com.ss.union.sdk.article.base.util.ImageItem;
import com.ss.union.sdk.article.base.browser.CommonDependencyManager;
import com.ss.union.sdk.article.base.browser.SystemDownloader;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class AppUtil {

    /**
     * Cached user agent, filled by getUserAgent from WebView settings, DeviceUtils or a throwaway
     * WebView; later calls without a usable WebView reuse it.
     */
    private static String userAgent = null;
    /**
     * Makes sure the throwaway WebView in getUserAgent is built at most once per process, even if
     * that attempt throws or yields nothing.
     */
    private static boolean userAgentRequested = false;

    /**
     * Fallback context for downloadImages when the caller passes null; written only by
     * setAppContext and otherwise stays null.
     */
    private static Context appContext;

    /**
     * Reached only from createProgressDialog after its API level check, because the themed
     * two-argument constructor is marked for Honeycomb.
     */
    static class ProgressDialogHelper {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public static ProgressDialog create(Context context, boolean isNight) {
            return new ProgressDialog(context, isNight ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
        }
    }

    /**
     * Reached only from createBuilder after the same Honeycomb check; picks the dark or light Holo
     * dialog theme from isNight.
     */
    static class ThemedAlertDialogBuilder extends AlertDialog.Builder {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public ThemedAlertDialogBuilder(Context context, boolean isNight) {
            super(context, isNight ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    /**
     * Turns codes from classifyError into string resource ids looked up by name at runtime. Codes
     * with no case, such as 18 and 21 from classifyError, get ss_error_unknown; for example 19
     * gives ss_error_service_unavailable.
     */
    public static int getErrorStringId(int errorNo) {
        int resId;
        switch (errorNo) {
            case 12:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_no_connections");
                break;
            case 13:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_connect_timeout");
                break;
            case 14:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_network_timeout");
                break;
            case 15:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_network_error");
                break;
            case 16:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_server_error");
                break;
            case 17:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_api_error");
                break;
            case 19:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_service_unavailable");
                break;
            default:
                resId = ResourceLookup.getInstance().getId("string", "ss_error_unknown");
                break;
        }
        return resId;
    }

    /**
     * The order of the instanceof checks matters: ConnectTimeoutException, SocketTimeoutException,
     * SocketException, SSLPeerUnverifiedException and HttpResponseException are all IOException
     * subclasses, so they must be tested before the IOException branch or they would all map to
     * 15.
     */
    public static int classifyError(Context ctx, Throwable ex) {
        int errorNo;
        if (ex instanceof ConnectTimeoutException) {
            errorNo = 13;
        } else if (ex instanceof SocketTimeoutException) {
            errorNo = 14;
        } else if (ex instanceof SocketException) {
            errorNo = 15;
            Logger.log("AppUtil", "api socket exception: " + ex);
        } else if (ex instanceof SSLPeerUnverifiedException) {
            errorNo = 21;
            Logger.log("AppUtil", "api ssl exception: " + ex);
        } else if (ex instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) ex).getStatusCode();
            // Only HTTP 503 counts as service unavailable (19); every other status from the
            // response is a server error (16).
            if (statusCode == 503) {
                errorNo = 19;
            } else {
                errorNo = 16;
            }
            Logger.d("AppUtil", "server error: " + ex);
        } else if (ex instanceof IOException) {
            errorNo = 15;
            Logger.log("AppUtil", "api io exception: " + ex);
        } else {
            errorNo = 18;
            Logger.d("AppUtil", "api exception: " + ex);
        }
        // Socket timeouts (14) and socket or IO errors (15) become 12 when the device reports no
        // network, so the user sees the no-connection message. For example, a
        // SocketTimeoutException while offline goes 14 → 12, while a connect timeout keeps 13.
        if (ctx != null && (errorNo == 15 || errorNo == 14)) {
            if (!NetworkUtils.isNetworkAvailable(ctx)) {
                errorNo = 12;
            }
        }
        return errorNo;
    }

    /**
     * Shortest overload: no mime type and no headers; the chain below then fills showToast true,
     * hideNotification true and sceneStartFromBrowser false.
     */
    public static long download(String url, String title, Context ctx, boolean forceApk) {
        return download(url, title, ctx, forceApk, null, null);
    }

    public static long download(String url, String title, Context ctx, boolean forceApk,
                                String mimeType, List<Header> headers) {
        return download(url, title, ctx, forceApk, mimeType, headers, true);
    }

    public static long download(String url, String title, Context ctx, boolean forceApk,
                                String mimeType, List<Header> headers, boolean showToast) {
        return download(url, title, ctx, forceApk, mimeType, headers, showToast, true, false);
    }

    /**
     * Returns the downloader id (zero or more) on success. It returns -1 for an empty url, a null
     * context, or whenever the VIEW intent fallback runs, even if an activity did open the url.
     */
    public static long download(String url, String title, Context ctx, boolean forceApk,
                                String mimeType, List<Header> headers, boolean showToast, boolean hideNotification,
                                boolean sceneStartFromBrowser) {
        if (!StringUtils.isEmpty(url)) {
            if (ctx == null) {
                return -1;
            }
            // SystemDownloader is only tried on Gingerbread or later; a negative id means it did
            // not take the download, so control falls through to the intent.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                long downloadId = SystemDownloader.download(url, title, forceApk,
                        ctx, mimeType, headers, showToast);
                if (downloadId >= 0) {
                    return downloadId;
                }
            }
            // fall back to letting another app open the url
            try {
                // A missing handler activity or any other launch failure is swallowed; the caller
                // still gets -1.
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // ignore
            }
        }
        return -1;
    }

    public static AlertDialog.Builder createBuilder(Context context, boolean isNight) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ThemedAlertDialogBuilder(context, isNight);
        } else {
            return new AlertDialog.Builder(context);
        }
    }

    /**
     * Returns null and shows nothing for a missing context, sdk or url. When the sdk allows a
     * direct download it starts at once and null is returned. Otherwise the shown dialog is
     * returned, with the url as title; Cancel just closes it, and Confirm starts the same
     * download.
     */
    public static AlertDialog showDownloadConfirm(final Context context, final ArticleSdk sdk, final String url,
                                                  final String userAgentString, final String contentDisposition,
                                                  final String mimetype, final long contentLength) {
        if (context == null || sdk == null) {
            return null;
        }
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        if (sdk.canDownloadDirectly(url)) {
            downloadWithUserAgent(context, url, userAgentString, contentDisposition, mimetype, contentLength);
            return null;
        }
        AlertDialog.Builder builder = sdk.createDialogBuilder(context);
        builder.setTitle(url).setMessage(ResourceLookup.getInstance().getId("string", "file_download_confirm"));
        builder.setNegativeButton(ResourceLookup.getInstance().getId("string", "label_cancel"), null);
        builder.setPositiveButton(ResourceLookup.getInstance().getId("string", "label_confirm"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadWithUserAgent(context, url, userAgentString, contentDisposition, mimetype, contentLength);
            }
        });
        return builder.show();
    }

    /**
     * Resolution order: the WebView's own setting (which also refreshes the cache), the cached
     * value, DeviceUtils, then a one-time throwaway WebView that needs an Activity context. The
     * result can still be null or empty.
     */
    public static String getUserAgent(Context ctx, WebView webView) {
        if (webView != null) {
            String curUserAgent = webView.getSettings().getUserAgentString();
            if (!StringUtils.isEmpty(curUserAgent)) {
                userAgent = curUserAgent;
                return curUserAgent;
            }
        }
        if (!StringUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        userAgent = DeviceUtils.getUserAgent(ctx);
        if (!StringUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        // The flag is set before building the WebView so a throwing constructor is not retried on
        // later calls.
        if (!userAgentRequested && webView == null && ctx != null && ctx instanceof Activity) {
            userAgentRequested = true;
            try {
                userAgent = new WebView(ctx).getSettings().getUserAgentString();
            } catch (Throwable ex) {
                // ignore
            }
        }
        return userAgent;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Debug builds only: logs the current index, list size and back-navigation checks, then the
     * url of every history entry.
     */
    public static void logBackForwardList(WebView webView, String tag, String what) {
        if (!GlobalConfig.getInstance().isDebug()) {
            return;
        }
        if (webView == null) {
            return;
        }
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        if (backForwardList != null) {
            Logger.log(tag, "BackForwardList " + what + ' ' +
                    backForwardList.getCurrentIndex() + ' ' + backForwardList.getSize() + ' ' +
                    webView.canGoBack() + ' ' + webView.canGoBackOrForward(-1) + ' ' + webView.canGoBackOrForward(-2));
            for (int i = 0; i < backForwardList.getSize(); i++) {
                WebHistoryItem item = backForwardList.getItemAtIndex(i);
                Logger.log(tag, "history " + i + ' ' + (item != null ? item.getUrl() : null));
            }
        }
    }

    public static void loadUrl(String url, WebView webView) {
        loadUrl(url, webView, null, true);
    }

    /**
     * Picks the referer and the load method. Http(s) urls are passed through the proxy's
     * rewriteUrl and get the SDK default referer when useSpecifiedReferer is set and none is
     * given. Any other scheme never carries a referer.
     */
    public static void loadUrl(String url, WebView webView, String referer, boolean useSpecifiedReferer) {
        if (webView == null) {
            return;
        }

        if (StringUtils.isEmpty(url)) {
            return;
        }

        boolean httpUrl = isHttpUrl(url);
        Context context = webView.getContext();
        // The rewrite is skipped when the WebView has no context, so the url is loaded as given.
        if (httpUrl && context != null) {
            url = CommonDependencyManager.getProxy().rewriteUrl(url);
        }

        if (httpUrl && useSpecifiedReferer && StringUtils.isEmpty(referer)) {
            referer = ArticleSdk.getInstance().getDefaultReferer();
        }
        if (!httpUrl) {
            referer = null;
        }

        // javascript: urls are evaluated instead of loaded
        boolean javascriptUrl = url != null && url.startsWith("javascript:");

        // With no referer, ordinary urls load directly and javascript: urls fall through to
        // evaluation at the end.
        if (StringUtils.isEmpty(referer)) {
            if (!javascriptUrl) {
                webView.loadUrl(url);
                return;
            }
        } else if ("4.4.3".equals(android.os.Build.VERSION.RELEASE)
                || "4.4.4".equals(android.os.Build.VERSION.RELEASE)) {
            // 4.4.3 / 4.4.4: pass the referer as base url of a redirect page instead of a header
            if (!javascriptUrl) {
                String content = "<script>window.location.href=\"" + escapeJsString(url) + "\";</script>";
                webView.loadDataWithBaseURL(referer, content, "text/html", "utf-8", null);
                return;
            }
        } else if (!javascriptUrl) {
            // On all other releases the referer travels as an extra request header.
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", referer);
            webView.loadUrl(url, extraHeaders);
            return;
        }
        // Reached only for javascript: urls; the whole string, prefix included, is handed to
        // evaluateJavascript with no result callback.
        webView.evaluateJavascript(url, null);
    }

    public static boolean downloadImage(Context context, int sizeLimit,
                                        String url, String urlListJson, String saveDir,
                                        String fallbackDir, String fileName,
                                        ProgressCallback<String> progress,
                                        CancelChecker checker) {
        // fileName is passed as both the file name and the progress key.
        return downloadImage(context, sizeLimit, url, urlListJson, saveDir, fallbackDir, fileName,
                progress, fileName, checker);
    }

    /**
     * Parses the page url and its JSON url list into candidate items, then tries them in order
     * through downloadImages.
     */
    public static boolean downloadImage(Context context, int sizeLimit,
                                        String url, String urlListJson, String saveDir,
                                        String fallbackDir, String fileName,
                                        ProgressCallback<String> progress,
                                        String progressKey,
                                        CancelChecker checker) {
        List<ImageItem> imageItems = ImageExtractor.parseImageItems(url, urlListJson);
        return downloadImages(context, sizeLimit, url, imageItems, saveDir,
                fallbackDir, fileName, progress, progressKey, checker);
    }

    /**
     * Tries candidate images in order and stops at the first success, trying at most three items
     * with non-empty urls. It returns false when there are no items, the device is offline, a
     * download reports failure, or every attempt fails. Throwables that are not network errors are
     * rethrown unchanged.
     */
    public static boolean downloadImages(Context context, int sizeLimit, String url,
                                         List<ImageItem> imageItems,
                                         String saveDir, String fallbackDir, String fileName,
                                         ProgressCallback<String> progress,
                                         String progressKey,
                                         CancelChecker checker) {
        // 限制为10M
        if (sizeLimit <= 0) {
            // Zero or negative limits become 10 * 1024 * 1024 = 10,485,760 bytes.
            sizeLimit = 10 * 1024 * 1024;
        }
        if (imageItems == null || imageItems.isEmpty()) {
            return false;
        }
        // Only items with a non-empty url use up a try. For example, with five such items that all
        // fail on the network, the fourth makes tries 4 > 3 and the method returns false.
        int maxTries = 3;
        int tries = 0;
        if (context == null) {
            context = appContext;
        }

        for (ImageItem imageItem : imageItems) {
            if (imageItem == null) {
                continue;
            }
            String tmpUrl = imageItem.url;
            if (StringUtils.isEmpty(tmpUrl)) {
                continue;
            }
            tries++;
            if (tries > maxTries) {
                return false;
            }
            if (Logger.isEnabled()) {
                Logger.log("AppUtil", "try image: " + url + ' ' + tmpUrl);
            }
            boolean result;
            // One-element arrays act as out-parameters that probeAndDownload fills with the
            // content length and host; they are still read in the catch block if it throws.
            final int[] contentLength = new int[1];
            final String[] urlHost = new String[1];
            long t1 = System.currentTimeMillis();
            long t2 = t1;
            try {
                // Being offline ends the whole method rather than moving on to the next candidate.
                if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
                    return false;
                }
                List<BasicNameValuePair> paramList = imageItem.params;
                result = NetworkUtils.probeAndDownload(sizeLimit, tmpUrl, saveDir, fallbackDir, fileName,
                        progress, progressKey, checker, paramList, urlHost, contentLength);
                t2 = System.currentTimeMillis();
                // A false result also ends the loop without trying the next item; status 1 is
                // reported unless the checker says the download was cancelled.
                if (!result) {
                    if (checker == null || !checker.isCancelled()) {
                        CommonDependencyManager.getProxy().reportImageLoad(tmpUrl, t2 - t1,
                                contentLength[0], 1, urlHost[0], null);
                    }
                    return result;
                }
                try {
                    // Measures the saved file at saveDir/fileName to add its bytes to the global
                    // counter. When the server gave no length, the file size is used instead, and
                    // the Integer.MAX_VALUE bound keeps the int cast from overflowing.
                    File imageFile = new File(saveDir, fileName);
                    if (imageFile.isFile()) {
                        long size = imageFile.length();
                        if (size > 0) {
                            ArticleSdk.downloadedImageBytes.addAndGet(size);
                            if (contentLength[0] <= 0 && size < Integer.MAX_VALUE) {
                                contentLength[0] = (int) size;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // ignore
                }
                CommonDependencyManager.getProxy().reportImageLoad(tmpUrl, t2 - t1,
                        contentLength[0], 200, urlHost[0], null);
                CommonDependencyManager.getProxy().onImageSuccess();
                if (context != null) {
                    // report the network type for a sample of the loads
                    Random random = new Random();
                    // nextInt(10) gives 0–9, so values 0–2 report the network type for about 30%
                    // of successful loads.
                    int num = random.nextInt(10);
                    if (num < 3) {
                        int netType = NetworkUtils.getNetworkType2(context).getCode();
                        // A network type code of 0 is not reported.
                        if (netType != 0) {
                            CommonDependencyManager.getProxy().reportNetworkType(tmpUrl, netType, t2 - t1);
                        }
                    }
                }
                return result;
            } catch (Throwable ex) {
                t2 = System.currentTimeMillis();
                int errorNo = NetworkUtils.classifyException(ex, urlHost);
                CommonDependencyManager.getProxy().reportImageLoad(tmpUrl, t2 - t1, contentLength[0], errorNo,
                        urlHost[0], ex);
                // Network failures report the error and let the loop try the next item; anything
                // else leaves through sneakyThrow.
                boolean networkException = ex instanceof SocketException ||
                        ex instanceof IOException ||
                        ex instanceof SocketTimeoutException ||
                        ex instanceof HttpResponseException;
                if (networkException) {
                    // Without a context the network state cannot be checked, so the method gives
                    // up instead of retrying.
                    if (context == null) {
                        return false;
                    }
                    CommonDependencyManager.getProxy().onImageFailure();
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        return false;
                    }
                    NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType2(context);
                    int networkTypeCode = 0;
                    // A null or NONE network type is reported as code 0.
                    if (networkType != null && networkType != NetworkUtils.NetworkType.NONE) {
                        networkTypeCode = networkType.getCode();
                    }
                    CommonDependencyManager.getProxy().reportImageError(tmpUrl, networkTypeCode, errorNo);
                    Logger.log("AppUtil", "failed to load image: " + tmpUrl + ' ' + ex);
                } else {
                    // Rethrows the original throwable, checked or not; the throw keyword only lets
                    // the compiler see that this branch ends.
                    throw sneakyThrow(ex);
                }
            }
        }

        // Reached when every item was null or had an empty url, or when every tried item failed
        // with a network error.
        return false;
    }

    public static boolean tryOpenActivity(Context context, String token, String appName, Class<?> cls) {
        return ActivityLauncher.tryOpenActivity(context, token, appName, cls);
    }

    public static boolean isHttpUrl(String uri) {
        if (StringUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return true;
        }
        return false;
    }

    /**
     * Below Honeycomb the unthemed dialog is returned and isNight is ignored.
     */
    public static ProgressDialog createProgressDialog(Context context, boolean isNight) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return ProgressDialogHelper.create(context, isNight);
        }
        return new ProgressDialog(context);
    }

    /**
     * A User-Agent header is only sent when the given string is non-empty; the download has no
     * title, is not forced to APK, and shows a toast.
     */
    private static void downloadWithUserAgent(Context context, String url, String userAgent, String contentDisposition, String mimeType, long fileSize) {
        List<Header> headers = null;
        if (!StringUtils.isEmpty(userAgent)) {
            headers = new ArrayList<Header>();
            headers.add(new BasicHeader("User-Agent", userAgent));
        }
        download(url, null, context, false, mimeType, headers, true);
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; callers
        // write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
