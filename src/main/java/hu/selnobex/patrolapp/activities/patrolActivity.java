/*
 * Runs the screen for a patrol in progress: the next checkpoint's name, its due time and the time
 * left or overdue, the device's distance to that checkpoint, network state and a flashlight
 * button. reloadData reads the next checkpoint for the patrol id stored in SharedPref. When no
 * checkpoint remains, it logs the patrol's end, clears the ids and closes the screen. While the
 * screen is resumed, a one-second Timer posts "tick" messages to msgHndlr, which runs updateUI.
 * GPSHelper messages reach the same handler, recolour the GPS indicator and recompute distance.
 * onPause cancels the Timer and stops GPS, so onResume must build a new Timer and restart GPS.
 */
package hu.selnobex.patrolapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.PatrolDetailsListItemDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.gps.GPSHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.FlashLightHelper;
import hu.selnobex.patrolapp.tools.PermissionHelper;
import hu.topcop.R;

import java.util.Timer;
import java.util.TimerTask;

public class patrolActivity extends AppCompatActivity {

    private WifiManager wifiManager;
    private InternetConnDetect netDetect;
    private ImageView onlineIcon;
    private TextView onlineText;
    private SharedPref sHP;

    /**
     * Fires every 1000 ms while resumed; it is created anew in each onResume and cancelled in
     * onPause, because a cancelled Timer cannot be scheduled again.
     */
    private Timer hartBeat;

    /**
     * Next checkpoint of the current patrol as returned by DbHelper; a checkPointId of 0 means no
     * checkpoint remains.
     */
    private PatrolDetailsListItemDAO CPDet;
    /**
     * Target position built from CPDet's gpsLat and gpsLng; distance is always measured from the
     * last GPS fix to this point.
     */
    private Location CPLoc;

    private TextView gpsDistHeader;
    private ImageView gpsBorder;
    private TextView patrolCPName;
    private TextView patrolCPTime;
    private TextView patrolCPTimeRemaining;
    private ImageView lights_button;
    private PermissionHelper mPermissionHelper;

