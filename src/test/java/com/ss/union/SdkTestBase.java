package com.ss.union;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Starts the stand-in server on loopback, points the SDK at it (ss.union.server) and offers the
 * waits that background work needs. Each test class runs in its own JVM (see pom.xml), so the
 * SDK's singletons start fresh for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "0123456789abcdef";

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer();
        server.start(0);
        System.setProperty("ss.union.server", server.address());
    }

    @After
    public void stopServer() {
        System.clearProperty("ss.union.server");
        server.stop();
    }

    protected void initSdk() {
        SsGameApi.init(app, APP_ID, APP_KEY);
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while worker threads run; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
