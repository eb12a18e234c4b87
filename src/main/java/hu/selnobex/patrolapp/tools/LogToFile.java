/*
 * Each call reopens the log in append mode and adds one line of local timestamp, bracketed level
 * and message; the static synchronized method locks the class, so concurrent callers in this
 * process write whole lines one at a time.
 */
package hu.selnobex.patrolapp.tools;

import android.os.Environment;

import hu.selnobex.patrolapp.config.FilePathConfig;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to Pictures/patrol/logs/patrol.log. Errors are swallowed, so logging never breaks
 * the caller.
 */
public class LogToFile {
    public static synchronized void write(String msg, String level) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + FilePathConfig.logDir);
            // The result is ignored because it is false whenever the directory already exists.
            dir.mkdirs();
            FileWriter writer = new FileWriter(new File(dir, "patrol.log"), true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " [" + level + "] " + msg + "\n");
            writer.close();
        } catch (Exception ignored) {
        }
    }
}
