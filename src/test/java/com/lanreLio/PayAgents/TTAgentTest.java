/*
 * Drives the pay agent the way a host game does: a pay before init, init from the fee file, a
 * guest login on the screen init starts, then an unknown and a known fee item. A listener records
 * every init and pay callback in order. The final list shows that each pay, even a refused one, is
 * reported once, and that init is reported between them.
 */
package com.lanreLio.PayAgents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanreLio.BasePayAgent;
import com.lanreLio.PayParams;
import com.ss.union.sdk.pay.PayTestBase;
import com.ss.union.sdk.pay.SSPayManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TTAgentTest extends PayTestBase {

    // Job 12: pay before init (-2), init from the fee file told to the host's listener, an unknown
    // fee item (-3), and an SDK result (-1, the wait dialog cancelled) mapped to PayParams (2)
    @Test
    public void agentInitsFromFeeFileAndMapsPayResults() throws Exception {
        setDeviceId();
        TTAgent agent = new TTAgent();
        List<Object> heard = new ArrayList<>();
        agent.setListener(new BasePayAgent.Listener() {
            @Override
            public void onInitFinish(BasePayAgent a) {
                heard.add(a);
            }

            @Override
            public void onPayFinish(BasePayAgent a, PayParams params) {
                heard.add(params);
            }
        });
        PayParams early = new PayParams(1, 600);
        agent.pay(game(), early);
        // Before init the pay is refused with -2, yet the listener still hears it.
        assertEquals(-2, early.getPayResult());

        assertTrue(agent.init(game()));
        assertEquals("10001", SSPayManager.getInstance().getAppId());
        assertEquals("0123456789abcdef", SSPayManager.getInstance().getAppKey());
        // init started the SDK's login screen
        guestLogin(screen());

        // Item 9 is not in the fee file, so the pay ends with -3.
        PayParams unknown = new PayParams(9, 600);
        agent.pay(game(), unknown);
        assertEquals(-3, unknown.getPayResult());

        PayParams gold = new PayParams(1, 600);
        agent.pay(game(), gold);
        verifyRealName();
        // Cancelling the wait dialog makes the SDK report -1, which the agent maps to 2, with the
        // pay code taken from item 1.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(2, gold.getPayResult());
        assertEquals("gold_60", gold.getPayCode());
        assertEquals(Arrays.asList(early, agent, unknown, gold), heard);
    }
}
