package com.ss.union.sdk.article.base.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ss.union.SdkTestBase;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.zip.Deflater;

public class JsBridgeTest extends SdkTestBase {
    private BrowserActivity screen;
    private WebView web;
    private WebViewClient client;

    private void open() {
        initSdk();
        Intent intent = new Intent(app, BrowserActivity.class).setData(Uri.parse(server.address() + "/page"));
        // use_swipe adds the swipe overlay that bridgeHosts touches.
        screen = Robolectric.buildActivity(BrowserActivity.class, intent.putExtra("use_swipe", true)).setup().get();
        web = view(screen, "ss_webview");
        client = shadowOf(web).getWebViewClient();
    }

    /** The page's queue of one call as the bridge fetches it; returns the callback's params, or null without one. */
    private JSONObject call(String func, String params) throws Exception {
        // The id carries its own trailing comma because it is spliced in before the func field;
        // passing an empty string leaves the id out.
        return call(func, params, "\"__callback_id\":\"cb7\",");
    }

    private JSONObject call(String func, String params, String callbackId) throws Exception {
        web.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(web, "bytedance://dispatch_message/"));
        // The dispatch URL only asks for the queue; the calls arrive with the setresult URL below.
        assertEquals("javascript:ToutiaoJSBridge._fetchQueue()", shadowOf(web).getLastLoadedUrl());
        // One call message per queue, e.g. func appInfo with params {} becomes
        // [{"__msg_type":"call","__callback_id":"cb7","func":"appInfo","params":{}}].
        String queue = "[{\"__msg_type\":\"call\"," + callbackId + "\"func\":\"" + func + "\",\"params\":" + params + "}]";
        client.shouldOverrideUrlLoading(web, "bytedance://private/setresult/SCENE_FETCHQUEUE&"
                + Base64.encodeToString(queue.getBytes("UTF-8"), Base64.NO_WRAP));
        // The answer is posted, so the looper must run before the last loaded URL is read.
        idle();
        String js = shadowOf(web).getLastLoadedUrl();
        String head = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(";
        // With no answer the last load is still the _fetchQueue one, which fails this prefix
        // check, so null means the call sent nothing back.
        if (!js.startsWith(head)) {
            return null;
        }
        // Drops the prefix and the closing parenthesis, leaving the JSON message.
        JSONObject msg = new JSONObject(js.substring(head.length(), js.length() - 1));
        assertEquals("callback", msg.getString("__msg_type"));
        assertEquals("cb7", msg.getString("__callback_id"));
        return msg.getJSONObject("__params");
    }

    // Job 16: the queued calls answer through their callbacks and take effect
    @Test
    public void dispatchQueueCallbacks() throws Exception {
        open();
        JSONObject info = call("appInfo", "{}");
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()), info.getString("appName"));
        // The supported list is compared as exact JSON text, so its five names and their order are
        // both fixed.
        assertEquals("[\"isAppInstalled\",\"appInfo\",\"open\",\"close\",\"gallery\"]", info.getJSONArray("supportList").toString());
        // installed is 1 for this app's own package, 0 for an unknown package, and -1 when
        // pkg_name is missing.
        assertEquals(1, call("isAppInstalled", "{\"pkg_name\":\"" + app.getPackageName() + "\"}").getInt("installed"));
        assertEquals(0, call("isAppInstalled", "{\"pkg_name\":\"no.such.app\",\"open_url\":\"nosuch://x\"}").getInt("installed"));
        assertEquals(-1, call("isAppInstalled", "{}").getInt("installed"));

        String target = server.address() + "/next";
        // type webview starts a new BrowserActivity with the URL and title taken from args.
        assertEquals(1, call("open", "{\"type\":\"webview\",\"args\":{\"url\":\"" + target + "\",\"title\":\"Next\"}}").getInt("code"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(target, next.getDataString());
        assertEquals("Next", next.getStringExtra("title"));
        // This type still answers code 1 but starts no screen.
        assertEquals(1, call("open", "{\"type\":\"http://webview\"}").getInt("code"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Two URLs are given but the viewer shows 1/1, so the ftp one is dropped.
        assertEquals(1, call("gallery", "{\"images\":[\"" + server.address() + "/a.png\",\"ftp://b.png\"]}").getInt("code"));
        FullImageDialog gallery = (FullImageDialog) ShadowDialog.getLatestDialog();
        assertTrue(gallery.isShowing());
        assertEquals("1/1", ((TextView) view(gallery, "page_number")).getText().toString());
        gallery.dismiss();

        // copyToClipboard and close send no answer, yet both take effect.
        assertNull(call("copyToClipboard", "{\"content\":\"code-42\"}"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string("game_record_clipboard"), ShadowToast.getTextOfLatestToast());
        assertNull(call("close", "{}"));
        assertTrue(screen.isFinishing());
    }

    // Job 16: a call without a callback id still takes effect; one without params still answers,
    // and no answer echoes the request's params
    @Test
    public void callsWithoutCallbackOrParams() throws Exception {
        open();
        assertNull(call("copyToClipboard", "{\"content\":\"code-7\"}", ""));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Params of JSON null still produce the appInfo answer.
        assertTrue(call("appInfo", "null").has("appName"));
        // The answer is exactly {"code":1}, so the request's type field is not copied into it.
        assertEquals("{\"code\":1}", call("open", "{\"type\":\"http://webview\"}").toString());
    }

    // Job 16: the bytedance:// hosts the bridge allows do their job; others are only consumed
    @Test
    public void bridgeHosts() throws Exception {
        open();
        View overlay = view(screen, "swipe_overlay");
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
        // Before disable_swipe the overlay consumes a touch; after it the same event is declined.
        assertTrue(overlay.onTouchEvent(down));
        assertTrue(client.shouldOverrideUrlLoading(web, "bytedance://disable_swipe"));
        assertFalse(overlay.onTouchEvent(down));

        String apk = server.address() + "/get?id=7";
        // The download URL is percent-encoded so its own query survives as one parameter.
        client.shouldOverrideUrlLoading(web, "bytedance://download_app?app_name=Game&download_url=" + Uri.encode(apk));
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(apk, shadowOf(request).getUri().toString());
        assertEquals("Game", shadowOf(request).getTitle());
        // The saved file takes its name from the last path segment plus .apk; the query is
        // dropped.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/get.apk"));

        String list = "[{\"url\":\"" + server.address() + "/a.png\"},{\"url\":\"" + server.address() + "/b.png\"}]";
        // view_image_list expects a JSON list of url objects, compressed with Deflater and then
        // URL-safe Base64 encoded; 1024 bytes hold this short list, and deflate returns the length
        // actually used.
        Deflater deflater = new Deflater();
        deflater.setInput(list.getBytes("UTF-8"));
        deflater.finish();
        byte[] packed = new byte[1024];
        String data = Base64.encodeToString(packed, 0, deflater.deflate(packed), Base64.URL_SAFE | Base64.NO_WRAP);
        client.shouldOverrideUrlLoading(web, "bytedance://view_image_list?index=1&data=" + data);
        idle();
        FullImageDialog gallery = (FullImageDialog) ShadowDialog.getLatestDialog();
        // index=1 opens on the second of the two images.
        assertEquals("2/2", ((TextView) view(gallery, "page_number")).getText().toString());
        gallery.dismiss();

        web.loadUrl("about:blank");
        // An unknown host is consumed (true) but loads nothing and leaves the screen open.
        assertTrue(client.shouldOverrideUrlLoading(web, "bytedance://unknown_host/"));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertFalse(screen.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(web, "bytedance://close_current_page"));
        assertTrue(screen.isFinishing());
    }
}
