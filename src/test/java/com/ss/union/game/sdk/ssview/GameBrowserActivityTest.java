/*
 * Logs a player in against the stub server, opens the game browser on a records page and drives
 * its web view client by hand through the Robolectric shadow. It checks the masked number in the
 * title, when back_finish shows, and that back steps back through history while back_finish
 * finishes the screen.
 */
package com.ss.union.game.sdk.ssview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ss.union.login.sdk.LoginScreensTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class GameBrowserActivityTest extends LoginScreensTestBase {

    // Job 15: the game browser is titled with the signed-in player's number; back steps back through
    // the page history, and back_finish (shown once there is history) closes the screen
    @Test
    public void titleAndBackFinish() throws Exception {
        server.addAccount("13800001234", "pw-1234");
        initSdk();
        login("13800001234", "pw-1234");

        Intent intent = new Intent(app, GameBrowserActivity.class).setData(Uri.parse(server.address() + "/records"));
        GameBrowserActivity screen = Robolectric.buildActivity(GameBrowserActivity.class, intent).setup().get();
        // The title masks the middle four digits of the logged-in number.
        assertEquals(string("game_browser_title", "138****1234"), screen.getTitleView().getText().toString());
        WebView web = view(screen, "ss_webview");
        ShadowWebView shadow = shadowOf(web);
        View backFinish = view(screen, "back_finish");
        // The first page start has no history, so back_finish stays hidden.
        shadow.getWebViewClient().onPageStarted(web, server.address() + "/records", null);
        assertEquals(View.GONE, backFinish.getVisibility());
        shadow.setCanGoBack(true);
        shadow.getWebViewClient().onPageStarted(web, server.address() + "/records/2", null);
        assertEquals(View.VISIBLE, backFinish.getVisibility());
        // With history present, back calls goBack once instead of finishing.
        screen.getBackBtn().performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        backFinish.performClick();
        assertTrue(screen.isFinishing());
    }
}
