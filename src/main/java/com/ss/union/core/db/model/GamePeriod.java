package com.ss.union.core.db.model;

/**
 * One stretch of play time. id is the PeriodStore row id, -1 until stored.
 */
public class GamePeriod {
    public long id = -1;
    public long startTime;
    public long endTime;
    public boolean paused;

    public GamePeriod(long startTime) {
        this.startTime = startTime;
        this.endTime = startTime;
    }

    /**
     * A period read back from the store counts as paused, so resuming after a gap opens a new one.
     */
    public GamePeriod(long id, long startTime, long endTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.paused = true;
    }
}
