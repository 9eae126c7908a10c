/*
 * Runs the example game activity and a TTAgent once under Robolectric, against a local stub server
 * whose address is published in a system property for the run and cleared afterwards. It clicks
 * the login button and prints the intent that click started. It then gives the agent a listener
 * that prints init and pay results, inits the agent against the activity, and pays. Between steps
 * it idles the main looper and takes the next started intent, so each printed intent belongs to
 * the step just taken.
 */
package com.ss.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanreLio.BasePayAgent;
import com.lanreLio.PayParams;
import com.lanreLio.PayAgents.TTAgent;
import com.ss.union.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example under Robolectric against the stand-in server on loopback and prints what
 * each call did. Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        System.setProperty("ss.union.server", server.address());
        System.out.println("stand-in server: " + server.address());
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

            // The game's part: login opens the SDK's login screen
            game.login.performClick();
            // getNextStartedActivity removes the intent it returns from the shadow's queue, or
            // gives null when nothing was started.
            Intent screen = shadowOf(game).getNextStartedActivity();
            System.out.println("tryLogin opens: " + screen.getComponent().getClassName()
                    + " " + screen.getExtras());

            // The pay-agent host's part
            TTAgent agent = new TTAgent();
            agent.setListener(new BasePayAgent.Listener() {
                @Override
                public void onInitFinish(BasePayAgent payAgent) {
                    System.out.println("agent init finished, inited=" + payAgent.isInited());
                }

                @Override
                public void onPayFinish(BasePayAgent payAgent, PayParams params) {
                    System.out.println("agent pay result: " + params.getPayResult() + " " + params.getReason()
                            + " code=" + params.getPayCode());
                }
            });
            System.out.println("agent init(activity) = " + agent.init(game));
            // Runs whatever init posted to the main looper, so the listener's output is printed
            // before the pay step.
            shadowOf(Looper.getMainLooper()).idle();
            // Drops any intent started during init, so the next read sees only what pay starts.
            shadowOf(game).getNextStartedActivity();

            agent.pay(game, new PayParams(1, 600));
            shadowOf(Looper.getMainLooper()).idle();
            Intent payScreen = shadowOf(game).getNextStartedActivity();
            // When pay started no activity, the latest dialog is printed instead.
            System.out.println("agent pay(1, 600) goes to: " + (payScreen != null
                    ? payScreen.getComponent().getClassName() + " " + payScreen.getExtras()
                    : String.valueOf(ShadowDialog.getLatestDialog())));

            agent.pay(game, new PayParams(99, 1));
        } finally {
            // Cleared in finally so the address does not outlive this run, even when a step
            // throws.
            System.clearProperty("ss.union.server");
            server.stop();
        }
    }
}
