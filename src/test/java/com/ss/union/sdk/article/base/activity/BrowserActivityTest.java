/*
 * Starts BrowserActivity through Robolectric with the page URL as intent data plus title,
 * title-flag and referer extras, then checks the WebView settings and first load, the title view,
 * the progress bar and the menu on the right button. open builds the screen and menu drives the
 * menu; they are shared helpers, and a second test shows a non-http(s) URL ends the screen during
 * setup.
 */
package com.ss.union.sdk.article.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ss.union.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

public class BrowserActivityTest extends SdkTestBase {

    static BrowserActivity open(Context app, String url) {
        Intent intent = new Intent(app, BrowserActivity.class).setData(Uri.parse(url));
        intent.putExtra("title", "Help").putExtra("bundle_user_webview_title", true).putExtra("referer", url);
        // setup() runs the whole create, start and resume sequence, so the first page load has
        // already happened when the screen is returned.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    static void menu(BrowserActivity screen, int item) {
        // The menu dialog only exists after the right button is clicked, so clickOnItem always
        // acts on the dialog this click opened; items are picked by index.
        screen.getRightBtn().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    // Job 15: the page loads with its referer and no plain-http subresources, its title shows, and the
    // menu opens, copies and reloads the link
    @Test
    public void pageTitleAndMenu() {
        String url = server.address() + "/help";
        BrowserActivity screen = open(app, url);
        WebView web = screen.getWebView();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        ShadowWebView sw = shadowOf(web);
        assertEquals(url, sw.getLastLoadedUrl());
        // The referer extra is sent as the only extra header of the first load.
        assertEquals(Collections.singletonMap("Referer", url), sw.getLastAdditionalHttpHeaders());
        // The title extra shows first; a title the page reports through the chrome client then
        // replaces it.
        assertEquals("Help", screen.getTitleView().getText().toString());
        sw.getWebChromeClient().onReceivedTitle(web, "Page");
        assertEquals("Page", screen.getTitleView().getText().toString());
        View bar = view(screen, "ss_htmlprogessbar");
        // Reaching 100 percent leaves the bar visible at first; it is hidden only after a delay,
        // which idleFor(500) lets pass on the looper clock.
        sw.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idleFor(500);
        assertEquals(View.GONE, bar.getVisibility());

        menu(screen, 0);
        // Item 0 hands the page URL to another app as an ACTION_VIEW intent.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        menu(screen, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string("toast_copylink_success"), ShadowToast.getTextOfLatestToast());
        // Item 2 reloads the same WebView once rather than loading the URL again.
        menu(screen, 2);
        assertEquals(1, sw.getReloadInvocations());
    }

    // Job 15: a URL that is not http(s) closes the screen
    @Test
    public void nonHttpUrlFinishes() {
        assertTrue(open(app, "ftp://files/a.txt").isFinishing());
    }
}
