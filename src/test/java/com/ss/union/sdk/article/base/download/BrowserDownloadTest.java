package com.ss.union.sdk.article.base.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.ss.union.SdkTestBase;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

public class BrowserDownloadTest extends SdkTestBase {
    private BrowserActivity screen;

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private DownloadListener openPage(boolean visited) {
        Intent intent = new Intent(app, BrowserActivity.class).setData(Uri.parse(server.address() + "/get"));
        screen = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = view(screen, "ss_webview");
        if (visited) {
            shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, server.address() + "/get", false);
        }
        return shadowOf(web).getDownloadListener();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    // Job 18: a page's download asks first; confirming enqueues a system download; a page that only
    // led to a download closes with the prompt
    @Test
    public void confirmThenSystemDownload() {
        DownloadListener listener = openPage(true);
        String pdf = server.address() + "/files/report.pdf";
        listener.onDownloadStart(pdf, "UA/1", "attachment", "application/pdf", 10);
        assertEquals(pdf, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, downloads().getRequestCount());

        String apk = server.address() + "/files/game.apk";
        listener.onDownloadStart(apk, "UA/1", "attachment", "application/octet-stream", 10);
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(apk, request.getUri().toString());
        assertEquals("game.apk", request.getTitle());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/Download/game.apk"));
        assertEquals(Collections.singletonList(Pair.create("User-Agent", "UA/1")), request.getRequestHeaders());
        assertEquals(string("toast_download_app"), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        openPage(false).onDownloadStart(apk, "UA/1", "attachment", "application/octet-stream", 10);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    // Download rules: the last path segment names the file and keeps its MIME type; a URL with no
    // name falls back to a viewer; a title names the file by its last part; the toast can be turned off
    @Test
    public void downloadNamingRules() {
        String pdf = server.address() + "/files/report.pdf";
        assertEquals(0, AppUtil.download(pdf, null, app, false, "application/pdf", null));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/report.pdf"));
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(-1, AppUtil.download(server.address(), null, page, false));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.address(), view.getDataString());
        assertEquals(1, downloads().getRequestCount());

        assertEquals(1, AppUtil.download(server.address() + "/", "Cut/Paste", app, true));
        assertTrue(shadowOf(downloads().getRequest(1)).getDestination().getPath().endsWith("/Download/Paste.apk"));
        ShadowToast.reset();
        assertEquals(2, AppUtil.download(pdf, null, app, false, "application/pdf", null, false));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // loadUrl rules: only http(s) URLs carry the referer header, javascript: URLs are evaluated,
    // and on 4.4.3/4.4.4 the referer becomes the base URL of an escaped redirect page
    @Test
    public void loadUrlRefererRules() {
        WebView web = new WebView(app);
        ShadowWebView shadow = shadowOf(web);
        String page = server.address() + "/p?q=\"x\"";
        String referer = server.address() + "/from";
        AppUtil.loadUrl(page, web, referer, true);
        assertEquals(page, shadow.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Referer", referer), shadow.getLastAdditionalHttpHeaders());
        AppUtil.loadUrl(page + "2", web);
        assertEquals(page + "2", shadow.getLastLoadedUrl());
        assertNull(shadow.getLastAdditionalHttpHeaders());
        AppUtil.loadUrl("file:///android_asset/a.html", web, referer, true);
        assertEquals("file:///android_asset/a.html", shadow.getLastLoadedUrl());
        assertNull(shadow.getLastAdditionalHttpHeaders());
        AppUtil.loadUrl("javascript:go()", web, referer, true);
        assertEquals("javascript:go()", shadow.getLastEvaluatedJavascript());
        assertEquals("file:///android_asset/a.html", shadow.getLastLoadedUrl());

        ShadowBuild.setVersionRelease("4.4.4");
        AppUtil.loadUrl(page, web, referer, true);
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        assertEquals(referer, data.baseUrl);
        assertEquals("<script>window.location.href=\"" + server.address() + "/p?q=\\u0022x\\u0022\";</script>", data.data);
        assertEquals("file:///android_asset/a.html", shadow.getLastLoadedUrl());
    }
}
