/*
 * Pairs a sleep timer mode with an optional end time, checking at construction that an AtTime
 * timer has a future end time.
 */
package com.zendenex.app.media;

import java.util.Date;

public class SleepTimerState {
    public SleepTimerMode sleepTimerMode;
    public Date sleepTimerEndTime;

    public SleepTimerState(SleepTimerMode sleepTimerMode, Date sleepTimerEndTime) throws IllegalArgumentException {
        if (sleepTimerMode == null) {
            throw new IllegalArgumentException("SleepTimerMode cannot be null.");
        }
        // Only AtTime is checked further; None and AfterItem accept any end time, including null.
        if (sleepTimerMode == SleepTimerMode.AtTime) {
            if (sleepTimerEndTime == null) {
                throw new IllegalArgumentException("SleepTimerMode.AtTime requires a non-null endTime.");
            }
            // before() is strict, so an end time equal to the current instant passes.
            if (sleepTimerEndTime.before(new Date())) {
                throw new IllegalArgumentException("SleepTimerMode.AtTime requires an endTime in the future.");
            }
        }

        this.sleepTimerMode = sleepTimerMode;
        this.sleepTimerEndTime = sleepTimerEndTime;
    }
}
