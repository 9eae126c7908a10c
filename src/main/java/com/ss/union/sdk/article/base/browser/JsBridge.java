/*
 * Connects a WebView page to native code through URLs of a custom scheme, where the URL host picks
 * the action. reportLocalEvent checks each URL against a fixed host table and posts accepted ones
 * as what=10 messages to a main-looper handler, whose handleMsg passes them to handleUri. The
 * "dispatch_message" host asks the page to flush its call queue, which comes back as a
 * "private/setresult/" URL; parseMsgQueue decodes it into JsMessage objects and posts them as
 * what=11. dispatchMessage runs each call through invokeMethod and may answer by loading a script
 * into the WebView. Context, WebView, image viewer and dialog are held weakly, so any of them may
 * already be gone when used.
 */
package com.ss.union.sdk.article.base.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.union.network.ClipboardUtil;
import com.ss.union.network.MessageHandler;
import com.ss.union.network.Logger;
import com.ss.union.network.NetworkUtils;
import com.ss.union.network.PushSupport;
import com.ss.union.network.RequestBuilder;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.article.base.util.ActivityLauncher;
import com.ss.union.sdk.article.base.util.ImageExtractor;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.common.AppInfoProvider;
import com.ss.union.sdk.common.activity.ActiveActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageCallback so the MessageHandler built in the constructor hands every posted
 * message back to handleMsg.
 */
public class JsBridge implements MessageHandler.MessageCallback {
    /**
     * One buffer shared by all instances for inflating image-list data, guarded by synchronizing
     * on the buffer itself; inflated output must fit in fewer than 8192 bytes.
     */
    private static final byte[] inflateBuffer;
    private static final String TAG = "a";
    /**
     * Only the keys are consulted, through containsKey in isAllowedUri; the Boolean values play no
     * part. The table is filled once in the static initializer.
     */
    private static Map<String, Boolean> allowedHosts = new ConcurrentHashMap<>();
    private ArticleSdk host;
    protected WeakReference<Context> contextRef;
    protected Handler msgHandler;
    private WeakReference<WebView> webViewRef;
    private WeakReference<BrowserListener> imageViewerRef = null;
    private WeakReference<AlertDialog> geoDialogRef = null;
    /**
     * Filled once, on the first appInfo call, and then returned by reference in every later
     * appInfo reply.
     */
    private final JSONArray supportList = new JSONArray();
    private boolean initialized = false;

    static {
        allowedHosts.put("log_event", true);
        allowedHosts.put("download_app", true);
        allowedHosts.put("disable_swipe", true);
        allowedHosts.put("view_image_list", true);
        allowedHosts.put("close_current_page", true);
        allowedHosts.put("private", true);
        allowedHosts.put("dispatch_message", true);
        inflateBuffer = new byte[8192];
    }

    /**
     * Binding the handler to the main looper makes handleMsg run on the UI thread, whichever
     * thread posts to it.
     */
    public JsBridge(ArticleSdk host, Context context) {
        this.host = host;
        this.contextRef = new WeakReference<>(context);
        this.msgHandler = new MessageHandler(Looper.getMainLooper(), this);
    }

    void setWebView(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
    }

    /**
     * Passing null clears any earlier viewer; image actions then fall back to the context if it
     * implements BrowserListener.
     */
    void setImageViewer(BrowserListener imageListener) {
        this.imageViewerRef = null;
        if (imageListener != null) {
            this.imageViewerRef = new WeakReference<>(imageListener);
        }
    }

