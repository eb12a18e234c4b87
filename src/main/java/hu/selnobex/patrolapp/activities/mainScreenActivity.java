/*
 * Runs the main patrol screen: a once-per-second timer posts tick messages to a handler, and each
 * tick refreshes the connectivity badge and runs doSyncNeedCheck, which reads database flags and
 * patrol times and repaints the patrol area. Shared preferences hold the screen's working state,
 * chiefly appstatus.UIUpdateCounter, appstatus.currentPatrolId, appstatus.nextPatrolStart and
 * appstatus.customPatrolActive. Several click handlers read these values before they let a patrol,
 * custom patrol or logout begin. onCreate schedules six periodic background workers and a
 * notification channel; onResume starts both request queues and the timer, and onPause stops all
 * three. Server replies come back through onAsyncTaskComplete, which parses each XML reply and
 * acts on its root element name.
 */
package hu.selnobex.patrolapp.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.AsyncTaskCompleteListener;
import hu.selnobex.patrolapp.network.IncVideoRequestQueue;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.network.RequestQueue;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.work.ConfigCheckWorker;
import hu.selnobex.patrolapp.work.FileCleanerWorker;
import hu.selnobex.patrolapp.work.PatrolPlanWorker;
import hu.selnobex.patrolapp.work.RenewTokenWorker;
import hu.selnobex.patrolapp.work.UploadIncidentWorker;
import hu.selnobex.patrolapp.work.UploadPatrolLogWorker;
import hu.topcop.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements AsyncTaskCompleteListener; the logout Request is built with this activity, and
 * replies are handled in onAsyncTaskComplete.
 */
public class mainScreenActivity extends AppCompatActivity implements AsyncTaskCompleteListener {

