/*
 * Wraps one private SharedPreferences file of string and int settings. Each setter first updates
 * the database through DbHelper and then commits the same key to preferences, while the getters
 * read only from preferences. clearValues resets a fixed set of keys in one commit, writing only
 * to preferences.
 */
package hu.selnobex.patrolapp.cache;

import android.content.Context;
import android.content.SharedPreferences;

import hu.selnobex.patrolapp.database.DbHelper;

public class SharedPref {
    private final SharedPreferences sHP;
    private final Context ctx;
    /**
     * Each write takes a fresh editor, so this field holds only the latest one.
     */
    private SharedPreferences.Editor editor;

    public SharedPref(Context ctx) {
        this.ctx = ctx;
        sHP = ctx.getSharedPreferences("hu.selnobex.patrolapp.cache.sharedPref", Context.MODE_PRIVATE);
    }

    public void setValue(String key, String value) {
        DbHelper.updateSimpleConfigParam(ctx, key, value);
        editor = sHP.edit();
        editor.putString(key, value);
        // Unlike apply, commit writes to storage before it returns.
        editor.commit();
    }

    // key is expected to start with "appstatus.", which is stripped for the database
    public void setIntValue(String key, int value) {
        // The 10-character prefix "appstatus." is dropped, so "appstatus.incidentId" with 5
        // reaches the database as "incidentId" and "5", while the preference keeps the full key. A
        // key shorter than 10 characters throws StringIndexOutOfBoundsException.
        DbHelper.updateAppstatus(ctx, key.substring(10), "" + value);
        editor = sHP.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    public String getValue(String key){
        // A missing key reads as an empty string, the same value clearValues stores for many keys,
        // so callers cannot tell the two apart.
        return sHP.getString(key, "");
    }


    public int getIntValue(String key){
        // A missing key reads as -1, so an unset key and the -1 that clearValues stores for
        // appstatus.currentPatrolId look the same.
        return sHP.getInt(key, -1);
    }

    public void clearValues() {
        String empty = "";
        editor = sHP.edit();
        editor.putString("username", empty);
        editor.putString("token", empty);
        editor.putString("OBJECT_DISPLAY_NAME", empty);
        editor.putString("PRIMARY_SOS_NUMBER", empty);
        editor.putString("ATTACHMENT_UPLOAD", empty);
        // Numeric settings are stored as strings and reset to default numbers, not to empty. Both
        // INCIDETS_KEEP_TIME and INCIDENTS_KEEP_TIME get 3600.
        editor.putString("INCIDETS_KEEP_TIME", "3600");
        editor.putString("CONFIG_CHECK_INTERVAL", "300");
        editor.putString("REPORT_ONLINE_INTERVAL", "300");
        editor.putString("TOKEN_EXPIRATION", empty);
        editor.putString("CLOCK_CHECK_INTERVAL", "300");
        editor.putString("GPS_TOLERANCE_M","50");
        editor.putString("GPS_TOLERANCE_LAT", empty);
        editor.putString("GPS_TOLERANCE_LNG", empty);
        editor.putString("PATROLLOG_PHOTO_WIDHT", "800");
        editor.putString("PATROLLOG_PHOTO_HEIGHT", "600");
        editor.putString("INCIDENTS_KEEP_TIME", "3600");
        editor.putString("INCIDENT_VOICE_RECORD_NUM", "10");
        editor.putString("INCIDENT_VOICE_MAX_LENGTH", "3600");
        editor.putString("INCIDENT_VOICE_QUALITY", empty);
        editor.putString("INCIDENT_PHOTO_NUM", "10");
        editor.putString("INCIDENT_PHOTO_WIDTH", "800");
        editor.putString("INCIDENT_PHOTO_HEIGHT", "600");
        editor.putString("INCIDENT_VIDEO_NUM", "10");
        editor.putString("INCIDENT_VIDEO_MAX_SIZE", "400");
        editor.putString("INCIDENT_VIDEO_LENGTH", "120");
        editor.putString("INCIDENT_VIDEO_WIDTH", "800");
        editor.putString("INCIDENT_VIDEO_HEIGHT", "600");
        editor.putString("soscall1", empty);
        editor.putString("soscall2", empty);
        editor.putString("soscall3", empty);
        editor.putString("soscall4", empty);
        editor.putString("incidentPhotoPath", empty);
        editor.putString("incidentPhotoPathSmall", empty);
        editor.putString("incidentVideoPath", empty);
        editor.putString("patrolVisitPhotoPath", empty);
        editor.putString("patrolVisitPhotoPathSmall", empty);
        editor.putString("customPatrolPhotoPath", empty);
        editor.putString("customPatrolPhotoPathSmall", empty);
        editor.putString("shiftChangePhotoPath", empty);
        editor.putString("shiftChangePhotoPathSmall", empty);
        editor.putString("checkInPhotoPath", empty);
        editor.putString("checkInPhotoPathSmall", empty);
        // The appstatus keys are ints read through getIntValue. tokenUseCounter restarts at 11 and
        // currentPatrolId at -1, and the rest restart at 0.
        editor.putInt("appstatus.tokenUseCounter", 11);
        editor.putInt("appstatus.currentPatrolId", -1);
        editor.putInt("appstatus.customPatrolActive", 0);
        editor.putInt("appstatus.lastConfigCheck", 0);
        editor.putInt("appstatus.lastOnlineStatusReport", 0);
        editor.putInt("appstatus.lastPatrolPlanCheck", 0);
        editor.putInt("appstatus.incidentId", 0);
        editor.putInt("appstatus.savedClockState", 0);
        editor.putInt("appstatus.startPatrolAlertSleepUntil", 0);
        editor.putInt("appstatus.reloadSHP", 0);
        editor.putInt("appstatus.displayAutoclose", 0);
        editor.commit();
    }
}
