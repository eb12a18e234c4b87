/*
 * Runs an alarm that rings until someone unlocks the device. Each broadcast turns on verbose
 * logging when the stored user matches the checked name, then moves the work to a background
 * thread and keeps the broadcast open with goAsync. The thread holds a wake lock that also wakes
 * the screen and posts a high-priority alarm notification whose full-screen intent opens
 * AwakeTestActivity. It then rings the default alarm tone and vibrates while the keyguard stays
 * locked, stops the tone and starts AwakeTestActivity directly. Errors go to LogToFile, and to
 * logcat in debug mode. The finally block releases the lock and finishes the broadcast on every
 * path, including the early return.
 */
package hu.selnobex.patrolapp.tools;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import hu.selnobex.patrolapp.activities.AwakeTestActivity;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.topcop.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AwakeTestAlarmReceiver extends BroadcastReceiver {

    private PowerManager.WakeLock wl;
    private static final String TAG = "AwakeTestAlarmReceiver";
    private static final String NOTIFICATION_CHANNEL_ID = "PatrolApp";
    private Ringtone r;
    private Vibrator vib;

    private static boolean doDebug = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the first credential is checked. A null there leaves debug logging off, and nothing
        // here sets doDebug back to false.
        String[] loginCreds = DbHelper.getLoginCredentials(context);
        if (loginCreds[0]!=null && loginCreds[0].equals("debuguser")) {
            doDebug=true;
            Log.e(TAG, "Received.");
        }

        // The ringing below waits while the screen stays locked, up to about 50 s, so it runs off
        // the main thread; the broadcast stays open until it ends.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm!=null) {
                    try {
                        // PARTIAL_WAKE_LOCK keeps the CPU running. ACQUIRE_CAUSES_WAKEUP also
                        // turns the screen on when the lock is taken, so the alarm is seen on a
                        // sleeping device.
                        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AwakeTestAlarmReceiver:Alarm");
                        if (wl != null) {
                            // 1000000 ms is about 16.7 minutes. The lock is released when the
                            // ringing ends; the timeout only bounds it.
                            wl.acquire(1000000);
                            Log.e(TAG, "wl aquired");
                        }
                        vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        // If vib, r or myKM come back null, the first use inside the loop throws a
                        // NullPointerException. The catch below then ends the run without the
                        // activity start, and the finally still cleans up.
                        r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);

                        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        Intent intentActivity2 = new Intent(context, AwakeTestActivity.class);
                        intentActivity2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // FLAG_IMMUTABLE states the PendingIntent's mutability, which newer
                        // Android versions require.
                        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0, intentActivity2, PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("Éberségi ellenőrzés")
                                .setContentText("Kérem kattintson a rendben gombra!")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_ALARM)
                                .setFullScreenIntent(fullScreenPendingIntent, true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setAutoCancel(true);

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        // The fixed id 5432 makes each new alarm replace the previous notification
                        // instead of stacking. setAutoCancel removes it when tapped.
                        notificationManager.notify(5432, notificationBuilder.build());

                        // Ring and vibrate while the screen stays locked, for at most 100 rounds
                        for (int i = 0; i < 100; i++) {
                            if (myKM.isKeyguardLocked()) {
                                if (doDebug) Log.e(TAG, "Locked");
                                // Vibrates on rounds 0, 10, …, 90, at most 10 pulses of 500 ms.
                                // While the device stays locked that is about one pulse every 5 s.
                                if (i % 10 == 0) {
                                    Log.e(TAG, "Vibrate");
                                    vib.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                                }
                                // Plays only when the tone is not already playing. A tone that has
                                // ended is restarted on the next round, and a running one is left
                                // alone.
                                if (!r.isPlaying()) {
                                    try {
                                        r.play();
                                    } catch (Exception e) {
                                        StringWriter errors = new StringWriter();
                                        PrintWriter pw = new PrintWriter(errors);
                                        e.printStackTrace(pw);
                                        LogToFile.write(TAG + " - \n" + errors + "\n", "error");
                                        if (doDebug) Log.e(TAG, "WakeLock " + TAG + " ringtone ERROR: \n" + errors);
                                    }
                                }
                                try {
                                    // Each locked round waits 500 ms, so 100 locked rounds cap the
                                    // ringing at about 50 s.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    StringWriter errors = new StringWriter();
                                    PrintWriter pw = new PrintWriter(errors);
                                    e.printStackTrace(pw);
                                    LogToFile.write(TAG + " - \n" + errors + "\n", "error");
                                    if (doDebug) Log.e(TAG, "WakeLock " + TAG + " threadSleep ERROR: \n" + errors);
                                }
                            } else {
                                // Unlocked rounds do not sleep, so the remaining rounds pass
                                // almost at once and the loop ends soon after unlock.
                                if (doDebug) Log.e(TAG, "Unlocked");
                            }
                        }
                    } catch (NullPointerException e) {
                        StringWriter errors = new StringWriter();
                        PrintWriter pw = new PrintWriter(errors);
                        e.printStackTrace(pw);
                        LogToFile.write(TAG + " - \n" + errors + "\n", "error");
                        if (doDebug) Log.e(TAG, "WakeLock " + TAG + " ERROR: \n" + errors);
                        // Returning here skips r.stop and the activity start. The finally below
                        // still releases the lock and finishes the broadcast.
                        return;
                    }

                    try {
                        // Runs in its own try, so a failure to stop the tone does not stop the
                        // activity from starting.
                        r.stop();
                    } catch (Exception e) {
                        StringWriter errors = new StringWriter();
                        PrintWriter pw = new PrintWriter(errors);
                        e.printStackTrace(pw);
                        LogToFile.write(TAG + " - \n" + errors + "\n", "error");
                        if (doDebug) Log.e(TAG, "WakeLock " + TAG + " ringtone ERROR: \n" + errors);
                    }

                    try {
                        Log.e(TAG, "Starting Activity");
                        // Opens AwakeTestActivity directly once ringing ends, whether or not the
                        // full-screen intent already showed it. A receiver context needs
                        // FLAG_ACTIVITY_NEW_TASK to start an activity.
                        Intent startIntent = new Intent(context, AwakeTestActivity.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(startIntent);
                    } catch (NullPointerException e) {
                        StringWriter errors = new StringWriter();
                        PrintWriter pw = new PrintWriter(errors);
                        e.printStackTrace(pw);
                        LogToFile.write(TAG + " - \n" + errors + "\n", "error");
                        if (doDebug) Log.e(TAG, "WakeLock " + TAG + " ERROR: \n" + errors);
                    }

                } else {
                    // Without a PowerManager nothing is rung, shown or started; only the error is
                    // logged.
                    LogToFile.write(TAG + " - pm is NULL", "error");
                    if (doDebug) Log.e(TAG, "WakeLock " + TAG + " pm NULL ERROR.");
                }
            } catch (Exception e) {
                // Catches any exception not handled inside, such as one from acquire or notify, so
                // the finally still runs.
                StringWriter errors = new StringWriter();
                PrintWriter pw = new PrintWriter(errors);
                e.printStackTrace(pw);
                LogToFile.write(TAG + " - \n" + errors + "\n", "error");
                if (doDebug) Log.e(TAG, "WakeLock " + TAG + " ERROR: \n" + errors);
            } finally {
                // isHeld guards against the lock having already timed out. finish must run so that
                // the broadcast opened by goAsync ends.
                if (wl != null && wl.isHeld()) wl.release();
                pendingResult.finish();
            }
        }).start();
    }
}
