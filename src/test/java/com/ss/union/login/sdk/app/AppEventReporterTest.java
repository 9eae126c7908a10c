/*
 * Checks how AppEventReporter forwards events to SessionTracker. The test reads SessionTracker's
 * log lines tagged "SessionTracker" and compares each event line, minus its user part, with the
 * expected text.
 */
package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.ss.union.sdk.common.stats.SessionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppEventReporterTest {

    // Job 14: events reach SessionTracker under the app id and session, with value and error code only when set;
    // a null context or an empty name sends nothing.
    @Test
    public void eventsReachSessionTracker() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SessionTracker.init(app);
        AppEventReporter reporter = new AppEventReporter("SDK_GAME");
        // Null context or empty event name: none of these four calls may produce an event, so only
        // the next four appear in the expected list.
        reporter.reportEvent(null, "open");
        reporter.reportEvent(app, "");
        reporter.reportEventCode(null, "bind", "v", 1);
        reporter.reportEventDuration(app, "", "v", 5, 1);
        reporter.reportEvent(app, "open");
        reporter.reportEventValue(app, "login", "mobile");
        // An empty value with code 1001 yields params holding only error_code, with no
        // event_type_value entry.
        reporter.reportEventCode(app, "bind", "", 1001);
        // The duration 1500 becomes the event's value, "send" goes into event_type_value, and an
        // error code of 0 adds no error_code entry.
        reporter.reportEventDuration(app, "sms", "send", 1500, 0);
        String session = " session=" + SessionTracker.getSessionId();
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SessionTracker")) {
            if (item.msg.startsWith("event ")) {
                // Each line is cut before " user=", which keeps the comparison independent of the
                // user fields logged after the session.
                events.add(item.msg.substring(0, item.msg.indexOf(" user=")));
            }
        }
        // The category comes from the constructor's "SDK_GAME", the label is always null here, and
        // ext is 0 with flush false for every event.
        assertEquals(Arrays.asList(
                "event SDK_GAME/open/null value=0 ext=0 flush=false params=null" + session,
                "event SDK_GAME/login/null value=0 ext=0 flush=false params={\"event_type_value\":\"mobile\"}" + session,
                "event SDK_GAME/bind/null value=0 ext=0 flush=false params={\"error_code\":1001}" + session,
                "event SDK_GAME/sms/null value=1500 ext=0 flush=false params={\"event_type_value\":\"send\"}" + session),
                events);
    }
}
