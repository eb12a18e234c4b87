/*
 * Deletes old files under the patrol folder of the public Pictures directory and passes the logs
 * subfolder separately in a path array. doCleanup turns on verbose logging only when the stored
 * username is testuser. A failure of the cleanup is always written to the error log file.
 */
package hu.selnobex.patrolapp.work;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.FileCleaner;
import hu.selnobex.patrolapp.tools.LogToFile;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FileCleanerRequest {

    private final String TAG = "FileCleanerRequest";
    private final Context context;
    private boolean doDebug = false;

    public FileCleanerRequest(Context c) {
        context = c;
    }

    public void doCleanup() {

        String[] creds = DbHelper.getLoginCredentials(context);
        // Once set, doDebug is never reset to false, so it stays on for later calls on the same
        // instance.
        if(creds[0]!=null && creds[0].equals("testuser")) doDebug = true;

        try {

            // FileCleaner.debug is a static field, so this setting holds for every later
            // FileCleaner call in the process until it is set again.
            FileCleaner.debug = doDebug;
            // 86400*14 is 1,209,600, which is fourteen days if counted in seconds.
            FileCleaner.clearAllFilesOlderThanRecursive(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/", (86400*14), true, new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/logs"});

        } catch (Exception e2) {

            StringWriter errors = new StringWriter();
            e2.printStackTrace(new PrintWriter(errors));
            if(doDebug) Log.e(TAG, "FileCleanerRequest - ERROR: " + "\n" + errors + "\n");
            LogToFile.write("FileCleanerRequest - ERROR: " + "\n" + errors + "\n", "error");

        }

    }

}
