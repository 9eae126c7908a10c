package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;

import org.junit.Test;

public class ChangeAccountTest extends LoginScreensTestBase {

    // Job 6: the switch screen lists the saved logins; picking one and "next" logs in with it; a delete asks first
    @Test
    public void switchScreenPicksAndDeletesSavedAccounts() throws Exception {
        initSdk();
        server.addAccount("13800000061", "pw-a").addAccount("13800000062", "pw-b");
        LoginResult none = new LoginResult();
        SsGameApi.tryChangeAccount(null, none);
        assertNotNull(none.error);
        // With no saved login the select screen opens
        LoginResult first = new LoginResult();
        SsGameApi.tryChangeAccount(game(), first);
        MobileActivity a = screen();
        toPasswordScreen(a);
        enterPassword(a, "13800000061", "pw-a");
        returnResult(a);
        // A second account through the switch screen's "other account" footer
        LoginResult second = new LoginResult();
        SsGameApi.tryChangeAccount(game(), second);
        a = screen();
        ListView list = openList(a);
        click(shadowOf(list).getFooterViews().get(0));
        toPasswordScreen(a);
        enterPassword(a, "13800000062", "pw-b");
        returnResult(a);
        assertEquals(12, second.userType);

        LoginResult picked = new LoginResult();
        SsGameApi.tryChangeAccount(game(), picked);
        a = screen();
        TextView current = view(a, "current_user_phone");
        assertEquals("138****0062", current.getText().toString());
        list = openList(a);
        assertEquals(3, list.getCount()); // both accounts and the "other account" footer
        int pos = row(list, "138****0061");
        list.performItemClick(list.getChildAt(pos), pos, pos);
        assertEquals("138****0061", current.getText().toString());
        click(view(a, "next_btn"));
        idleFor(1500);
        returnResult(a);
        assertEquals(12, picked.userType);
        assertEquals(first.openId, picked.openId);

        SsGameApi.tryChangeAccount(game(), new LoginResult());
        a = screen();
        list = openList(a);
        delete(list, "138****0062", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getCount());
        delete(list, "138****0062", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getCount());
        assertEquals("138****0061", ((TextView) view(list.getChildAt(0), "user_del_tv")).getText().toString());
        assertFalse(SpipeData.instance().getUserIDs().contains(second.openId));
        assertTrue(SpipeData.instance().getUserIDs().contains(first.openId));
        // Deleting the last one signs out and goes to the select screen
        delete(list, "138****0061", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(view(a, "visitor_login_rl"));
        assertFalse(SsGameApi.isLogin());
    }

    /** Taps the row's delete icon and answers the confirmation with the given button. */
    private static void delete(ListView list, String shown, int button) {
        click(view(list.getChildAt(row(list, shown)), "del_user_iv"));
        click(((AlertDialog) dialog()).getButton(button));
    }

    /** Taps the current account to open the list of saved accounts. */
    private ListView openList(MobileActivity a) {
        click(view(a, "current_user_rl"));
        return view(shadowOf(app).getLatestPopupWindow().getContentView(), "user_list_view");
    }

    /** The list position of the account shown as the given masked number. */
    private static int row(ListView list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = view(list.getChildAt(i), "user_del_tv");
            if (name != null && shown.equals(((TextView) name).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + shown);
    }
}
