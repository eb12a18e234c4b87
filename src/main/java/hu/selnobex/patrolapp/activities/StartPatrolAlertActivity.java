/*
 * Shows a full-screen patrol-start alarm over the lock screen, but only when no patrol is running
 * and a patrol start is stored. onCreate reads the stored alert and start times from DbHelper and
 * either finishes at once or starts the ringtone. It also starts a one-second Timer whose ticks
 * reach the main thread through msgHndlr, updating the countdown and vibrating on each tick. The
 * button, the back key or roughly sixty ticks all run btnclick. btnclick snoozes for five minutes
 * by rescheduling an exact broadcast to StartPatrolAlarmReceiver, then preExit stops sound and
 * ticks, and the wake lock is released before the activity finishes.
 */
package hu.selnobex.patrolapp.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.LogToFile;
import hu.selnobex.patrolapp.tools.StartPatrolAlarmReceiver;
import hu.topcop.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class StartPatrolAlertActivity extends AppCompatActivity {

    private static final String TAG = "StartPatrolAlertActivity";
    /**
     * Static, so once onCreate sees the debug login it stays true for later instances in the same
     * process and enables the extra logging and toasts.
     */
    public static boolean doDebug = false;

    private Ringtone ringtone;
    private PowerManager.WakeLock wakeLock;

    /**
     * The same request code and the same StartPatrolAlarmIntent are used for every getBroadcast
     * call, so a new alarm replaces the pending one instead of adding a second.
     */
    private static final int START_PATROL_ALARM_REQ = 192838;
    private Intent StartPatrolAlarmIntent;
    private long nextPatrolStart = 0;
    private AlarmManager alarmMgr;

    private LinearLayout StartPatrolAlertBG;
    private TextView StartPatrolAlertTitle;
    private TextView StartPatrolAlertTimeTitle;
    private TextView StartPatrolAlertCounter;
    private Button StartPatrolAlertBtn;

    private Timer hartBeat;
    @SuppressLint("HandlerLeak")
    private final Handler msgHndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String from = b.getString("from");
            String type = b.getString("type");
            if (from!=null && type!=null) {
                switch (from) {
                    case "hartBeat":
                        switch (type) {
                            case "tick":
                                updateUI();
                                if (vibrator!=null) {
                                    vibrator.vibrate(500);
                                }
                                break;
                        }
                        break;
                }
            }
        }
    };
    private Vibrator vibrator;
    private boolean userAction =false;
    /**
     * Counts updateUI calls, one per second once the timer runs; at 60 it forces a snooze as if
     * the button were pressed.
     */
    private int timeoutCounter = 0;
    private boolean timeouted = false;

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        Log.e(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Lock-screen display is requested here, through the keyguard dismissal, and again after
        // the equivalent window flags are added, so both the activity methods and the window flags
        // are in effect.
        setShowWhenLocked(true);
        setTurnScreenOn(true);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, null);

        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setShowWhenLocked(true);
        setTurnScreenOn(true);

        setContentView(R.layout.activity_start_patrol_alert);

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "StartPatrolAlertActivity:Alarm");
                // The wake lock auto-expires after 1,000,000 ms (about 16.7 minutes) if no exit
                // path releases it.
                if (wakeLock!=null) wakeLock.acquire(1000000);
            }

            StartPatrolAlertBG = (LinearLayout) findViewById(R.id.StartPatrolAlertBG);
            StartPatrolAlertTitle = (TextView) findViewById(R.id.StartPatrolAlertTitle);
            StartPatrolAlertTimeTitle = (TextView) findViewById(R.id.StartPatrolAlertTimeTitle);
            StartPatrolAlertCounter = (TextView) findViewById(R.id.StartPatrolAlertCounter);
            StartPatrolAlertBtn = (Button) findViewById(R.id.StartPatrolAlertBtn);

            String[] cred = DbHelper.getLoginCredentials(this);
            if (cred[0]!=null){
                if (cred[0].equals("debuguser")){
                    doDebug = true;
                }
            }

            // The DB values are in seconds; multiplying by 1000L makes the product a long in
            // milliseconds. A stored value of 0 means no alert or start is set.
            long nextPatrolAlertMilis = DbHelper.getNextPatrolAlert(this)*1000L;
            long nextPatrolStartMilis = DbHelper.getNextPatrolStart(this)*1000L;
            int currentPatrolId;
            String tmp = DbHelper.getAppstatus(this, "currentPatrolId");
            try {
                // An empty status means no current patrol, and any unparsable value is also
                // treated as 0, so both allow the alarm.
                currentPatrolId = (tmp.equals(""))?0:Integer.parseInt(tmp);
            } catch (Exception e) {
                currentPatrolId = 0;
                if (doDebug) {
                    Toast.makeText(this, "Convert error currentPatrol: " + tmp, Toast.LENGTH_SHORT).show();
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    Log.e(TAG, "Convert ERROR: \n" + sw.toString() + "\n" + tmp + "\n");
                }
            }
            // The alarm is shown only when no patrol is running and both times are set; any other
            // state releases the wake lock and finishes without sound.
            if ((currentPatrolId<=0)&&(nextPatrolAlertMilis!=0)&&(nextPatrolStartMilis!=0)) {
                // A launch more than 300,000 ms (5 minutes) before the stored alert time is
                // treated as premature and closes silently.
                if (nextPatrolAlertMilis - System.currentTimeMillis()>300000) {
                    if (doDebug) {
                        Log.e(TAG, "Stopping activity due alert is too early " + ((nextPatrolAlertMilis - System.currentTimeMillis())/1000) + " sec remaining.");
                    }
                    try {
                        if (wakeLock.isHeld()) wakeLock.release();
                    } catch (Exception e) {}
                    finish();
                    return;
                }
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

                // The ringtone must be assigned before init(), which plays it; the vibrator is
                // fetched afterwards, so a tick posted before that assignment skips vibrating.
                init();

                vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
                // Stored in a field because updateUI recomputes the remaining time from it on
                // every tick.
                nextPatrolStart = DbHelper.getNextPatrolStart(this) * 1000L;
                updateUI();

                alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                StartPatrolAlarmIntent = new Intent(this, StartPatrolAlarmReceiver.class);
                Log.e(TAG, "nextPatrolStart: " + nextPatrolStart + " => " + CustomFormatter.millisToDate(nextPatrolStart) + " " + CustomFormatter.millisToTime(nextPatrolStart));
            } else {
                if (doDebug) {
                    Log.e(TAG, "Stopping activity due currentPatrolId: " + currentPatrolId + "nextPatrolAlertMilis" + nextPatrolAlertMilis + "nextPatrolStartMilis" + nextPatrolStartMilis + "\n");
                }
                try {
                    if (wakeLock.isHeld()) wakeLock.release();
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    LogToFile.write("StartPatrolAlertActivity - \n" + sw.toString() + "\n", "error");
                    if (doDebug) Log.e(TAG, sw+"\n");
                }
                finish();
            }
        } catch (NullPointerException e) {
            if (doDebug) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Log.e(TAG, "WakeLock StartPatrolAlertActivity NullPointerException: \n" + sw.toString());
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            LogToFile.write("AwakeTestActivity - \n" + sw.toString() + "\n", "error");
            if (doDebug) Log.e(TAG, "WakeLock AwakeTestActivity ERROR: \n" + sw.toString());
        }
    }

    private void updateUI() {
        // Positive means time left, negative means the start is overdue. For example, a start 90 s
        // ago gives -90000, which is flipped to 90000 and shown as the delay with the late-state
        // colors and labels.
        long diff = nextPatrolStart-System.currentTimeMillis();
        if (diff<0) {
            diff *= -1;
            StartPatrolAlertBG.setBackgroundColor(0xFFFF644B);
            StartPatrolAlertBtn.setBackgroundColor(0xFF515151);
            StartPatrolAlertTitle.setText("\nŐrjárat késésben");
            StartPatrolAlertTimeTitle.setText("Késés:");
        } else {
            StartPatrolAlertTitle.setText("\nŐrjárat kezdődik");
            StartPatrolAlertTimeTitle.setText("Hátralévő idő:");
        }
        StartPatrolAlertCounter.setText(CustomFormatter.millisToTimeLeft(diff));
        // The first call, made from onCreate, takes the count from 0 to 1, so the automatic snooze
        // fires on the call after sixty more increments. timeouted keeps the back key from
        // snoozing a second time.
        if (timeoutCounter>=60) {
            timeouted = true;
            btnclick(StartPatrolAlertBtn);
        }
        timeoutCounter++;
    }

    /**
     * Shared by the layout button, the back key and the timeout. It records the snooze in the
     * database, and if an alert is still pending it schedules the receiver 300,000 ms ahead;
     * otherwise it only cancels the scheduled broadcast.
     */
    public void btnclick(View v){
        ringtone.stop();

        DbHelper.sleepPatrolAlert(this);

        if (DbHelper.getNextPatrolAlert(this) * 1000L > 0) {
            Calendar alertcalendar = Calendar.getInstance();
            alertcalendar.setTimeInMillis(System.currentTimeMillis() + 300000);
            // Saved in seconds, matching the other stored times. For example, a current time of
            // 1,700,000,000,000 ms gives 1,700,000,300.
            DbHelper.updateAppstatus(this,"startPatrolAlertSleepUntil", ""+(int)((System.currentTimeMillis()+300000)/1000));
            DbHelper.updateAppstatus(this,"reloadSHP", "1");
            if (doDebug) Log.e(TAG, "startPatrolAlertSleepUntil: " + (int)((System.currentTimeMillis()+300000)/1000));

            Toast.makeText(this, "Az őrjárat emlékeztetőt szükség esetén 5 perc múlva megismételjük!", Toast.LENGTH_SHORT).show();

            // The pending broadcast is cancelled before the new one is created, so exactly one
            // wake-up remains, at the snooze time.
            PendingIntent StartPatrolpendingIntent =
                    PendingIntent.getBroadcast(this, START_PATROL_ALARM_REQ, StartPatrolAlarmIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
            alarmMgr.cancel(StartPatrolpendingIntent);

            PendingIntent StartPatrolalarmIntent = PendingIntent.getBroadcast(this, START_PATROL_ALARM_REQ, StartPatrolAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The exact, allow-while-idle RTC_WAKEUP alarm fires at the wall-clock time even in
            // device idle mode.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertcalendar.getTimeInMillis(), StartPatrolalarmIntent);

        } else {
            PendingIntent StartPatrolpendingIntent =
                    PendingIntent.getBroadcast(this, START_PATROL_ALARM_REQ, StartPatrolAlarmIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                        alarmMgr.cancel(StartPatrolpendingIntent);
        }
        // Set before exiting so a later back key press does not run btnclick again.
        userAction = true;
        this.preExit();
        try {
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {}
        StartPatrolAlertActivity.this.finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.e(TAG, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back snoozes at most once, and only if neither the button nor the timeout already
            // did; super then performs the normal back handling.
            if (!userAction && !timeouted) btnclick(StartPatrolAlertBtn);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * stop() comes before play() so a repeated call restarts the sound. Any previous timer is
     * cancelled so only one timer sends ticks.
     */
    private void init() {
        try {
            ringtone.stop();
        } catch (Exception e) {
        }
        try {
            ringtone.play();
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (hartBeat!= null) {
            hartBeat.cancel();
            hartBeat = null;
        }
        hartBeat = new Timer();
        // First tick after 0 ms delay, then one every 1000 ms, each sent as a Message carrying the
        // keys msgHndlr checks.
        hartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = msgHndlr.obtainMessage();
                Bundle b = new Bundle();
                b.putString("from", "hartBeat");
                b.putString("type", "tick");
                msg.setData(b);
                msgHndlr.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * Called from btnclick before finishing. The vibrator is cleared so a tick already queued in
     * the handler no longer vibrates.
     */
    private void preExit() {
        try {
            ringtone.stop();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e(TAG, sw.toString());
        }
        if (hartBeat!= null) {
            hartBeat.cancel();
            hartBeat = null;
        }
        vibrator = null;
    }
}
