/*
 * Turns epoch milliseconds into local date and clock strings, and durations into zero-padded hour
 * and minute fields; every call builds its own SimpleDateFormat, so the methods share no state.
 */
package hu.selnobex.patrolapp.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch milliseconds in local time, and durations in milliseconds.
 */
public class CustomFormatter {
    public static String millisToDate(long millis) {
        return new SimpleDateFormat("yyyy.MM.dd.", Locale.US).format(new Date(millis));
    }

    public static String millisToTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static String millisToTimeNoSec(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * For example 3723000 ms gives "01:02:03"; hours are not limited to a day.
     */
    public static String millisToTimeLeft(long millis) {
        // Truncates to whole seconds, so 1999 ms shows "00:00:01".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static String millisToTimeLeftNoSec(long millis) {
        // Whole minutes only, truncated: 3723000 ms is 62 minutes, giving "01:02", and 59999 ms
        // gives "00:00".
        long minutes = millis / 60000;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
