package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.ss.union.core.db.PeriodStore;
import com.ss.union.core.db.model.GamePeriod;
import com.ss.union.sdk.common.stats.StatsStorageFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

// The manager's System.currentTimeMillis follows Robolectric's clock, so tests set the time.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ss.union.game.sdk.GamePeriodManager")
public class GamePeriodManagerTest {
    private static final long MIN = 60000;

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, minute);
        return c.getTimeInMillis();
    }

    // Job 13: stored periods reload by day, a period crossing midnight is split, the upload event carries the per-day JSON,
    // pauses keep memory and store alike.
    @Test
    public void periodsReloadSplitAtMidnightAndUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SystemClock.setCurrentTimeMillis(at(10, 23, 50));
        PeriodStore store = StatsStorageFactory.getPeriodStore(app);
        store.insert(at(7, 10, 0), at(7, 11, 0));
        store.insert(at(9, 10, 0), at(9, 10, 30));
        store.insert(at(10, 20, 0), at(10, 20, 10));
        GamePeriodManager manager = GamePeriodManager.getInstance();
        manager.init(app);
        // yesterday's period comes first, today's second, the older one is deleted
        JSONObject loaded = new JSONObject(manager.getPeriodsJson());
        assertEquals(30 * MIN, loaded.getLong("1_all"));
        assertEquals(10 * MIN, loaded.getLong("2_1"));
        assertEquals(2, store.queryAll().size());

        manager.recordPeriod(false);
        SystemClock.setCurrentTimeMillis(at(11, 0, 10));
        manager.recordPeriod(false);

        List<String> rows = new ArrayList<>();
        for (GamePeriod p : store.queryAll()) {
            rows.add(p.startTime + "-" + p.endTime);
        }
        long midnight = at(11, 0, 0);
        assertEquals(Arrays.asList(midnight + "-" + at(11, 0, 10), at(10, 23, 50) + "-" + (midnight - 1),
                at(10, 20, 0) + "-" + at(10, 20, 10)), rows);
        List<String> uploads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SessionTracker")) {
            if (item.msg.startsWith("event umeng/SDKPlay_time/game_play_time value=0 ext=0 flush=true params=")) {
                uploads.add(item.msg.substring(item.msg.indexOf("params=") + 7, item.msg.indexOf(" session=")));
            }
        }
        // the first record only starts the 60 s upload clock
        assertEquals(1, uploads.size());
        JSONObject sent = new JSONObject(uploads.get(0)).getJSONObject("sdk_play_time");
        assertEquals(10 * MIN, sent.getLong("1_1"));
        assertEquals(10 * MIN - 1, sent.getLong("1_2"));
        assertEquals(10 * MIN, sent.getLong("2_all"));
        assertEquals(30 * MIN - 1, sent.getLong("all"));

        // a same-day pause stores the end that getPeriodsJson reports
        SystemClock.setCurrentTimeMillis(at(11, 0, 12));
        manager.recordPeriod(true);
        assertEquals(12 * MIN, new JSONObject(manager.getPeriodsJson()).getLong("2_1"));
        assertEquals(at(11, 0, 12), store.queryAll().get(0).endTime);
        // a pause 5 s past the next midnight counts those 5 s as today's first period
        SystemClock.setCurrentTimeMillis(at(11, 23, 59));
        manager.recordPeriod(false);
        SystemClock.setCurrentTimeMillis(at(12, 0, 0) + 5000);
        manager.recordPeriod(true);
        assertEquals(5000, new JSONObject(manager.getPeriodsJson()).getLong("2_1"));
    }

    // fillPeriodJson: no periods gives zeros; five slots, further periods added to the fifth; returns the total.
    @Test
    public void fillPeriodJsonFoldsExtraPeriodsIntoFifthSlot() throws Exception {
        assertEquals("{\"p1\":0,\"p2\":0,\"p3\":0,\"p4\":0,\"p5\":0,\"pall\":0}", fill(0, null));
        assertEquals("{\"p1\":1,\"p2\":2,\"p3\":0,\"p4\":0,\"p5\":0,\"pall\":3}", fill(3, periods(2)));
        assertEquals("{\"p1\":1,\"p2\":2,\"p3\":3,\"p4\":4,\"p5\":18,\"pall\":28}", fill(28, periods(7)));
    }

    private static String fill(long all, Stack<GamePeriod> periods) throws JSONException {
        JSONObject object = new JSONObject();
        assertEquals(all, GamePeriodManager.getInstance().fillPeriodJson(object, periods, "p"));
        return object.toString();
    }

    // Period i lasts i ms.
    private static Stack<GamePeriod> periods(int n) {
        Stack<GamePeriod> periods = new Stack<>();
        for (int i = 1; i <= n; i++) {
            periods.push(new GamePeriod(i, 100, 100 + i));
        }
        return periods;
    }
}