    /**
     * Connectivity probe: checkConn refreshes its connected and hasActiveWifiConn fields, so every
     * caller here calls it before reading them.
     */
    private InternetConnDetect netDetect;
    private static final String TAG = "CUSTOM_mainScreenA";
    /**
     * Preference store used both for configuration values, such as OBJECT_DISPLAY_NAME,
     * installationId and token, and for the appstatus counters that carry this screen's state
     * between ticks and click handlers.
     */
    private SharedPref sHP;
    private WifiManager wifiManager;
    private ImageView onlineIcon;
    private TextView onlineText;
    private TextView objDispName;
    private Button startPatrol;
    private TextView startPatrolTimeTitle;
    private TextView startPatrolTime;
    /**
     * Shows the distance to or past the start time; doSyncNeedCheck flips negative values first,
     * so the formatter only ever receives a non-negative duration.
     */
    private TextView startPatrolTimeRemaining;
    private ImageView startPatrolBell;
    private Button customPatrol;
    /**
     * Strip shown only while appstatus.customPatrolActive is positive and no scheduled patrol is
     * running.
     */
    private LinearLayout customPatrolActiveInfo;
    /**
     * Heartbeat timer: a new one is built in each onResume and cancelled in onPause, because a
     * cancelled Timer cannot be scheduled again.
     */
    private Timer mSHartBeat;
    /**
     * Holds whichever dialog is showing, either the auto-close notice or the logout password
     * dialog; both dialogs' buttons dismiss through this field, so it is assigned from show()
     * before any click can reach them.
     */
    private AlertDialog ad;
    /**
     * Password field of the logout dialog, kept as a field so the button listener can read it and
     * then clear it.
     */
    private EditText logoutDialogUpa;
    /**
     * The main-screen logout button, separate from the button inside the password dialog; its
     * enabled state tracks a pending logout request.
     */
    private Button logoutBtn;
    private TextView patrolExpiredBtn;
    private TextView noPartolLeft;
    private static final int CONFIG_CHECK_ALARM_REQ = 192839;
    /**
     * Channel id registered in onCreate; notifications posted under this id appear in that
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "PatrolApp";


    /**
     * Receives tick messages on the thread whose looper it was bound to when the activity was
     * constructed, the main thread, so the timer's background thread never touches views itself.
     * Messages are routed by their from and event bundle strings; one missing either key, or any
     * pair other than tick from mSHartBeat, is ignored.
     */
    private final Handler eventHndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String msg_from = bundle.getString("from");
            String msg_event = bundle.getString("event");
            if ((msg_from != null) && (msg_event != null)) {
                switch (msg_event) {
                    case "tick":
                        switch (msg_from) {
                            case "mSHartBeat":
                                updateOnlineIcon();
                                doSyncNeedCheck();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Set once in onCreate when the stored username is debuguser; it gates the diagnostic toasts
     * and stack-trace logs throughout.
     */
    private boolean doDebug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mainscreen);
        Log.e(TAG, "MainScreen/onCreate1");
        sHP = new SharedPref(this);
        if (sHP.getValue("username").equals("debuguser")) {
            doDebug = true;
        }
        netDetect = new InternetConnDetect(this);
        onlineIcon = (ImageView) findViewById(R.id.header_online_icon);
        onlineText = (TextView) findViewById(R.id.header_online_text);
        // The GPS header and the expired and no-patrol labels start hidden, with a guard in case
        // the view is missing; doSyncNeedCheck sets the labels' visibility on later ticks.
        FrameLayout gpsHeaderCnt = (FrameLayout) findViewById(R.id.gpsHeaderCnt);
        if (gpsHeaderCnt != null) {
            gpsHeaderCnt.setVisibility(View.GONE);
        }
        customPatrolActiveInfo = (LinearLayout) findViewById(R.id.customPatrolActiveInfo);
        // Uses the application context so the system service does not keep a reference to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        objDispName = (TextView) findViewById(R.id.header_object_display_name);
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
        // Selection lets a TextView with marquee ellipsizing scroll, so a long object name can run
        // across the header.
        objDispName.setSelected(true);
        startPatrolTimeTitle = (TextView) findViewById(R.id.startPatrolTimeTitle);
        startPatrolTime = (TextView) findViewById(R.id.startPatrolTime);
        startPatrolTimeRemaining = (TextView) findViewById(R.id.startPatrolTimeRemaining);

        startPatrol = (Button) findViewById(R.id.startPatrol);
        patrolExpiredBtn = (TextView) findViewById(R.id.patrolExpiredBtn);
        if (patrolExpiredBtn != null) {
            patrolExpiredBtn.setVisibility(View.GONE);
        }
        noPartolLeft = (TextView) findViewById(R.id.noPartolLeft);
        if (noPartolLeft != null) {
            noPartolLeft.setVisibility(View.GONE);
        }
        startPatrolBell = (ImageView) findViewById(R.id.startPatrolBell);
        customPatrol = (Button) findViewById(R.id.customPatrol);
        logoutBtn = (Button) findViewById(R.id.logoutBtn);
        // One constraint object is shared by all six workers: none of them runs until the device
        // has a connected network.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Each worker uses the same recipe: a 15-minute period, the shortest WorkManager accepts
        // for periodic work, and linear backoff from 10000 ms, so retries wait 10 s, 20 s, 30 s
        // and so on.
        PeriodicWorkRequest cvPeriodicWorkRequest = new PeriodicWorkRequest.Builder(ConfigCheckWorker.class, 15, TimeUnit.MINUTES)
                .addTag("config_heck")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels any existing work under this unique name and enqueues the new request,
        // so each onCreate restarts the 15-minute period instead of stacking a second chain.
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("config_heck",
                ExistingPeriodicWorkPolicy.REPLACE, cvPeriodicWorkRequest);
        // The observer is tied to this activity's lifecycle and only logs; it watches the id of
        // the request just enqueued, which is the one REPLACE left in place.
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(cvPeriodicWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    public void onChanged(WorkInfo w) {
                        // w can be null when WorkManager has no WorkInfo for the id, so the null
                        // case falls to the no-attempts log.
                        if (w != null && w.getRunAttemptCount() > 0) {
                            Log.e(TAG, "ConfigCheckWorker Observe.onChanged retryAttempts: " + w.getRunAttemptCount());
                        } else {
                            Log.e(TAG, "ConfigCheckWorker Observe.onChanged no retry attempts yet.");
                        }
                    }
                });
        PeriodicWorkRequest fcPeriodicWorkRequest = new PeriodicWorkRequest.Builder(FileCleanerWorker.class, 15, TimeUnit.MINUTES)
                .addTag("file_cleaner")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("file_cleaner",
                ExistingPeriodicWorkPolicy.REPLACE, fcPeriodicWorkRequest);
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(fcPeriodicWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    public void onChanged(WorkInfo w) {
                        if (w != null && w.getRunAttemptCount() > 0) {
                            Log.e(TAG, "FileCleanerWorker Observe.onChanged retryAttempts: " + w.getRunAttemptCount());
                        } else {
                            Log.e(TAG, "FileCleanerWorker Observe.onChanged no retry attempts yet.");
                        }
                    }
                });
        PeriodicWorkRequest pcPeriodicWorkRequest = new PeriodicWorkRequest.Builder(PatrolPlanWorker.class, 15, TimeUnit.MINUTES)
                .addTag("patrol_plan")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("patrol_plan",
                ExistingPeriodicWorkPolicy.REPLACE, pcPeriodicWorkRequest);
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(pcPeriodicWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    public void onChanged(WorkInfo w) {
                        if (w != null && w.getRunAttemptCount() > 0) {
                            Log.e(TAG, "PatrolPlanWorker Observe.onChanged retryAttempts: " + w.getRunAttemptCount());
                        } else {
                            Log.e(TAG, "PatrolPlanWorker Observe.onChanged no retry attempts yet.");
                        }
                    }
                });
        PeriodicWorkRequest upPatrolLogPeriodicWorkRequest = new PeriodicWorkRequest.Builder(UploadPatrolLogWorker.class, 15, TimeUnit.MINUTES)
                .addTag("upload_patrol_log")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("upload_patrol_log",
                ExistingPeriodicWorkPolicy.REPLACE, upPatrolLogPeriodicWorkRequest);
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(upPatrolLogPeriodicWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    public void onChanged(WorkInfo w) {
                        if (w != null && w.getRunAttemptCount() > 0) {
                            Log.e(TAG, "UploadPatrolLogWorker Observe.onChanged retryAttempts: " + w.getRunAttemptCount());
                        } else {
                            Log.e(TAG, "UploadPatrolLogWorker Observe.onChanged no retry attempts yet.");
                        }
                    }
                });
        PeriodicWorkRequest upIncidentPeriodicWorkRequest = new PeriodicWorkRequest.Builder(UploadIncidentWorker.class, 15, TimeUnit.MINUTES)
                .addTag("upload_incident")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("upload_incident",
                ExistingPeriodicWorkPolicy.REPLACE, upIncidentPeriodicWorkRequest);
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(upIncidentPeriodicWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    public void onChanged(WorkInfo w) {
                        if (w != null && w.getRunAttemptCount() > 0) {
                            Log.e(TAG, "UploadIncidentWorker Observe.onChanged retryAttempts: " + w.getRunAttemptCount());
                        } else {
                            Log.e(TAG, "UploadIncidentWorker Observe.onChanged no retry attempts yet.");
                        }
                    }
                });
        // Token renewal follows the same schedule; its observer logs the whole WorkInfo instead of
        // the attempt count.
        PeriodicWorkRequest renewTokenPeriodicWorkRequest = new PeriodicWorkRequest.Builder(RenewTokenWorker.class, 15, TimeUnit.MINUTES)
                .addTag("renew_token")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("renew_token",
                ExistingPeriodicWorkPolicy.REPLACE, renewTokenPeriodicWorkRequest);
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(renewTokenPeriodicWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    public void onChanged(WorkInfo w) {
                        Log.e(TAG, "RenewTokenWorker Observe.onChanged \n    " + w.toString());
                    }
                });
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every onCreate; IMPORTANCE_HIGH lets its notifications make sound and appear as heads-up
        // alerts.
        CharSequence name = "Sample Guard Service";
        String description = "Notification channel";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Three states: a connection with an active Wi-Fi link, a connection without Wi-Fi (shown as
     * mobile data), and no connection. checkConn must run first, because hasActiveWifiConn is read
     * from the probe afterwards.
     */
    private void updateOnlineIcon() {
        boolean connection = netDetect.checkConn();
        if (connection) {
            if (netDetect.hasActiveWifiConn) {
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        } else {
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }
    }

    /**
     * Only switches Wi-Fi on; unlike toggleWifi it does not look at the current state.
     */
    public void turnWiFiOn(){
        wifiManager.setWifiEnabled(true);
    }

    /**
     * checkConn refreshes hasActiveWifiConn first, then Wi-Fi is switched on when no Wi-Fi link is
     * active and off when one is; the second checkConn refreshes the probe's fields again.
     */
    public void toggleWifi(View v){
        netDetect.checkConn();
        wifiManager.setWifiEnabled(! netDetect.hasActiveWifiConn);
        netDetect.checkConn();
    }

    /**
     * Called on every tick. It first handles two one-shot flags in the appstatus table, each set
     * back to 0 here so that one setting acts only once. It then repaints the patrol area when
     * appstatus.UIUpdateCounter is a multiple of 5, and finally advances the counter. Both flags
     * set the counter to 60, which forces a repaint in this same call.
     */
    private void doSyncNeedCheck(){
        // Compared as a string, so any value other than exactly 1 leaves the notice unshown.
        if(DbHelper.getAppstatus(this,"displayAutoclose").equals("1")){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainScreenActivity.this);
            final LayoutInflater li = getLayoutInflater();
            // A null parent is passed because the dialog provides the container when setView
            // attaches the view.
            final View logoutDialogView = li.inflate(R.layout.activity_mainscreen_patrol_autoclosed_dialog, null);
            alertDialog.setView(logoutDialogView);
            alertDialog.setTitle("Az őrjáratot az alkalmazás lezárta.");

            // Setting the counter to 60 makes the repaint further down run in this same call, so
            // the screen reflects the closed patrol at once.
            sHP.setIntValue("appstatus.UIUpdateCounter",60);
            sHP.setIntValue("appstatus.currentPatrolId",DbHelper.getCurrPatrolId(this));
            sHP.setIntValue("appstatus.nextPatrolStart",DbHelper.getNextPatrolStart(this));

            Button autoCloseDialoglogOKBtn = (Button) logoutDialogView.findViewById(R.id.autoCloseDialoglogOKBtn);
            autoCloseDialoglogOKBtn.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                }
            });
            ad = alertDialog.show();
            // Cleared after the dialog is shown, so the notice appears once per setting of the
            // flag, even though this method runs every second.
            DbHelper.updateAppstatus(this,"displayAutoclose","0");
        }
        // reloadSHP asks for the preferences to be rebuilt from the database; the header name is
        // then set again, because onCreate sets it only once.
        if(DbHelper.getAppstatus(this,"reloadSHP").equals("1")){
            DbHelper.LoadConfigurationFromDb(this);
            DbHelper.updateAppstatus(this,"reloadSHP","0");

            sHP.setIntValue("appstatus.UIUpdateCounter",60);
            sHP.setIntValue("appstatus.currentPatrolId",DbHelper.getCurrPatrolId(this));
            sHP.setIntValue("appstatus.nextPatrolStart",DbHelper.getNextPatrolStart(this));
            objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
            if(doDebug) {
                Toast.makeText(this, "ReloadConfig", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "reloadSHP");
            }

        }
        // Trace from onResume: the counter arrives at 60, so nextPatrolStart is first blanked to
        // -1. Because 60 % 5 == 0, it is then reloaded from the database and the screen repainted.
        // The counter resets to 0 if the queue is empty and is incremented to 1. Counters 1 to 4
        // skip the repaint and counter 5 repaints, so the area refreshes every five seconds.
        if(sHP.getIntValue("appstatus.UIUpdateCounter")>=60){
            sHP.setIntValue("appstatus.nextPatrolStart",-1);
        }

        // While requests are still queued, the counter climbs past 60. At 61 to 64 nextPatrolStart
        // stays at the -1 written above until 65 reloads it; the display itself only changes on
        // these multiples of 5.
        if(sHP.getIntValue("appstatus.UIUpdateCounter")%5==0) {
            sHP.setIntValue("appstatus.currentPatrolId",DbHelper.getCurrPatrolId(this));
            sHP.setIntValue("appstatus.nextPatrolStart",DbHelper.getNextPatrolStart(this));

            // nextPatrolStart is stored in seconds. Multiplying by 1000L does the arithmetic in
            // long, so 3,000,000 s becomes 3,000,000,000 ms without passing Integer.MAX_VALUE,
            // 2,147,483,647. A value of 0 or -1 leads to the no-patrol branch below.
            long startPatrolTimeMillis = sHP.getIntValue("appstatus.nextPatrolStart") * 1000L;
            // Negative once the start has passed: with the start at 1,000 s and the clock at
            // 1,060,000 ms, timeLeft is -60,000 ms, one minute overdue.
            long timeLeft = startPatrolTimeMillis - System.currentTimeMillis();
            // A running scheduled patrol takes precedence: the button becomes the continue action,
            // the remaining text shows the distance from the start made positive, and the
            // custom-patrol strip and both labels are hidden.
            if(sHP.getIntValue("appstatus.currentPatrolId") > 0) {
                startPatrolTimeTitle.setText("Folyamatban lévő őrjárat:");
                startPatrol.setBackgroundColor(0xff509739);
                startPatrol.setText("Folytatás");
                if(timeLeft < 0) {
                    timeLeft = timeLeft * -1L;
                }
                startPatrolBell.setVisibility(View.GONE);
                startPatrolTimeTitle.setVisibility(View.VISIBLE);
                startPatrolTime.setText(CustomFormatter.millisToTimeNoSec(startPatrolTimeMillis));
                startPatrolTime.setVisibility(View.VISIBLE);
                startPatrolTime.setTextColor(0xffffa12c);
                startPatrolTimeRemaining.setText("(" + CustomFormatter.millisToTimeLeftNoSec(timeLeft) + ")");
                startPatrolTimeRemaining.setVisibility(View.VISIBLE);
                startPatrolTimeRemaining.setTextColor(0xffffa12c);
                startPatrol.setVisibility(View.VISIBLE);
                customPatrol.setBackgroundColor(0xff999999);
                customPatrolActiveInfo.setVisibility(View.GONE);
                patrolExpiredBtn.setVisibility(View.GONE);
                noPartolLeft.setVisibility(View.GONE);
            } else {
                customPatrol.setBackgroundColor(0xff009b96);
                if(startPatrolTimeMillis > 0) {
                    startPatrolTimeTitle.setVisibility(View.VISIBLE);
                    startPatrolTime.setVisibility(View.VISIBLE);
                    startPatrolTimeRemaining.setVisibility(View.VISIBLE);
                    startPatrol.setVisibility(View.VISIBLE);
                    noPartolLeft.setVisibility(View.GONE);
                    patrolExpiredBtn.setVisibility(View.GONE);
                    // Overdue case: timeLeft is flipped so the text shows how long ago the start
                    // was; -60,000 ms is shown as one minute.
                    if(timeLeft < 0) {
                        startPatrolTime.setTextColor(0xffff0000);
                        startPatrolTimeRemaining.setTextColor(0xffff0000);
                        startPatrol.setBackgroundColor(0xff509739);
                        timeLeft = timeLeft * -1L;
                        startPatrolBell.setVisibility(View.VISIBLE);
                    } else {
                        startPatrolTime.setTextColor(0xffffffff);
                        startPatrolTimeRemaining.setTextColor(0xffffffff);
                        startPatrol.setBackgroundColor(0xff515151);
                        startPatrolBell.setVisibility(View.GONE);
                    }
                    startPatrolTimeTitle.setText("Következő őrjárat időpontja:");
                    startPatrolTime.setText(CustomFormatter.millisToTimeNoSec(startPatrolTimeMillis));
                    startPatrolTimeRemaining.setText("(" + CustomFormatter.millisToTimeLeftNoSec(timeLeft) + ")");
                    startPatrol.setText("Indulok");
                }else{
                    startPatrolTimeTitle.setVisibility(View.GONE);
                    startPatrolTime.setVisibility(View.GONE);
                    startPatrolTimeRemaining.setVisibility(View.GONE);
                    startPatrolBell.setVisibility(View.GONE);
                    startPatrol.setVisibility(View.GONE);
                    noPartolLeft.setVisibility(View.VISIBLE);
                    patrolExpiredBtn.setVisibility(View.GONE);
                    startPatrolTime.setText("");
                }

                // An active custom patrol overrides the button colours set above and shows its
                // info strip; it is checked only when no scheduled patrol is running.
                if(sHP.getIntValue("appstatus.customPatrolActive") > 0) {
                    startPatrol.setBackgroundColor(0xff515151);
                    customPatrol.setBackgroundColor(0xffffa127);
                    customPatrolActiveInfo.setVisibility(View.VISIBLE);
                }else{
                    customPatrolActiveInfo.setVisibility(View.GONE);
                }
            }

        }
        // The counter resets only while RequestQueue is empty, so during pending requests it stays
        // at 60 or above and the blanking step runs on every tick.
        if((sHP.getIntValue("appstatus.UIUpdateCounter")>=60)&&(RequestQueue.getReqCount()==0)){
            sHP.setIntValue("appstatus.UIUpdateCounter",0);
        }
        // Incremented on every call, including right after a reset, so the next call sees 1.
        sHP.setIntValue("appstatus.UIUpdateCounter",sHP.getIntValue("appstatus.UIUpdateCounter")+1);
    }

    /**
     * Checks in order: a custom patrol blocks the start, and so does a next start still in the
     * future. Otherwise a new patrol is opened in the database only when none is running, and the
     * patrol screen opens either way, so a running patrol is continued. Times come straight from
     * DbHelper here, not from the cached appstatus.nextPatrolStart.
     */
    public void startPatrolClickHandler(View v){
        // Re-read from the database, so the checks below do not depend on the value cached at the
        // last repaint.
        sHP.setIntValue("appstatus.currentPatrolId",DbHelper.getCurrPatrolId(this));
        if(sHP.getIntValue("appstatus.customPatrolActive") > 0) {
            Toast.makeText(this, "Nem indíthat őrjáratot, amíg be nem fejezte az egyedi őrjáratot!", Toast.LENGTH_LONG).show();
        } else {
            // Seconds are turned into milliseconds in long arithmetic. When getNextPatrolStart
            // returns 0 or less, nPStart is not positive and nPStartLeft is negative, so the time
            // check passes.
            long nPStart = 1000L * DbHelper.getNextPatrolStart(this);
            long nPStartLeft = nPStart - System.currentTimeMillis();
            if(nPStartLeft > 0) {
                Toast.makeText(this, "Nem indíthat őrjáratot korábban, mint a megadott időpont!", Toast.LENGTH_LONG).show();
            } else {
                if (sHP.getIntValue("appstatus.currentPatrolId") <= 0) {
                    DbHelper.startNextPatrol(this);
                    // The id is read again after startNextPatrol; if it is still not positive, no
                    // log entry or message follows, but the patrol screen still opens.
                    sHP.setIntValue("appstatus.currentPatrolId", DbHelper.getCurrPatrolId(this));
                    Log.e(TAG, "Click: " + DbHelper.getCurrPatrolId(this));
                    if (sHP.getIntValue("appstatus.currentPatrolId") > 0) {
                        // A positive returned id confirms that the patStart entry was saved; any
                        // other value shows the save-error toast.
                        int lrId = DbHelper.addPatrolLogEntry(this, "patStart", "", sHP.getIntValue("appstatus.currentPatrolId"), 0, 0.0, 0.0);
                        if (lrId > 0) {
                            Toast.makeText(this, "Az őrjárat megkezdését rögzítettük.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "Hiba a mentés során (StartPatrol).", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                Log.e(TAG, "Active patrol in DB: " + sHP.getIntValue("appstatus.currentPatrolId"));
                Intent intent = new Intent(this, patrolActivity.class);
                startActivity(intent);
            }
        }
    }
    public void breakPatrolClickHandler(View v){
    }
    public void patrolPlanClickHandler(View v){
        Intent intent = new Intent(this, patrolPlanActivity.class);
        startActivity(intent);
    }
    /**
     * Reads the cached appstatus.currentPatrolId and refuses while a scheduled patrol runs, the
     * reverse of the custom-patrol check in startPatrolClickHandler.
     */
    public void customPatrolClickHandler(View v){
        if(sHP.getIntValue("appstatus.currentPatrolId")>0){
            Toast.makeText(this, "Nem indíthat egyedi őrjáratot, amíg be nem fejezte az időzített őrjáratot.", Toast.LENGTH_LONG).show();
        }else{
            Intent intent = new Intent(this, customPatrolActivity.class);
            startActivity(intent);
        }
    }
    public void shiftChangeClickHandler(View v){
        Intent intent = new Intent(this, shiftChangeActivity.class);
        startActivity(intent);
    }
    public void SOSClickHandler(View v){
        Intent intent = new Intent(this, SOSActivity.class);
        startActivity(intent);
    }
    public void incidentListClickHandler(View v){
        Intent intent = new Intent(this, incidentListActivity.class);
        startActivity(intent);
    }
    /**
     * Logout needs a live connection because the password is sent in a logout request. It is
     * refused while either a scheduled or a custom patrol is active, going by the cached appstatus
     * values.
     */
    public void logoutClickHandler(View v){
        netDetect.checkConn();
        if(netDetect.connected) {
            if((sHP.getIntValue("appstatus.currentPatrolId") > 0) || (sHP.getIntValue("appstatus.customPatrolActive") > 0)) {
                Toast.makeText(this, "Nem léphet ki, amíg őrjárat van folyamatban!", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "Kérem fejezze be az őrjáratot, vagy szakítsa meg!", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainScreenActivity.this);
                final LayoutInflater li = getLayoutInflater();
                final View logoutDialogView = li.inflate(R.layout.activity_mainscreen_logout_dialog, null);
                alertDialog.setView(logoutDialogView);
                alertDialog.setTitle("Kérem adja meg jelszavát!");
                logoutDialogUpa = (EditText) logoutDialogView.findViewById(R.id.logoutDialogUpa);
                Button logoutDialoglogoutBtn = (Button) logoutDialogView.findViewById(R.id.logoutDialoglogoutBtn);
                logoutDialoglogoutBtn.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stays disabled until onAsyncTaskComplete gets the answer
                        // to the logout, or its failure.
                        logoutBtn.setEnabled(false);
                        Request newReq = new Request(mainScreenActivity.this,
                                mainScreenActivity.this,
                                URLConfig.logout,
                                "logout");
                        // The typed password goes in the p6ss parameter together with the
                        // installation id; the field is cleared right after queuing, so the text
                        // does not remain in the dialog.
                        newReq.addParam("installationId", sHP.getValue("installationId"));
                        newReq.addParam("p6ss", logoutDialogUpa.getText().toString());
                        newReq.addParam("notice", "Logged out by user.");
                        // Only queued here; the reply comes back through onAsyncTaskComplete with
                        // reqType logout.
                        RequestQueue.addRequest(newReq);
                        logoutDialogUpa.setText("");
                        ad.dismiss();
                    }
                });
                // Assigned from show() so the button's dismiss call reaches this dialog.
                ad = alertDialog.show();
            }
        } else {
            // Offline: offers to switch Wi-Fi on, and the negative button just closes the prompt;
            // either way the user must tap logout again once connected.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("A kilépéshez internetkapcsolat szükséges.\n\nBekapcsolja a wifit?")
                    .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            wifiManager.setWifiEnabled( true );
                        }
                    })
                    .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create();
            builder.show();
        }
    }
    public void newIncidentClickHandler(View v){
        Intent intent = new Intent(this, newIncidentActivity.class);
        Bundle b = new Bundle();
        b.putInt("incidentId", 0);
        intent.putExtras(b);
        startActivity(intent);
    }
    public void checkInClickHandler(View v){
        Intent intent = new Intent(this, checkInActivity.class);
        startActivity(intent);
    }

    //Request response handling starts here:
    public void onAsyncTaskComplete(Request req, String result) {
        RequestQueue.getInstance();
        // Handles every reply routed to this activity. An empty result or the exact text Unable to
        // retrieve web page. counts as a failed request; anything else is parsed as XML and
        // handled by root element name, with unknown roots ignored. Exceptions are caught below
        // and logged only when doDebug is on.
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // The empty string shows no toast; the failure text is shown as it is.
            if ((result.equals("Unable to retrieve web page."))||(result.equals(""))) {
                if(!result.equals("")){
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                }
                // A logout that got no answer can be tried again.
                if (req.reqType.equals("logout")) logoutBtn.setEnabled(true);
                // For an attachment upload, the id parameter must be non-empty and positive before
                // the attachment is marked as failed; the empty check comes first, so parseInt
                // never receives an empty string.
                if((req.reqType.equals("upload_incident_attachment"))&&(!req.getParam("id").equals(""))&&(Integer.parseInt(req.getParam("id"))>0)){
                    DbHelper.setIncidentAttachmentSyncFailed(this,Integer.parseInt(req.getParam("id")));
                }
            } else {
                try {
                    // The whole reply must be one XML document, whose root element names the kind
                    // of response.
                    Document document = builder.parse(new InputSource(new StringReader(result)));
                    Element rootElement = document.getDocumentElement();
                    String success = "false";
                    String msg = "";
                    String token = "";
                    switch (rootElement.getNodeName()) {
                        case "TOKEN_RENEW_RESPONSE":
                            // Each value is the first text child of its element; an element with
                            // no text keeps the default, so an empty MESSAGE leaves msg as an
                            // empty string.
                            if(rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0) != null) {
                                success = rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if(rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0) != null) {
                                msg = rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if((rootElement.getElementsByTagName("TOKEN").item(0) != null)&&(rootElement.getElementsByTagName("TOKEN").item(0).getChildNodes().item(0) != null)) {
                                token = rootElement.getElementsByTagName("TOKEN").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            // The token is written to the database and then to preferences only on
                            // a confirmed success.
                            if(success.equals("true")&&msg.equals("OK")&&(token.length()==32)){
                                // updateToken returning 0 is treated as a failed write; the
                                // preference is updated only after the database write succeeds.
                                long dbResult = DbHelper.updateToken(this,token);
                                if(dbResult==0){
                                    Toast.makeText(this,"Adatbázis hiba a bejelentkezés megújításánál!",Toast.LENGTH_LONG).show();
                                } else {
                                    sHP.setValue("token", token);
                                }
                            } else {
                                if ((!msg.equals(""))&&(!msg.equals("OK"))) {
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case "LOGOUT_RESPONSE":
                            // Any parsed logout reply re-enables the button, whether it accepts or
                            // rejects the logout.
                            logoutBtn.setEnabled(true);
                            // Each lookup is null-checked, so a reply without SUCCESS or MESSAGE
                            // keeps the defaults false and empty and counts as a rejection.
                            if ((rootElement.getElementsByTagName("SUCCESS")!=null)&&(rootElement.getElementsByTagName("SUCCESS").item(0)!=null)&&(rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0) != null)) {
                                success = rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if ((rootElement.getElementsByTagName("MESSAGE")!=null)&&(rootElement.getElementsByTagName("MESSAGE").item(0)!=null)&&(rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0) != null)) {
                                msg = rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if(success.equals("true")&&msg.equals("OK")){
                                // Clears the stored login data in the database and in preferences,
                                // then ends this activity. A rejection whose message is other than
                                // OK shows that message and leaves the login in place.
                                DbHelper.clearLoginData(this);
                                sHP.clearValues();
                                finish();
                            } else {
                                if ((!msg.equals(""))&&(!msg.equals("OK"))) {
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (SAXException e) {
                    // Diagnostics go to the log, with the stack trace and the raw reply, only in
                    // debug mode.
                    if(doDebug) {
                        Toast.makeText(this, "SAX Exception", Toast.LENGTH_SHORT).show();
                        Writer writer = new StringWriter();
                        PrintWriter logoutPW3 = new PrintWriter(writer);
                        e.printStackTrace(logoutPW3);
                        Log.e(TAG, "SAX Exception ERROR: \n" + writer.toString()+"\n"+result+"\n");
                    }
                    // A reply that is not XML confirms nothing: the login stays and a logout can
                    // be tried again.
                    if (req.reqType.equals("logout")) logoutBtn.setEnabled(true);
                } catch (IOException e) {
                    if(doDebug) {
                        Toast.makeText(this, "IO Exception", Toast.LENGTH_SHORT).show();
                        Writer writer = new StringWriter();
                        PrintWriter logoutPW4 = new PrintWriter(writer);
                        e.printStackTrace(logoutPW4);
                        Log.e(TAG, "IO Exception ERROR: \n" + writer.toString()+"\n"+result+"\n");
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            if(doDebug) {
                Toast.makeText(this, "Parser Exception", Toast.LENGTH_SHORT).show();
                Writer writer = new StringWriter();
                PrintWriter logoutPW2 = new PrintWriter(writer);
                e.printStackTrace(logoutPW2);
                Log.e(TAG, "Parser Exception ERROR: \n" + writer.toString()+"\n"+result+"\n");
            }
        } catch (Exception e) {
            // Catches any other exception raised while handling a reply, including runtime errors
            // from the branches above, so it does not leave the callback; nothing is shown unless
            // doDebug is on.
            if(doDebug) {
                Toast.makeText(this, "General Exception", Toast.LENGTH_SHORT).show();
                Writer writer = new StringWriter();
                PrintWriter logoutPW = new PrintWriter(writer);
                e.printStackTrace(logoutPW);
                Log.e(TAG, "General Exception ERROR: \n" + writer.toString()+"\n"+result+"\n");
            }
        }
    }
    //Request response handling ends here.

    @Override
    public void onPause() {
        // Stops both request queues and the heartbeat while the screen is in the background;
        // onResume starts all three again, so the two methods must stay paired.
        super.onPause();
        RequestQueue.stop();
        IncVideoRequestQueue.stop();
        // Cancelling stops further ticks; a tick already posted to the handler can still be
        // delivered.
        mSHartBeat.cancel();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The exemption from battery optimisation is asked for on API 23 and later, where
        // isIgnoringBatteryOptimizations exists; the settings request is made on every resume
        // until the app is exempt.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if ((pm != null) && (! pm.isIgnoringBatteryOptimizations(packageName))) {
                // The package: URI selects this app in the system prompt; a device without a
                // handler throws ActivityNotFoundException, which is only logged.
                Intent ibo = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(ibo);
                    if(doDebug) {
                        Log.e(TAG,"Battery saving ignore Intent started.");
                    }
                } catch (ActivityNotFoundException e) {
                    Writer writer = new StringWriter();
                    PrintWriter ibopw = new PrintWriter(writer);
                    e.printStackTrace(ibopw);
                    Log.e(TAG,writer.toString());
                }
            } else {
                if(doDebug){
                    Log.e(TAG,"Already ignoring battery saving for this app.");
                }
            }
        } else {
            if(doDebug){
                Log.e(TAG, "Build OK: " + android.os.Build.VERSION.SDK_INT);
            }
        }
        /* Update app status after returning to main screen. */
        sHP.setIntValue("appstatus.UIUpdateCounter", 60);
        RequestQueue.start();
        IncVideoRequestQueue.start();
        // A fresh Timer on each resume: the first tick fires at once (delay 0) and then every 1000
        // ms, and with the counter at 60 that first tick repaints immediately.
        mSHartBeat = new Timer();
        mSHartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only posts a message;
                // obtainMessage takes a pooled Message, and the handler does the view work on the
                // main thread.
                Message msg = eventHndlr.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("from", "mSHartBeat");
                bundle.putString("event", "tick");
                msg.setData(bundle);
                eventHndlr.sendMessage(msg);
            }
        }, 0L, 1000L);
    }
}
