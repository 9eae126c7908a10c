package com.ss.union;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.network.ResourceLookup;
import com.ss.union.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server on loopback, points the SDK at it (ss.union.server) and offers the
 * waits that background work needs. Each test class runs in its own JVM (see pom.xml), so the
 * SDK's singletons start fresh for it. Also drives the screens as a game and its user do: the
 * game's own activity, views looked up by name, and the screens the SDK starts for a result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "0123456789abcdef";

    protected StubServer server;
    protected Application app;
    private Activity game;
    private Intent started;

    /** What a StatusCallback was told. */
    public static class LoginResult implements StatusCallback {
        public int calls;
        public String loginId;
        public long userId;
        public String openId;
        public int userType;
        public Exception error;

        @Override
        public void onSuccess(String loginId, long userId, String openId, int userType) {
            calls++;
            this.loginId = loginId;
            this.userId = userId;
            this.openId = openId;
            this.userType = userType;
        }

        @Override
        public void onException(Exception e) {
            error = e;
        }
    }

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

    /** Robolectric leaves ANDROID_ID unset; guest login needs a device id. */
    protected void setDeviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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

    /** The game's own plain activity, built on first use. */
    protected Activity game() {
        if (game == null) {
            game = Robolectric.buildActivity(Activity.class).setup().get();
        }
        return game;
    }

    /** The id resource of this name, looked up the way the SDK does. */
    public static int id(String name) {
        return ResourceLookup.getInstance().getId("id", name);
    }

    public static <T extends View> T view(View root, String name) {
        return root.findViewById(id(name));
    }

    public static <T extends View> T view(Activity activity, String name) {
        return view(activity.getWindow().getDecorView(), name);
    }

    public static <T extends View> T view(Dialog dialog, String name) {
        return view(dialog.getWindow().getDecorView(), name);
    }

    /** The string resource of this name, formatted with the arguments. */
    protected String string(String name, Object... args) {
        return app.getString(ResourceLookup.getInstance().getId("string", name), args);
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void type(Activity activity, String name, String text) {
        ((TextView) view(activity, name)).setText(text);
    }

    /** The newest dialog on screen other than a loading one, or null. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Runs the screen the game's activity was last asked to start for a result. */
    protected <T extends Activity> ActivityController<T> screen(Class<T> type) {
        started = shadowOf(game()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, started).setup();
    }

    /** The login or verification screen the SDK started, set up and idled. */
    protected MobileActivity screen() {
        MobileActivity screen = screen(MobileActivity.class).get();
        idle();
        return screen;
    }

    /** Waits for the screen to finish and hands its result back to the game's activity. */
    protected void returnResult(Activity screen) throws Exception {
        waitFor(screen::isFinishing);
        shadowOf(game()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
