/*
 * Turns the start-patrol broadcast into an alert on screen: it takes a wake lock of at most one
 * minute, posts a high-priority alarm notification whose full-screen intent opens the alert
 * screen, and then starts that screen directly with the same intent. The screen can thus come up
 * by either path. Any exception goes, with its stack trace, to the file log instead of out of
 * onReceive.
 */
package hu.selnobex.patrolapp.tools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import hu.selnobex.patrolapp.activities.StartPatrolAlertActivity;
import hu.topcop.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Fired by the start-patrol alarm (request code 192838). Like AwakeTestAlarmReceiver it wakes the
 * device, posts a full-screen alarm notification and opens StartPatrolAlertActivity, which checks
 * the database itself and closes when no alert is due.
 */
public class StartPatrolAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "StartPatrolAlarmReceiver";
    /**
     * Notifications are posted on this channel id; on Android 8 and later a notification shows
     * only if a channel with this id exists.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "PatrolApp";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Released by its timeout, as in AwakeTestAlarmReceiver; the alert holds its own.
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "StartPatrolAlarmReceiver:Alarm").acquire(60000);
            }

            Intent alertIntent = new Intent(context, StartPatrolAlertActivity.class);
            // Needed because the activity is started from a receiver Context, which has no task of
            // its own.
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Android 12 and later require a mutability flag on every PendingIntent.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0, alertIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Őrjárat kezdődik")
                    .setContentText("Kérem induljon az őrjáratra!")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);
            // A fixed id, so a repeated alarm replaces the earlier notification instead of adding
            // a second one.
            NotificationManagerCompat.from(context).notify(5433, notificationBuilder.build());

            Log.e(TAG, "Starting Activity");
            context.startActivity(alertIntent);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            LogToFile.write(TAG + " - \n" + errors + "\n", "error");
        }
    }
}