    /**
     * Returns true as soon as the URI passes isAllowedUri and is posted, before it is handled; a
     * null host, an empty string or a parse exception all give false.
     */
    @JavascriptInterface
    private boolean reportLocalEvent(String urlString) {
        Logger.debug(TAG, "reportLocalEvent: " + urlString);
        if (this.host == null) {
            return false;
        }
        if (StringUtils.isEmpty(urlString)) {
            return false;
        }
        boolean allowed = false;
        try {
            Uri uri = Uri.parse(urlString);
            if (isAllowedUri(uri)) {
                allowed = true;
                // Posting instead of calling handleUri directly defers the action to the main
                // thread, where activities can be finished and UI shown.
                Message msg = this.msgHandler.obtainMessage(10);
                msg.obj = uri;
                this.msgHandler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
        return allowed;
    }

    /**
     * Acts only below API 17; from 17 up this returns at once. Below 17, only URLs starting with
     * the custom scheme are routed into reportLocalEvent.
     */
    void handleFallbackUrl(String url) {
        if (isApi17OrHigher()) {
            return;
        }
        if (url != null && url.startsWith("bytedance://")) {
            reportLocalEvent(url);
        }
    }

    /**
     * Does nothing when origin is empty, callback is null or the context is not an Activity. Any
     * dialog still showing is dismissed first, so at most one is on screen.
     */
    void showGeoPermissionDialog(final String origin, final GeolocationPermissions.Callback callback) {
        if (!StringUtils.isEmpty(origin) && callback != null) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            AlertDialog dialog = this.geoDialogRef != null ? this.geoDialogRef.get() : null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            AlertDialog.Builder builder = this.host.createDialogBuilder(activity);
            builder.setTitle(ResourceLookup.getInstance().getId("string", "geo_dlg_title"));
            // The origin is filled into the message's format argument so the user sees which site
            // asks.
            builder.setMessage(activity.getString(ResourceLookup.getInstance().getId("string", "geo_dlg_message"), new Object[]{origin}));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog2, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE /* -1 */:
                            // Allow grants the permission and asks the WebView to retain the
                            // choice; Disallow denies it and does not retain it.
                            callback.invoke(origin, true, true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE /* -2 */:
                            callback.invoke(origin, false, false);
                            break;
                        // Any other button value returns without invoking the callback or
                        // dismissing the dialog.
                        default:
                            return;
                    }
                    dialog2.dismiss();
                }
            };
            builder.setNegativeButton(ResourceLookup.getInstance().getId("string", "geo_dlg_disallow"), listener);
            builder.setPositiveButton(ResourceLookup.getInstance().getId("string", "geo_dlg_allow"), listener);
            // Non-cancelable, so the back key cannot close the dialog without a choice.
            builder.setCancelable(false);
            // Kept weakly so dismissGeoDialog or the next request can close it without holding the
            // dialog alive.
            this.geoDialogRef = new WeakReference<>(builder.show());
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Closes the dialog without calling the geolocation callback, so the pending request gets no
     * answer from it.
     */
    void dismissGeoDialog() {
        AlertDialog dialog;
        if (this.geoDialogRef != null) {
            dialog = this.geoDialogRef.get();
        } else {
            dialog = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Yields null both when the context has been collected and when it is alive but not an
     * Activity.
     */
    private Activity getActivity() {
        Context context = null;
        if (this.contextRef != null) {
            context = this.contextRef.get();
        }
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    /**
     * Knows two forms. The exact URL ending in "dispatch_message/", trailing slash included, makes
     * the page flush its queue. A "private/setresult/" URL carries a scene and data split at the
     * first '&'; for example, the prefix followed by "SCENE_FETCHQUEUE&abc" gives scene
     * "SCENE_FETCHQUEUE" and data "abc", which goes to parseMsgQueue.
     */
    void handleBridgeUrl(String url) {
        if (url == null || !url.startsWith("bytedance://")) {
            return;
        }
        try {
            if (url.equals("bytedance://dispatch_message/")) {
                WebView webView = getWebView();
                if (webView != null) {
                    // The page answers asynchronously by navigating to a setresult URL, which
                    // comes back through handleUri.
                    webView.loadUrl("javascript:ToutiaoJSBridge._fetchQueue()");
                    return;
                }
                return;
            }
            String prefix = "bytedance://private/setresult/";
            if (url.startsWith(prefix)) {
                // Format: <prefix><scene>&<base64 queue>
                int pos = prefix.length();
                int sep = url.indexOf('&', pos);
                // indexOf gives -1 when there is no '&', and such URLs are dropped.
                if (sep > 0) {
                    String scene = url.substring(pos, sep);
                    String jsonStr = url.substring(sep + 1);
                    if (scene.equals("SCENE_FETCHQUEUE") && jsonStr.length() > 0) {
                        parseMsgQueue(jsonStr);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private WebView getWebView() {
        if (this.webViewRef != null) {
            return this.webViewRef.get();
        }
        return null;
    }

    /**
     * Runs on the main thread through handleMsg, after isAllowedUri has limited the host to the
     * table. Exceptions from any branch are logged rather than thrown.
     */
    void handleUri(Uri uri) {
        try {
            String host = uri.getHost();
            if ("log_event".equals(host)) {
                // Event parameters are read but not reported anywhere.
                uri.getQueryParameter("category");
                uri.getQueryParameter("tag");
                uri.getQueryParameter("label");
                try {
                    Long.parseLong(uri.getQueryParameter("value"));
                } catch (Exception e2) {
                }
                try {
                    Long.parseLong(uri.getQueryParameter("ext_value"));
                } catch (Exception e3) {
                }
            } else if ("download_app".equals(host)) {
                String name = uri.getQueryParameter("app_name");
                // The context is read without a null check, so a collected activity means
                // AppUtil.download receives null.
                AppUtil.download(uri.getQueryParameter("download_url"), name, this.contextRef.get(), true);
            } else if ("disable_swipe".equals(host)) {
                Context context = null;
                if (this.contextRef != null) {
                    context = this.contextRef.get();
                }
                // Swipe-back is turned off only when the context implements SwipeBackHost;
                // otherwise nothing happens.
                if (context instanceof SwipeBackHost) {
                    ((SwipeBackHost) context).disableSwipeBack();
                }
            } else {
                if ("view_image_list".equals(host)) {
                    try {
                        // A viewer set through setImageViewer wins over the context; if neither is
                        // available the request is dropped.
                        BrowserListener listener = null;
                        if (this.imageViewerRef != null) {
                            listener = this.imageViewerRef.get();
                        }
                        if (listener == null) {
                            Context context = null;
                            if (this.contextRef != null) {
                                context = this.contextRef.get();
                            }
                            if (context instanceof BrowserListener) {
                                listener = (BrowserListener) context;
                            }
                        }
                        if (listener == null) {
                            return;
                        }
                        List<ImageExtractor> list = new ArrayList<>();
                        // parseImageListIndex fills the list and returns the start index; images
                        // are shown only if at least one entry was parsed.
                        int idx = parseImageListIndex(uri, list);
                        if (!list.isEmpty()) {
                            listener.showImages(list, idx);
                        }
                    } catch (Exception e4) {
                    }
                } else if ("close_current_page".equals(host)) {
                    Context context = this.contextRef.get();
                    if (context != null && (context instanceof Activity)) {
                        ((Activity) context).finish();
                    }
                } else if ("private".equals(host) || "dispatch_message".equals(host)) {
                    // The URI is turned back into a string because handleBridgeUrl matches on
                    // string prefixes; any other private path is ignored there.
                    handleBridgeUrl(uri.toString());
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "handleUri exception: " + e);
        }
    }

    /**
     * The "data" parameter is URL-safe Base64 of zlib-deflated UTF-8 JSON, an array of image
     * objects. The result is the "index" parameter, or 0 when it is absent or anything fails. An
     * exception thrown after some entries were added leaves them in the list, and the caller still
     * shows them.
     */
    private int parseImageListIndex(Uri uri, List<ImageExtractor> list) {
        if (list == null) {
            return 0;
        }
        try {
            String queryData = uri.getQueryParameter("data");
            if (StringUtils.isEmpty(queryData)) {
                return 0;
            }
            byte[] input = Base64.decode(queryData, Base64.URL_SAFE);
            Inflater decompresser = new Inflater();
            decompresser.setInput(input);
            String json = null;
            // The lock is needed because the buffer is static and shared across instances and
            // threads.
            synchronized (inflateBuffer) {
                int len;
                try {
                    len = decompresser.inflate(inflateBuffer);
                } finally {
                    // end() frees the Inflater's native memory even when inflate throws.
                    decompresser.end();
                }
                // A full buffer may mean truncated output, so it is rejected: 8192 inflated bytes
                // give 0, while 8191 bytes are accepted.
                if (len <= 0 || len >= inflateBuffer.length) {
                    return 0;
                }
                json = new String(inflateBuffer, 0, len, "UTF-8");
            }
            JSONArray data = new JSONArray(json);
            int count = data.length();
            for (int i = 0; i < count; i++) {
                list.add(ImageExtractor.fromJson(data.getJSONObject(i), false));
            }
            int idx = 0;
            String indexParam = uri.getQueryParameter("index");
            if (!StringUtils.isEmpty(indexParam)) {
                // A non-numeric index throws, is caught below and yields 0 while the parsed list
                // is kept.
                idx = Integer.parseInt(indexParam);
            }
            return idx;
        } catch (Exception e) {
            Logger.warn(TAG, "view_image_list exception: " + e);
            return 0;
        }
    }

    boolean isAllowedUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            if (!"bytedance".equals(uri.getScheme())) {
                return false;
            }
            String host = uri.getHost();
            if (allowedHosts.containsKey(host)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * what=10 carries a Uri from reportLocalEvent and what=11 a JsMessage from parseMsgQueue;
     * other codes and wrongly typed payloads are ignored. Exceptions, including JSONException from
     * dispatchMessage, are logged here.
     */
    @Override // com.ss.union.network.MessageHandler.MessageCallback
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }
        try {
            switch (msg.what) {
                case 10:
                    Uri uri = null;
                    if (msg.obj instanceof Uri) {
                        uri = (Uri) msg.obj;
                    }
                    if (uri != null) {
                        handleUri(uri);
                        return;
                    }
                    return;
                case 11:
                    if (msg.obj instanceof JsMessage) {
                        dispatchMessage((JsMessage) msg.obj);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "handleMsg exception: " + e);
        }
    }

    /**
     * Only messages of type "call" are run. A reply goes back only when invokeMethod returns true
     * and there is a callback id. copyToClipboard and download_app are handled after that step;
     * invokeMethod returns false for both, so they never get a reply. params is dereferenced for
     * these two, so a call without params ends in handleMsg's catch.
     */
    private void dispatchMessage(JsMessage jsMsg) throws JSONException {
        if (!"call".equals(jsMsg.msgType)) {
            return;
        }
        JSONObject retJson = new JSONObject();
        boolean isCallSuccessful = invokeMethod(jsMsg, retJson);
        if (isCallSuccessful && !StringUtils.isEmpty(jsMsg.callbackId)) {
            sendCallback(jsMsg.callbackId, retJson);
        }
        if ("copyToClipboard".equals(jsMsg.func)) {
            copyToClipboard(jsMsg.params);
        } else if ("download_app".equals(jsMsg.func)) {
            String name = jsMsg.params.optString("app_name");
            AppUtil.download(jsMsg.params.optString("download_url"), name, this.contextRef.get(), true);
        }
    }

    /**
     * Builds the envelope the page expects, with type "callback", the echoed id and, unless null,
     * the result under "__params". Failures are swallowed.
     */
    private void sendCallback(String callbackId, JSONObject params) {
        try {
            JSONObject json = new JSONObject();
            json.put("__msg_type", "callback");
            json.put("__callback_id", callbackId);
            if (params != null) {
                json.put("__params", params);
            }
            sendToJs(json);
        } catch (Exception e) {
        }
    }

    /**
     * Delivers JSON by loading a javascript: URL that passes the object literal to the page's
     * handler; it does nothing once the WebView is gone.
     */
    private void sendToJs(JSONObject json) {
        if (json == null) {
            return;
        }
        WebView webView = getWebView();
        if (webView != null) {
            String url = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(" + json.toString() + ")";
            webView.loadUrl(url);
            if (Logger.isDebug()) {
                Logger.verbose(TAG, "js_msg " + url);
            }
        }
    }

    /**
     * API level 17 is Android 4.2.
     */
    static boolean isApi17OrHigher() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * The return value says whether a reply should be sent. "close" finishes only a
     * BrowserActivity and returns false either way, so no reply follows. "open" and "gallery"
     * always reply with code 1, whatever the outcome of the action; unknown names return false.
     */
    private boolean invokeMethod(JsMessage jsMsg, JSONObject retJson) throws JSONException {
        String methodName = jsMsg.func;
        JSONObject params = jsMsg.params;
        if ("isAppInstalled".equals(methodName)) {
            return checkAppInstalled(params, retJson);
        }
        if ("appInfo".equals(methodName)) {
            return fillAppInfo(retJson);
        }
        if ("close".equals(methodName)) {
            Context context = null;
            if (this.contextRef != null) {
                context = this.contextRef.get();
            }
            if (context instanceof BrowserActivity) {
                ((BrowserActivity) context).finish();
                return false;
            }
            return false;
        }
        if ("open".equals(methodName)) {
            openSchema(jsMsg.params);
            retJson.put("code", 1);
            return true;
        } else if (!"gallery".equals(methodName)) {
            return false;
        } else {
            retJson.put("code", 1);
            openImageList(params, retJson);
            return true;
        }
    }

    /**
     * installed is -1 when there are no params, no context or neither key is given. The package
     * check runs first, and the open_url check runs only if that did not find the app, overwriting
     * the result. For example, a missing package with a resolvable open_url gives 1. Always
     * returns true, so a reply is sent.
     */
    private boolean checkAppInstalled(JSONObject params, JSONObject retJson) throws JSONException {
        int installed = -1;
        if (params != null) {
            String packageName = params.optString("pkg_name");
            String openUrl = params.optString("open_url");
            Context context = null;
            if (this.contextRef != null) {
                context = this.contextRef.get();
            }
            if (context != null) {
                boolean isAppInstalled = false;
                if (!StringUtils.isEmpty(packageName)) {
                    isAppInstalled = PushSupport.isAppInstalled(context, packageName);
                    installed = isAppInstalled ? 1 : 0;
                }
                if (!isAppInstalled && !StringUtils.isEmpty(openUrl)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(openUrl));
                    isAppInstalled = PushSupport.canResolveIntent(context, intent);
                    installed = isAppInstalled ? 1 : 0;
                }
            }
        }
        retJson.put("installed", installed);
        return true;
    }

    /**
     * Does nothing without a "content" key. The toast is shown before the copy, using the same
     * possibly null context.
     */
    private void copyToClipboard(JSONObject params) {
        if (params.has("content")) {
            ToastUtil.show(this.contextRef.get(), ResourceLookup.getInstance().getId("string", "game_record_clipboard"));
            ClipboardUtil.copy(this.contextRef.get(), "copyToClipboard", params.optString("content"));
        }
    }

    /**
     * The first call copies the method names into supportList and sets initialized, so later calls
     * reuse the same array. host must be non-null here, because getAppInfo is called on it.
     */
    private boolean fillAppInfo(JSONObject retJson) throws JSONException {
        if (!this.initialized) {
            this.initialized = true;
            List<String> list = new ArrayList<>();
            addSupportedMethods(list);
            try {
                for (String item : list) {
                    this.supportList.put(item);
                }
            } catch (Exception e) {
            }
        }
        AppInfoProvider info = this.host.getAppInfo();
        String appName = getAppName();
        // getAppName yields null here, so the name always comes from AppInfoProvider.
        if (StringUtils.isEmpty(appName)) {
            appName = info.getAppName();
        }
        retJson.put("appName", appName);
        retJson.put("appVersion", info.getVersionName());
        retJson.put("versionCode", info.getVersionCode());
        retJson.put("netType", NetworkUtils.getNetworkTypeName(info.getContext()));
        retJson.put("supportList", this.supportList);
        return true;
    }

    /**
     * These names match invokeMethod's branches. copyToClipboard and download_app are handled in
     * dispatchMessage and are not advertised here.
     */
    private void addSupportedMethods(List<String> list) {
        list.add("isAppInstalled");
        list.add("appInfo");
        list.add("open");
        list.add("close");
        list.add("gallery");
    }

    private String getAppName() {
        return null;
    }

    /**
     * The queue is Base64 (NO_WRAP flag) of a JSON array, turned into a string with the platform
     * default charset. Entries missing type or func are skipped, and valid ones are posted as
     * what=11 in array order. An element without "__msg_type" makes getString throw, which drops
     * it and every later element, though earlier ones are already posted.
     */
    private void parseMsgQueue(String queueData) {
        try {
            String json = new String(Base64.decode(queueData, Base64.NO_WRAP));
            if (Logger.isDebug()) {
                Logger.debug(TAG, json);
            }
            JSONArray queue = new JSONArray(json);
            int len = queue.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = queue.getJSONObject(i);
                JsMessage jsMsg = new JsMessage();
                jsMsg.msgType = obj.getString("__msg_type");
                // Falling back to null keeps a missing id null, which tells dispatchMessage not to
                // reply.
                jsMsg.callbackId = obj.optString("__callback_id", null);
                jsMsg.func = obj.optString("func");
                jsMsg.params = obj.optJSONObject("params");
                if (!StringUtils.isEmpty(jsMsg.msgType) && !StringUtils.isEmpty(jsMsg.func)) {
                    Message msg = this.msgHandler.obtainMessage(11);
                    msg.obj = jsMsg;
                    this.msgHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.warn(TAG, "failed to parse jsbridge msg queue " + queueData);
            } else {
                Logger.warn(TAG, "failed to parse jsbridge msg queue");
            }
        }
    }

    /**
     * One queued page call: its message type, optional callback id, method name and optional
     * params object.
     */
    protected static class JsMessage {
        String callbackId;
        public String msgType;
        String func;
        public JSONObject params;
    }

    private void openSchema(JSONObject args) {
        Activity activity;
        try {
            Context context = null;
            if (this.contextRef != null) {
                context = this.contextRef.get();
            }
            if (!(context instanceof Activity)) {
                activity = null;
            } else {
                activity = (Activity) context;
            }
            if (activity == null) {
                return;
            }
            if ((activity instanceof ActiveActivity) && !((ActiveActivity) activity).isActive()) {
                return;
            }
            String type = args.optString("type");
            if (StringUtils.isEmpty(type)) {
                return;
            }
            if (type.indexOf(':') >= 0) {
                return;
            }
            RequestBuilder builder = new RequestBuilder("sslocal://" + type);
            JSONObject params = args.optJSONObject("args");
            if (params != null && params.length() > 0) {
                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object val = params.get(key);
                    if (val instanceof Integer) {
                        builder.addParam(key, ((Integer) val).intValue());
                    } else if (val instanceof Long) {
                        builder.addParam(key, ((Long) val).longValue());
                    } else if (val instanceof Double) {
                        builder.addParam(key, ((Double) val).doubleValue());
                    } else if (val instanceof String) {
                        builder.addParam(key, (String) val);
                    }
                }
            }
            String uri = builder.build();
            if (Logger.isDebug()) {
                Logger.verbose(TAG, "js open: " + uri);
            }
            // The built URI is handed to ActivityLauncher together with BrowserActivity as the
            // activity class.
            ActivityLauncher.tryOpenActivity(activity, uri, null, BrowserActivity.class);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same viewer lookup as view_image_list. Structured "image_list" entries are kept
     * only if isValid(). A null params object throws and is swallowed, so nothing is shown.
     */
    private void openImageList(final JSONObject params, final JSONObject retJson) {
        try {
            BrowserListener listener = null;
            if (this.imageViewerRef != null) {
                listener = this.imageViewerRef.get();
            }
            if (listener == null) {
                Context context = null;
                if (this.contextRef != null) {
                    context = this.contextRef.get();
                }
                if (context instanceof BrowserListener) {
                    listener = (BrowserListener) context;
                }
            }
            if (listener == null) {
                return;
            }
            int index = params.optInt("index", 0);
            List<ImageExtractor> list = new ArrayList<>();
            JSONArray imagejsonList = params.optJSONArray("image_list");
            int count = imagejsonList != null ? imagejsonList.length() : 0;
            if (imagejsonList != null && count > 0) {
                int len = imagejsonList.length();
                for (int i = 0; i < len; i++) {
                    ImageExtractor extractor = ImageExtractor.fromJson(imagejsonList.getJSONObject(i), false);
                    if (extractor.isValid()) {
                        list.add(extractor);
                    }
                }
            }
            // Plain URL list is only used when no structured image entries were found
            JSONArray urlList = null;
            if (list.isEmpty()) {
                urlList = params.optJSONArray("images");
                count = urlList != null ? urlList.length() : 0;
            }
            if (urlList != null && count > 0) {
                int len = urlList.length();
                for (int i = 0; i < len; i++) {
                    String imageUrl = urlList.getString(i);
                    if (AppUtil.isHttpUrl(imageUrl)) {
                        list.add(new ImageExtractor(imageUrl, null));
                    }
                }
            }
            // An out-of-range start index falls back to the first image; for example, index 5 with
            // three images becomes 0.
            if (index < 0 || index >= list.size()) {
                index = 0;
            }
            if (!list.isEmpty()) {
                listener.showImages(list, index);
            }
        } catch (Exception e) {
        }
    }
}
