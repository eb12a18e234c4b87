/*
 * Runs one awake test at a time. onCreate loads the next pending test from DbHelper and starts a
 * one-second Timer. Each tick goes through msgHndlr to the main thread, where updateUI either
 * redraws the counter and vibrates or, once the timeout is reached, calls answer. A button press
 * also calls answer, and the answered flag lets only the first call store a result. answer then
 * re-arms the single alarm slot (AWT_ALARM_REQ) for the following test.
 */
package hu.selnobex.patrolapp.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.AwakeTestDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.AwakeTestAlarmReceiver;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.topcop.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Awake test opened by AwakeTestAlarmReceiver, shown over the lock screen. It rings until the
 * guard presses the button; the reaction time is counted in seconds from the test's planned time.
 * With AWT_TIMEOUT set, an unanswered test ends after that many seconds and is stored with that
 * reaction time. Either way the alarm moves on to the next pending test.
 */
public class AwakeTestActivity extends AppCompatActivity {

    private static final String TAG = "AwakeTestActivity";
    /**
     * The cancel and the new alarm in answer both use this request code with the same receiver
     * intent, so they address one alarm.
     */
    private static final int AWT_ALARM_REQ = 192837;

    private AwakeTestDAO awakeTest;
    /**
     * Seconds. 0 means no timeout; it is also used when the stored value is not a number.
     */
    private int timeout = 0;
    /**
     * A tick and a button press can both reach answer. This flag makes the first one win and turns
     * later ticks into no-ops.
     */
    private boolean answered = false;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private TextView AwakeTestCounter;
    private Timer hartBeat;

    /**
     * Created with the activity on the main thread, so the Timer thread's ticks run updateUI where
     * views may be touched.
     */
    private final Handler msgHndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if ("tick".equals(msg.getData().getString("type"))) {
                updateUI();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the alarm-started screen light up and show over the lock screen; the window flag
        // keeps it on while it rings.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_awaketest);
        AwakeTestCounter = findViewById(R.id.AwakeTestCounter);

        awakeTest = DbHelper.getNextAWT(this);
        // No pending test. Finishing inside onCreate skips onResume and onPause, and nothing is
        // started yet, so there is nothing to stop.
        if (awakeTest.vir_id <= 0) {
            finish();
            return;
        }
        try {
            timeout = Integer.parseInt(new SharedPref(this).getValue("AWT_TIMEOUT"));
        } catch (NumberFormatException e) {
            timeout = 0;
        }
        // A ringtone failure is only logged. The test still runs with the counter and vibration,
        // and ringtone may stay null.
        try {
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            ringtone.play();
        } catch (Exception e) {
            Log.e(TAG, "ringtone: " + e);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        hartBeat = new Timer();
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
        updateUI();
    }

    /**
     * awakeTest.time is in epoch seconds. Example: planned 1000, now 1042.7 s gives 1042 − 1000 =
     * 42. Before the planned time the result is clamped to 0.
     */
    private int reactionTime() {
        return (int) Math.max(0, System.currentTimeMillis() / 1000 - awakeTest.time);
    }

    private void updateUI() {
        if (answered) return;
        // Example with timeout 60: at 60 s or later the test is stored with exactly 60, even if a
        // tick arrives late.
        if (timeout > 0 && reactionTime() >= timeout) {
            answer(timeout);
            return;
        }
        // Multiplied as long so the millisecond value cannot overflow an int; the counter counts
        // up from the planned time.
        AwakeTestCounter.setText(CustomFormatter.millisToTimeLeft(reactionTime() * 1000L));
        // A 500 ms pulse on each one-second tick gives an on-off vibration.
        if (vibrator != null) vibrator.vibrate(500);
    }

    public void AwakeTestBtnClickHandler(View v) {
        answer(reactionTime());
    }

    /**
     * Stores the result, stops the sound and the ticks, and sets the alarm of the next pending
     * test, or cancels it when none is left.
     */
    private void answer(int reaction) {
        if (answered) return;
        answered = true;
        // The result is stored before sound, timer and alarm are handled.
        DbHelper.setAWTReady(this, awakeTest.vir_id, reaction);
        try {
            // The catch also covers a null ringtone left by a failed creation.
            ringtone.stop();
        } catch (Exception ignored) {
        }
        // Ticks already queued still arrive, but updateUI returns on answered.
        hartBeat.cancel();
        vibrator = null;

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent AWTIntent = new Intent(this, AwakeTestAlarmReceiver.class);
        alarmMgr.cancel(PendingIntent.getBroadcast(this, AWT_ALARM_REQ, AWTIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        AwakeTestDAO next = DbHelper.getNextAWT(this);
        // Only a test planned in the future gets an alarm. A pending test already past its time
        // gets none, so the cancel above stands.
        if (next.vir_id > 0 && next.time > (System.currentTimeMillis() / 1000)) {
            PendingIntent AWTalarmIntent = PendingIntent.getBroadcast(this, AWT_ALARM_REQ, AWTIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Seconds converted to milliseconds. RTC_WAKEUP together with allow-while-idle lets
            // the alarm fire even when the device is asleep or idle.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.time * 1000L, AWTalarmIntent);
        }
        finish();
    }
}
