/*
 * Tracks play time as periods of start and end millis, grouped by calendar day, mirrors every
 * change into a period store, and reports a JSON summary as a stats event. init must run first: it
 * opens the store and splits stored rows into today's and yesterday's stacks. Each recordPeriod
 * call then extends the top period, opens a new one, or rolls the stacks over when the day
 * changes. Uploads are throttled to one a minute through lastUploadTime, and getPeriodsJson puts
 * the older day's stack under "1_" whenever that stack is non-empty.
 */
package com.ss.union.game.sdk;

import android.content.Context;

import com.ss.union.core.db.PeriodStore;
import com.ss.union.core.db.model.GamePeriod;
import com.ss.union.network.Logger;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.common.stats.StatsStorageFactory;

import java.util.Calendar;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePeriodManager {

    private static GamePeriodManager sInstance;

    /**
     * Set only by init; every insert, update and delete goes through it, so recordPeriod before
     * init would dereference null.
     */
    private static PeriodStore periodDao;

    /**
     * Periods that start on the day currently being tracked; the top entry is the one later calls
     * extend or close.
     */
    private Stack<GamePeriod> activePeriods = new Stack<>();
    /**
     * The previous day's periods, kept so the summary covers two days; replaced as a whole on a
     * day change after its stored rows are deleted.
     */
    private Stack<GamePeriod> inactivePeriods = new Stack<>();
    /**
     * Zero until the first recordPeriod call, then the time of the last upload; uploadPeriods
     * compares against it.
     */
    private long lastUploadTime;
    private Context context;

    private GamePeriodManager() {
    }

    public static GamePeriodManager getInstance() {
        if (sInstance == null) {
            synchronized (GamePeriodManager.class) {
                if (sInstance == null) {
                    sInstance = new GamePeriodManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Midnight of the given instant in the default time zone; isSameDay uses it as the day key.
     */
    private long getDayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond of the start's day, used to close a period at midnight when it runs into
     * the next day.
     */
    private long getDayEnd(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * loadPeriods needs periodDao already set; context is only read later by uploadPeriods.
     */
    public void init(Context context) {
        periodDao = StatsStorageFactory.getPeriodStore(context);
        loadPeriods();
        this.context = context;
    }

    /**
     * Called with isPause false while the game is in front and true once it is not; decides per
     * call whether to extend, close, split or start a period.
     */
    public void recordPeriod(boolean isPause) {
        Logger.d("GamePeriodManager", "recordGamePeriod isPause : " + isPause);
        long now = System.currentTimeMillis();
        // The first call sets the clock to now, so the first upload can only happen a minute
        // later.
        if (lastUploadTime == 0) {
            lastUploadTime = now;
        }
        if (activePeriods.empty()) {
            // A pause with nothing open records nothing; a resume opens a period that starts now.
            if (isPause) {
                return;
            }
            GamePeriod period = new GamePeriod(now);
            activePeriods.push(period);
            // Upload runs before the insert, so the new period's row id is not needed for the
            // summary.
            uploadPeriods();
            insertPeriod(period);
            return;
        }
        GamePeriod pre = activePeriods.peek();
        Logger.d("GamePeriodManager", "prePeriod id:" + pre.id + "size : " + activePeriods.size());
        boolean isSameDay = isSameDay(now, pre.startTime);
        if (isPause) {
            if (pre.paused) {
                // Already paused and a new day: yesterday's rows are deleted and today's stack
                // becomes the inactive one, so the next resume starts an empty day.
                if (!isSameDay) {
                    releasePeriods(inactivePeriods);
                    inactivePeriods = activePeriods;
                    activePeriods = new Stack<>();
                    return;
                }
            } else {
                // Same day: the running period is closed at now and marked paused.
                if (isSameDay) {
                    pre.endTime = now;
                    pre.paused = isPause;
                    updatePeriod(pre);
                } else {
                    // Across midnight the old period is clipped to its day and the rest becomes a
                    // paused period from 00:00 to now; started 23:50 and paused 00:10 gives
                    // 23:50–23:59:59.999 and 00:00–00:10.
                    pre.endTime = getDayEnd(pre.startTime);
                    updatePeriod(pre);
                    releasePeriods(inactivePeriods);
                    inactivePeriods = activePeriods;
                    activePeriods = new Stack<>();
                    GamePeriod gamePeriod = new GamePeriod(getDayStart(now));
                    gamePeriod.endTime = now;
                    gamePeriod.paused = isPause;
                    insertPeriod(gamePeriod);
                    activePeriods.push(gamePeriod);
                }
            }
        } else {
            if (pre.paused) {
                if (isSameDay) {
                    // A resume more than 60 s after the paused end opens a new period; within 60 s
                    // the paused one is extended. Paused end 10:00:00 and resume 10:00:45 extends
                    // to 10:00:45; resume at 10:02:00 opens a new period.
                    if (Math.abs(now - pre.endTime) > 60000) {
                        Logger.d("GamePeriodManager", "create new period: " + (now - pre.endTime) + "id:" + pre.id);
                        GamePeriod gamePeriod = new GamePeriod(now);
                        activePeriods.push(gamePeriod);
                        insertPeriod(gamePeriod);
                    } else {
                        // The paused flag stays set, so later ticks keep taking this branch and
                        // keep extending while each gap stays under a minute.
                        pre.endTime = now;
                        updatePeriod(pre);
                    }
                } else {
                    // Paused time is not counted, so after a day change the new period simply
                    // starts at now with no midnight split.
                    releasePeriods(inactivePeriods);
                    inactivePeriods = activePeriods;
                    activePeriods = new Stack<>();
                    GamePeriod gamePeriod = new GamePeriod(now);
                    activePeriods.push(gamePeriod);
                    insertPeriod(gamePeriod);
                }
            } else {
                if (isSameDay) {
                    pre.endTime = now;
                    updatePeriod(pre);
                } else {
                    // Running across midnight: same split as the pause case, but the new part
                    // stays unpaused.
                    releasePeriods(inactivePeriods);
                    pre.endTime = getDayEnd(pre.startTime);
                    updatePeriod(pre);
                    GamePeriod gamePeriod = new GamePeriod(getDayStart(now));
                    gamePeriod.endTime = now;
                    gamePeriod.paused = isPause;
                    insertPeriod(gamePeriod);
                    inactivePeriods = activePeriods;
                    activePeriods = new Stack<>();
                    activePeriods.push(gamePeriod);
                }
            }
        }
        // Only non-pause calls trigger an upload.
        if (!isPause) {
            uploadPeriods();
        }
    }

    private void insertPeriod(GamePeriod period) {
        // period.id is set only when the store returns a positive row id; otherwise it keeps its
        // prior value.
        long id = periodDao.insert(period.startTime, period.endTime);
        if (id > 0) {
            period.id = id;
        }
        Logger.d("GamePeriodManager", "insertGamePeriod id: " + id);
    }

    private void updatePeriod(GamePeriod period) {
        // The update is keyed on period.id, so it depends on insertPeriod having stored a row id.
        Logger.d("GamePeriodManager", "update GamePeriod result: " + periodDao.update(period.id, period.startTime, period.endTime));
    }

    /**
     * Pops every entry and deletes its stored row, leaving the stack empty; null entries are
     * skipped.
     */
    private void releasePeriods(Stack<GamePeriod> periods) {
        if (periods == null) {
            return;
        }
        while (!periods.empty()) {
            GamePeriod period = periods.pop();
            if (period != null) {
                periodDao.delete(period.id);
            }
        }
    }

    private boolean isSameDay(long time1, long time2) {
        return getDayStart(time1) == getDayStart(time2);
    }

    // Keeps today's and yesterday's stored periods, deletes older ones.
    private void loadPeriods() {
        Stack<GamePeriod> gamePeriods = periodDao.queryAll();
        if (gamePeriods.empty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long dayStart = getDayStart(now);
        // Start of the day before today, found by stepping back 24 hours from now.
        long preDay = getDayStart(now - 86400000);
        while (!gamePeriods.empty()) {
            // Popping and re-pushing reverses the order queryAll returned.
            GamePeriod period = gamePeriods.pop();
            if (isSameDay(dayStart, period.startTime)) {
                activePeriods.push(period);
            } else if (isSameDay(preDay, period.startTime)) {
                inactivePeriods.push(period);
            } else {
                periodDao.delete(period.id);
            }
        }
        Logger.d("GamePeriodManager", "init: " + getPeriodsJson());
    }

    private void uploadPeriods() {
        long now = System.currentTimeMillis();
        // Fewer than 60000 ms since the last upload skips this one.
        if (now - lastUploadTime < 60000) {
            return;
        }
        String periodsJson = getPeriodsJson();
        lastUploadTime = now;
        Logger.d("GamePeriodManager", "upload game period: " + periodsJson);
        JSONObject jsonObject = null;
        try {
            // The summary is wrapped under "sdk_play_time"; a parse failure leaves jsonObject null
            // and skips the event.
            jsonObject = new JSONObject(periodsJson);
            JSONObject object = new JSONObject();
            object.put("sdk_play_time", jsonObject);
            jsonObject = object;
        } catch (Exception e) {
            Logger.e("GamePeriodManager", e.getMessage(), e);
        }
        if (jsonObject == null) {
            return;
        }
        SessionTracker.onEvent(context, "umeng", "SDKPlay_time", "game_play_time", 0, 0, true, jsonObject);
    }

    // Writes up to five period durations; any further periods are added to the fifth slot.
    public long fillPeriodJson(JSONObject object, Stack<GamePeriod> periods, String prefix) throws JSONException {
        if (periods == null || periods.empty()) {
            object.put(prefix + "1", 0);
            object.put(prefix + "2", 0);
            object.put(prefix + "3", 0);
            object.put(prefix + "4", 0);
            object.put(prefix + "5", 0);
            object.put(prefix + "all", 0);
            return 0;
        }
        // toArray gives bottom-to-top order, so slot 1 is the earliest pushed period.
        Object[] os = periods.toArray();
        GamePeriod[] gamePeriods = new GamePeriod[periods.size()];
        int k = 0;
        for (Object o : os) {
            if (o instanceof GamePeriod) {
                gamePeriods[k++] = (GamePeriod) o;
            }
        }
        long allPeriodTime = 0;
        for (int i = 0; i < 5; i++) {
            if (gamePeriods.length > i) {
                final GamePeriod period = gamePeriods[i];
                // Duration in milliseconds of one period.
                final long time = period.endTime - period.startTime;
                object.put(prefix + (i + 1), time);
                allPeriodTime += time;
            } else {
                object.put(prefix + (i + 1), 0);
            }
        }
        // Periods past the fifth are added into slot 5: durations 10, 20, 30, 40, 50, 60, 70 give
        // 5 = 180 and all = 280.
        if (gamePeriods.length > 5) {
            for (int i = 5; i < gamePeriods.length; i++) {
                final long time1 = object.getLong(prefix + "5");
                final GamePeriod period = gamePeriods[i];
                final long time = time1 + (period.endTime - period.startTime);
                allPeriodTime += period.endTime - period.startTime;
                object.put(prefix + "5", time);
            }
        }
        object.put(prefix + "all", allPeriodTime);
        // Returned so getPeriodsJson can add up both stacks.
        return allPeriodTime;
    }

    public String getPeriodsJson() {
        try {
            long all = 0;
            JSONObject object = new JSONObject();
            // With no older day, today's stack goes under "1_" and the empty one under "2_".
            if (inactivePeriods == null || inactivePeriods.size() == 0) {
                all += fillPeriodJson(object, activePeriods, "1_");
                all += fillPeriodJson(object, inactivePeriods, "2_");
            } else {
                all += fillPeriodJson(object, inactivePeriods, "1_");
                all += fillPeriodJson(object, activePeriods, "2_");
            }
            // Sum of both stacks' totals.
            object.put("all", all);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