    /**
     * Last computed distance in metres to CPLoc; it starts at 0 and keeps its old value whenever
     * msgHndlr cannot compute a new one.
     */
    private float distance = 0f;
    /**
     * Counts updateUI calls; onResume sets it to -1 so the first tick after resume makes it 0 and
     * runs the auto-close check, then every 60th tick (about once a minute at the 1000 ms period)
     * runs it again.
     */
    private int syncCheckCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patrol);

        sHP = new SharedPref(this);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        netDetect = new InternetConnDetect(this);
        onlineIcon = (ImageView) findViewById(R.id.header_online_icon);
        onlineText = (TextView) findViewById(R.id.header_online_text);
        TextView objDispName = (TextView) findViewById(R.id.header_object_display_name);
        // Header views may be absent from the layout, so each is written only when findViewById
        // found it.
        if (objDispName!=null)  objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        gpsDistHeader = (TextView) findViewById(R.id.gpsDistHeader);
        gpsBorder = (ImageView) findViewById(R.id.gpsBorder);
        patrolCPName = (TextView) findViewById(R.id.patrolCPName);
        patrolCPTime = (TextView) findViewById(R.id.patrolCPTime);
        patrolCPTimeRemaining = (TextView) findViewById(R.id.patrolCPTimeRemaining);
        lights_button = (ImageView) findViewById(R.id.lights_button);

        mPermissionHelper = new PermissionHelper();
        // The flashlight button is shown only once every permission is granted; updateFlashUI runs
        // here and again from onRequestPermissionsResult after the user answers.
        mPermissionHelper.checkPermissions(this);

        updateFlashUI();
        reloadData();
    }

    private void reloadData() {

        // GPS is stopped first so any restart below is aimed at the freshly loaded checkpoint; in
        // the patrol-ended branch it stays stopped.
        GPSHelper.stopGPS(this);

        CPDet = DbHelper.getPatrolNextCPDetails(this, sHP.getIntValue("appstatus.currentPatrolId"));
        // Zero checkpoint id: the patrol has no checkpoint left (or no patrol is active), so the
        // screen closes on every path of this branch.
        if (CPDet.checkPointId == 0) {
            if (sHP.getIntValue("appstatus.currentPatrolId") > 0) {
                // The end is logged before the patrol is marked finished; the stored patrol ids
                // are reset to -1 only when the log insert returns a positive value.
                int ret = DbHelper.addPatrolLogEntry(this, "patEnd", "NextCheckpointId is 0", sHP.getIntValue("appstatus.currentPatrolId"), CPDet.checkPointId, GPSHelper.lastLocation.getLatitude(), GPSHelper.lastLocation.getLongitude());
                if (ret > 0) {
                    DbHelper.setPatrolFinished(this, sHP.getIntValue("appstatus.currentPatrolId"));
                    Toast.makeText(this, "Az őrjárat véget ért.", Toast.LENGTH_SHORT).show();
                    sHP.setIntValue("appStatus.nextPatrolStart", -1);
                    sHP.setIntValue("appstatus.currentPatrolId", -1);
                } else {
                    // If the end entry cannot be saved, the patrol stays open and GPS is restarted
                    // toward CPDet, but finish() below still closes the screen.
                    Toast.makeText(this, "Hiba az őrjárati napló mentésénél: őrjárat véget ért.", Toast.LENGTH_SHORT).show();
                    CPLoc = new Location("");
                    CPLoc.setLatitude(CPDet.gpsLat);
                    CPLoc.setLongitude(CPDet.gpsLng);
                    GPSHelper.initGPS(msgHndlr);
                    GPSHelper.startGPS(this);
                    patrolCPName.setText(CPDet.checkPointName);
                }
            }
            sHP.setIntValue("appstatus.UIUpdateCounter", 0);
            finish();
        } else {
            CPLoc = new Location("");
            CPLoc.setLatitude(CPDet.gpsLat);
            CPLoc.setLongitude(CPDet.gpsLng);
            GPSHelper.initGPS(msgHndlr);
            GPSHelper.startGPS(this);
            patrolCPName.setText(CPDet.checkPointName);
        }

        // finish() only schedules closing, so updateUI still runs once here on every path.
        updateUI();
    }

    private void updateUI() {
        netDetect.checkConn();
        if (netDetect.connected) {
            if (netDetect.hasActiveWifiConn) {
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        } else {
            // no conn
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

        // CPDet.time holds seconds and is scaled to milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        long CPTime = CPDet.time*1000L;
        long timeLeft = CPTime - System.currentTimeMillis();
        // Overdue case: with the checkpoint due 10:00 and the clock at 10:05, timeLeft is -300000,
        // so both labels turn red and the sign is flipped to show 5 minutes.
        if (timeLeft < 0) {
            patrolCPTime.setTextColor(Color.RED);
            patrolCPTimeRemaining.setTextColor(Color.RED);
            timeLeft = timeLeft*-1;
        } else {
            patrolCPTime.setTextColor(Color.WHITE);
            patrolCPTimeRemaining.setTextColor(Color.WHITE);
        }

        // Pre-increment: from -1 the first call gives 0, and 0 % 60 == 0, so the check runs at
        // once.
        if (++syncCheckCounter % 60 == 0) {
            // Polls the displayAutoclose status from the database about once a minute and closes
            // the screen when it reads "1".
            if (DbHelper.getAppstatus(this,"displayAutoclose").equals("1")) finish();
        }
        patrolCPTime.setText(CustomFormatter.millisToTimeNoSec(CPTime));
        patrolCPTimeRemaining.setText("(" + CustomFormatter.millisToTimeLeftNoSec(timeLeft) + ")");
        // With GPS_TOLERANCE_M set to "25", a distance of 12 m turns the indicator green and 40 m
        // turns it yellow; with no fix or a fix whose latitude is not positive, and distance still
        // 0, neither branch runs and the colours set by msgHndlr stay. parseInt throws
        // NumberFormatException when the stored value is not an integer.
        if ((GPSHelper.lastLocation != null)&&(GPSHelper.lastLocation.getLatitude()>0) && ((distance>=0)&&(distance<Integer.parseInt(sHP.getValue("GPS_TOLERANCE_M"))))) {
            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_green);
            if (gpsDistHeader!=null)gpsDistHeader.setTextColor(0xFF4F9739);
        } else if (distance>0) {
            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
            if (gpsDistHeader!=null)gpsDistHeader.setTextColor(0xFFEED218);
        }
    }

    private void updateFlashUI() {
        // The if has no braces, so it guards the whole switch: without full permissions the button
        // is left as laid out.
        if ((mPermissionHelper!=null) && mPermissionHelper.getAllGranted())
        switch (FlashLightHelper.init(this)) {
            case 0: {
                lights_button.setVisibility(View.VISIBLE);
                lights_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Background colour follows toggle's result code; code 2 leaves the colour
                        // unchanged and only shows an error toast.
                        switch (FlashLightHelper.toggle()) {
                            case 0:
                                lights_button.setBackgroundColor(0xFF129793);
                                break;

                            case 1:
                                lights_button.setBackgroundColor(0xFF46B81E);
                                break;

                            case 2:
                                Toast.makeText(patrolActivity.this, "Hiba történt.", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
                break;
            }

            // No break: after the permission toast, control falls into the cases below and the
            // button is hidden too.
            case 1: {
                Toast.makeText(this, R.string.FlashPermisssionToastText, Toast.LENGTH_LONG).show();
            }
            case 2:
            case 3:
            case 4: {
                lights_button.setVisibility(View.GONE);
                break;
            }
        }
    }

    public void toggleWifi(View view) {
        netDetect.checkConn();
        // The choice depends on an active Wi-Fi connection, not on whether Wi-Fi is enabled: Wi-Fi
        // that is on but unconnected is switched on again.
        if (netDetect.hasActiveWifiConn) wifiManager.setWifiEnabled(false);
        else wifiManager.setWifiEnabled(true);
        // The header icon is not redrawn here; it changes on the next heartbeat tick through
        // updateUI.
        netDetect.checkConn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code and results are ignored; updateFlashUI re-reads the grant state itself.
        updateFlashUI();
    }

    public void patrolVisitClickHandler(View view) {
        Intent myIntent = new Intent(this, patrolVisitActivity.class);
        startActivity(myIntent);
    }

    public void skipCheckpointClickHandler(View view) {
        Intent myIntent = new Intent(this, skipCheckpointActivity.class);
        startActivity(myIntent);
    }

    public void newIncidentClickHandler(View view) {
        Intent myIntent = new Intent(this, newIncidentActivity.class);
        startActivity(myIntent);
    }

    public void breakPatrolClickHandler(View view) {
        Intent myIntent = new Intent(this, breakPatrolActivity.class);
        final int childActRetCode = 0;
        // Installs an empty VmPolicy for the whole process, replacing any StrictMode VM checks set
        // earlier, before the child activity starts.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        startActivityForResult(myIntent, childActRetCode);

        if (childActRetCode == RESULT_OK) finish();
    }

    public void BackClickHandler(View view) {
        // Writes 60 to appstatus.UIUpdateCounter, where reloadData writes 0 when the patrol is
        // over.
        sHP.setIntValue("appstatus.UIUpdateCounter",60);
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void SOSClickHandler(View view) {
        Intent myIntent = new Intent(this, SOSActivity.class);
        startActivity(myIntent);
    }

    public void onPause() {
        super.onPause();
        // hartBeat is non-null here because onResume, which creates it, always runs before
        // onPause.
        hartBeat.cancel();
        GPSHelper.stopGPS(this);
        // The flashlight is released on pause, and the button gets the same colour that toggle
        // code 0 sets, so it matches on return.
        FlashLightHelper.destroy();
        lights_button.setBackgroundColor(0xFF129793);
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadData();
        // GPS is initialised again even though reloadData's checkpoint branch has just done the
        // same.
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

        hartBeat = new Timer();
        // The Timer thread must not touch views, so it only posts a message; msgHndlr handles it
        // on its own thread.
        hartBeat.schedule( new TimerTask() {
            @Override
            public void run() {
                Message msg = msgHndlr.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("from", "hartBeat");
                bundle.putString("type", "tick");
                msg.setData(bundle);
                msgHndlr.sendMessage(msg);
            }
        }, 0, 1000);

        // Reset after reloadData, whose updateUI call has already incremented the counter, so the
        // first timer tick still lands on 0.
        syncCheckCounter = -1;
    }

    /**
     * Created without a Looper argument, the Handler binds to the thread that constructs the
     * activity, so handleMessage can update views directly.
     */
    private final android.os.Handler msgHndlr = new android.os.Handler() {
        public void handleMessage(android.os.Message msg){
            Bundle bundle  = msg.getData();
            String from = bundle.getString("from");
            String type = bundle.getString("type");

            // Messages missing either key are dropped before any switch, which also keeps the
            // string switches from receiving null.
            if ((from == null) || (type == null)) return;

            switch (from) {
                case "hartBeat": {
                    switch (type) {
                        case "tick": {
                            updateUI();
                            break;
                        }
                    }
                    break;
                }
                case "GPSHelper":
                case "GPSListener": {
                    switch (type) {
                        // These types change no view but still fall through to the distance
                        // recomputation below.
                        case "build_alert": {
                            break;
                        }

                        case "loc_stat_upd": {
                            break;
                        }

                        // Provider disabled, stopped GPS, no provider and gps_off all show a red
                        // border and "OFF".
                        case "prov_disabled": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("OFF");
                            }
                            break;
                        }

                        case "startGPS": {
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFF515151);
                                gpsDistHeader.setText("Keres...");
                            }
                            if (gpsBorder != null)
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                            break;
                        }

                        case "stop_gps": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("OFF");
                            }
                            break;
                        }

                        case "no_gps_provider": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("OFF");
                            }
                            break;
                        }

                        // Status changes and startGPS show the grey searching state; ready,
                        // last_loc and prov_enabled use yellow with the same "Keres..." text.
                        case "status_changed_to_2": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFF515151);
                                gpsDistHeader.setText("Keres...");
                            }
                            break;
                        }

                        case "status_changed_to_1": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFF515151);
                                gpsDistHeader.setText("Keres...");
                            }
                            break;
                        }

                        case "ready": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFEED218);
                                gpsDistHeader.setText("Keres...");
                            }
                            break;
                        }

                        case "last_loc": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFEED218);
                                gpsDistHeader.setText("Keres...");
                            }
                            break;
                        }

                        case "prov_enabled": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFEED218);
                                gpsDistHeader.setText("Keres...");
                            }
                            break;
                        }
                        // A null last location is shown red but keeps the searching text rather
                        // than "OFF".
                        case "last_loc_null": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("Keres...");
                            }
                            break;
                        }
                        case "gps_off": {
                            if (gpsBorder!=null) gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                            if (gpsDistHeader!=null) {
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("OFF");
                            }
                            break;
                        }
                    }

                    // Runs after every GPSHelper or GPSListener message; coordinates of zero or
                    // below on either point are treated as unset, leaving distance and the header
                    // text unchanged.
                    if ((CPLoc.getLatitude() > 0) && (CPLoc.getLongitude() > 0) && (GPSHelper.lastLocation.getLatitude() > 0) && (GPSHelper.lastLocation.getLongitude() > 0)) {
                        distance = CPLoc.distanceTo(GPSHelper.lastLocation);
                        // The cast truncates, so 37.6 m is shown as "37 m".
                        if (gpsDistHeader!=null) gpsDistHeader.setText((int) distance + " m");
                    }
                    break;
                }
            }
        }
    };
}
