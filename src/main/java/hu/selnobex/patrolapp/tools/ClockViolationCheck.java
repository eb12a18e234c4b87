/*
 * Detects the device clock going backwards: if the saved check time in seconds is later than now,
 * logs a clockViolation entry with both values.
 */
package hu.selnobex.patrolapp.tools;

import android.content.Context;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.database.DbHelper;

class ClockViolationCheck {
    private final Context ctx;

    ClockViolationCheck(Context ctx) {
        this.ctx = ctx;
    }

    void check() {
        SharedPref sHP = new SharedPref(ctx);
        if (sHP.getIntValue("appstatus.savedClockState") > (int)(System.currentTimeMillis() / 1000)) {
            DbHelper.addPatrolLogEntry(ctx, "clockViolation", "{last:"+sHP.getIntValue("appstatus.savedClockState")+",curr:"+(int)(System.currentTimeMillis() / 1000)+"}", 0, 0, 0.0, 0.0);
        }
        // Saves the current time on every call, so the next check compares against this one.
        sHP.setIntValue("appstatus.savedClockState", (int)(System.currentTimeMillis() / 1000));
    }
}
