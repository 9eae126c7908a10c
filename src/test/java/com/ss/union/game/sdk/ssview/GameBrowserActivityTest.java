package com.ss.union.game.sdk.ssview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.union.SdkTestBase;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.network.ResourceLookup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class GameBrowserActivityTest extends SdkTestBase {

    static int id(String type, String name) {
        return ResourceLookup.getInstance().getId(type, name);
    }

    static void click(Activity a, String name) {
        a.findViewById(id("id", name)).performClick();
        idle();
    }

    // Job 15: the game browser is titled with the signed-in player's number; back steps back through
    // the page history, and back_finish (shown once there is history) closes the screen
    @Test
    public void titleAndBackFinish() throws Exception {
        server.addAccount("13800001234", "pw-1234");
        initSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SsGameApi.tryLogin(game, 1, new StatusCallback() {
            @Override
            public void onSuccess(String loginId, long userId, String openId, int userType) {
            }

            @Override
            public void onException(Exception e) {
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        MobileActivity login = Robolectric.buildActivity(MobileActivity.class, started.intent).setup().get();
        idle();
        click(login, "mobile_login_rl");
        click(login, "tt_sms_login_by_mobile");
        ((TextView) login.findViewById(id("id", "mobile_input"))).setText("13800001234");
        ((TextView) login.findViewById(id("id", "password_input"))).setText("pw-1234");
        click(login, "login_btn");
        waitFor(login::isFinishing);
        shadowOf(game).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();

        Intent intent = new Intent(app, GameBrowserActivity.class).setData(Uri.parse(server.address() + "/records"));
        GameBrowserActivity screen = Robolectric.buildActivity(GameBrowserActivity.class, intent).setup().get();
        assertEquals(app.getString(id("string", "game_browser_title"), "138****1234"), screen.getTitleView().getText().toString());
        WebView web = (WebView) screen.findViewById(id("id", "ss_webview"));
        ShadowWebView shadow = shadowOf(web);
        View backFinish = screen.findViewById(id("id", "back_finish"));
        shadow.getWebViewClient().onPageStarted(web, server.address() + "/records", null);
        assertEquals(View.GONE, backFinish.getVisibility());
        shadow.setCanGoBack(true);
        shadow.getWebViewClient().onPageStarted(web, server.address() + "/records/2", null);
        assertEquals(View.VISIBLE, backFinish.getVisibility());
        screen.getBackBtn().performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        backFinish.performClick();
        assertTrue(screen.isFinishing());
    }
}
