/*
 * Lets the user break off the current patrol by recording a spoken reason, optionally adding typed
 * or template text, and saving it as a log entry that also ends the patrol. onCreate binds the
 * views and starts GPS with msgHndlr as the receiver. onResume starts a one-second Timer, and both
 * its ticks and the GPS helper's messages arrive on msgHndlr, which recolors the GPS panel or
 * calls updateUI. The audio button moves between starting, stopping and a confirmed re-record, and
 * it shares the audioRecorded and isAudioRecording flags with updateUI and the save handler.
 * onPause cancels the timer and stops GPS, with extra cleanup when the activity is finishing.
 */
package hu.selnobex.patrolapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.audio.CustomAudioRec;
import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.gps.GPSHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.PermissionHelper;
import hu.topcop.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class breakPatrolActivity extends AppCompatActivity {

    /**
     * audioRecorded becomes true only once a recording has been stopped, and it is the only
     * condition the save handler checks. isAudioRecording is true while the recorder runs, so the
     * next audio click stops the recording instead of starting one.
     */
    private boolean audioRecorded = false, isAudioRecording = false;

    /**
     * Static, so the path outlives this activity instance and is shared by every instance. It
     * holds "" until a recording starts, the file path while a recording exists, and null after a
     * successful save, which keeps onPause from deleting a saved file.
     */
    private static String breakPatrolAudioFilePath = "";

    private TextView   breakPatrolTime, breakPatrolDate, breakPatrolMsgTitle, breakPatrolGPSStatus, objDispName, onlineText, gpsDistHeader;
    private ImageView  breakPatrolAudioBtn, breakPatrolTextBtn, breakPatrolTplBtn, gpsBorder, onlineIcon;
    private EditText   breakPatrolDesc;
    private FrameLayout breakPatrolMsgCnt;
    private Button     breakPatrolSaveBtn;
    private AlertDialog ad;
    private LinearLayout breakPatrolGPSCnt;

    private PermissionHelper mPermissionHelper;

    private SharedPref sHP;
    private Timer hartBeat;
    private InternetConnDetect netDetect;
    private WifiManager wifiManager;
    /**
     * Counts heartbeat ticks between checks of the auto-close status in updateUI.
     */
    private int syncCheckCounter = 0;

    /**
     * Created with the no-argument Handler constructor while the activity is constructed on the
     * main thread, so it delivers messages on that thread. This lets Timer ticks from a background
     * thread and GPS helper messages update views. Each message carries "from" and "type" strings
     * in its data bundle, and a message missing either one is ignored.
     */
    private final Handler msgHndlr = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            String msg_from = bundle.getString("from");
            String msg_type = bundle.getString("type");
            int gpsStatus;

            if(msg_from != null && msg_type != null) {
                switch (msg_from) {
                    case "GPSHelper":
                    case "GPSListener":
                        // Maps each GPS message type to a numeric code so that related types can
                        // share one branch below; any unknown type becomes -1.
                        switch (msg_type) {
                            case "startGPS":            gpsStatus = 0;  break;
                            case "status_changed_to_1": gpsStatus = 1;  break;
                            case "status_changed_to_2": gpsStatus = 2;  break;
                            case "gps_off":             gpsStatus = 3;  break;
                            case "stop_gps":            gpsStatus = 4;  break;
                            case "no_gps_provider":     gpsStatus = 5;  break;
                            case "prov_disabled":       gpsStatus = 6;  break;
                            case "last_loc_null":       gpsStatus = 7;  break;
                            case "ready":               gpsStatus = 8;  break;
                            case "last_loc":            gpsStatus = 9;  break;
                            case "prov_enabled":        gpsStatus = 10;  break;
                            case "loc_stat_upd":        gpsStatus = 11; break;
                            case "build_alert":         gpsStatus = 12; break;
                            default:                    gpsStatus = -1; break;
                        }
                        // Every code from 0 to 12 has a branch, so the default runs only for -1
                        // and shows the raw type string; for example, a type "foo" displays
                        // "GPS:foo".
                        switch (gpsStatus) {
                            case 0: // startGPS
                                breakPatrolGPSStatus.setText("GPS:OFF");
                                breakPatrolGPSCnt.setBackgroundColor(0xFF515151);
                                gpsDistHeader.setTextColor(0xFF515151);
                                gpsDistHeader.setText("Keres...");
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                                break;

                            // Each of these codes means GPS is unavailable, and each sets the
                            // panel, the distance header and the border to the red scheme.
                            case 3: // gps_off
                            case 4: // stop_gps
                            case 5: // no_gps_provider
                            case 6: // prov_disabled
                                breakPatrolGPSStatus.setText("GPS:OFF");
                                breakPatrolGPSCnt.setBackgroundColor(0xFFFF644B);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("OFF");
                                break;

                            case 1: // status_changed_to_1
                            case 2: // status_changed_to_2
                                breakPatrolGPSStatus.setText("GPS:Keresés...");
                                breakPatrolGPSCnt.setBackgroundColor(0xFF515151);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                                gpsDistHeader.setTextColor(0xFF515151);
                                gpsDistHeader.setText("Keres...");
                                break;

                            case 7: // last_loc_null
                                breakPatrolGPSStatus.setText("GPS:NULL");
                                breakPatrolGPSCnt.setBackgroundColor(0xFFFF644B);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("Keres...");
                                break;

                            // A ready, known or re-enabled provider shows the yellow scheme, while
                            // the distance header keeps its searching text.
                            case 8: // ready
                            case 9: // last_loc
                            case 10: // prov_enabled
                                breakPatrolGPSStatus.setText("GPS:ON");
                                breakPatrolGPSCnt.setBackgroundColor(0xFFEED218);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
                                gpsDistHeader.setTextColor(0xFFEED218);
                                gpsDistHeader.setText("Keres...");
                                break;

                            // Only the status text changes here; the colors and the border keep
                            // whatever the previous message set.
                            case 11: // loc_stat_upd
                                breakPatrolGPSStatus.setText("GPS:OK");
                                break;

                            // Listed so that this type does not fall into the default branch and
                            // overwrite the status text.
                            case 12: // build_alert
                                break;

                            default:
                                breakPatrolGPSStatus.setText("GPS:" + msg_type);
                        }
                    break;

                    // Ticks from the Timer started in onResume drive the periodic refresh; other
                    // heartbeat types are ignored.
                    case "hartBeat":
                        switch (msg_type) {
                            case "tick":
                                updateUI();
                                break;
                        }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_breakpatrol);

        // sHP, netDetect and the views are set here once and reused by updateUI, onResume and the
        // click handlers, so they exist before the first timer tick in onResume.
        sHP = new SharedPref(this);

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        onlineIcon = (ImageView)findViewById(R.id.header_online_icon);
        onlineText = findViewById(R.id.header_online_text);

        gpsBorder = findViewById(R.id.gpsBorder);
        gpsDistHeader = findViewById(R.id.gpsDistHeader);

        objDispName = (TextView)findViewById(R.id.header_object_display_name);

        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
        objDispName.setSelected(true);

        netDetect = new InternetConnDetect(this);

        // Shows one of three indicator states: Wi-Fi connected, a connection without Wi-Fi, or no
        // connection. The same block is repeated in updateUI and onResume.
        if(netDetect.checkConn()) {
            if(netDetect.hasActiveWifiConn) {
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        }
        else
        {
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

        breakPatrolDate = (TextView)findViewById(R.id.breakPatrolDate);
        breakPatrolDate.setText(CustomFormatter.millisToDate(System.currentTimeMillis()));

        breakPatrolTime = (TextView)findViewById(R.id.breakPatrolTime);
        breakPatrolTime.setText(CustomFormatter.millisToTimeNoSec(System.currentTimeMillis()));

        breakPatrolAudioBtn = (ImageView)findViewById(R.id.breakPatrolAudioBtn);
        breakPatrolTextBtn = (ImageView)findViewById(R.id.breakPatrolTextBtn);

        breakPatrolGPSCnt = findViewById(R.id.breakPatrolGPSCnt);
        breakPatrolGPSStatus = findViewById(R.id.breakPatrolGPSStatus);
        TextView breakPatrolGPSDistance = findViewById(R.id.breakPatrolGPSDistance);
        // Clears both GPS texts before any GPS message arrives; the null checks skip a view that
        // the layout does not provide.
        if (breakPatrolGPSStatus != null) {
            breakPatrolGPSStatus.setText("");
        }
        if (breakPatrolGPSDistance != null) {
            breakPatrolGPSDistance.setText("");
        }

        breakPatrolMsgCnt = (FrameLayout)findViewById(R.id.breakPatrolMsgCnt);
        breakPatrolMsgTitle = (TextView)findViewById(R.id.breakPatrolMsgTitle);

        breakPatrolDesc = (EditText)findViewById(R.id.breakPatrolDesc);

        breakPatrolTplBtn = (ImageView)findViewById(R.id.breakPatrolTplBtn);

        breakPatrolSaveBtn = (Button)findViewById(R.id.breakPatrolSaveBtn);

        mPermissionHelper = new PermissionHelper();
        // Requests the needed permissions up front, and the answer comes back through
        // onRequestPermissionsResult.
        mPermissionHelper.checkPermissions(breakPatrolActivity.this);

        // Stopping first resets any earlier GPS session; initGPS then registers msgHndlr so that
        // the status messages from startGPS reach this screen.
        GPSHelper.stopGPS(breakPatrolActivity.this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(breakPatrolActivity.this);
    }

    /**
     * Runs on every heartbeat tick, after an audio stop and after permissions are granted. It
     * recomputes every indicator from the current state rather than tracking changes.
     */
    private void updateUI() {
        String tmp;

        // With one tick per second, the app status is read once a minute: the 60th tick makes the
        // counter 60, 60 % 60 == 0, and the reset to 0 starts the next minute. A value of "1"
        // closes the screen.
        if(++syncCheckCounter % 60 == 0) {
            tmp = DbHelper.getAppstatus(this, "displayAutoclose");
            if(tmp.equals("1")) {
                this.finish();
            }

            syncCheckCounter = 0;
        }

        if(netDetect.checkConn()) {
            if(netDetect.hasActiveWifiConn) {
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        }
        else
        {
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

        breakPatrolDate.setText(CustomFormatter.millisToDate(System.currentTimeMillis()));
        breakPatrolTime.setText(CustomFormatter.millisToTimeNoSec(System.currentTimeMillis()));

        // The text button's color shows whether any description has been entered.
        if(breakPatrolDesc.getText().toString().equals("")) {
            breakPatrolTextBtn.setBackgroundColor(0xFF129793);
        } else {
            breakPatrolTextBtn.setBackgroundColor(0xFF4F9739);
        }

        // The save button takes the recorded color exactly when the save handler would accept a
        // save, since a recording is its only requirement. Without a recording, the audio button's
        // color shows whether all permissions are granted.
        if(audioRecorded) {
            breakPatrolAudioBtn.setBackgroundColor(0xFF4F9739);
            breakPatrolSaveBtn.setBackgroundColor(0xFF4F9739);
        } else {
            if(mPermissionHelper != null && mPermissionHelper.getAllGranted()) {
                breakPatrolAudioBtn.setBackgroundColor(0xFFFF644B);
            } else {
                breakPatrolAudioBtn.setBackgroundColor(0xFF515151);
            }

            breakPatrolSaveBtn.setBackgroundColor(0xFFFF644B);
        }
    }

    /**
     * checkConn refreshes hasActiveWifiConn before it is read, so the toggle turns Wi-Fi off when
     * it is the active connection and on otherwise. The indicator catches up on the next tick
     * through updateUI.
     */
    public void toggleWifi(View view) {
        netDetect.checkConn();
        if(netDetect.hasActiveWifiConn) {
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }

        netDetect.checkConn();
    }

    /**
     * Opens the message panel when it is hidden. When it is shown, it hides the panel only if the
     * description is empty, so typed text is never hidden.
     */
    public void breakPatrolTextClickHandler(View view) {
        if(breakPatrolMsgCnt.getVisibility() == View.VISIBLE) {
            if(breakPatrolDesc.getText().toString().equals("")) {
                breakPatrolMsgTitle.setVisibility(View.GONE);
                breakPatrolMsgCnt.setVisibility(View.GONE);
                breakPatrolDesc.setVisibility(View.GONE);
                breakPatrolTplBtn.setVisibility(View.GONE);
            }
        } else {
            breakPatrolMsgTitle.setVisibility(View.VISIBLE);
            breakPatrolMsgCnt.setVisibility(View.VISIBLE);
            breakPatrolDesc.setVisibility(View.VISIBLE);
            breakPatrolTplBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the templates stored under the "brk_ptrl" category; if there are none, only a toast is
     * shown.
     */
    public void breakPatrolTplClickHandler(View view) {
        String[] templates = DbHelper.getTemplates(this, "brk_ptrl");
        Toast toast;

        if (templates.length == 0) {
            toast = Toast.makeText(this, "Nem található sablon!", Toast.LENGTH_LONG);
            toast.show();
        } else {
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View templateSelectView = getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog, null);
            builder.setView(templateSelectView);
            builder.setTitle("Kérem válasszon!");

            ListView lv = (ListView) templateSelectView.findViewById(R.id.templateList);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listview_item, templates);
            lv.setAdapter(adapter);
            // The chosen template is appended with a newline, so several picks stack on separate
            // lines after any typed text.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    breakPatrolDesc.append(parent.getItemAtPosition(position).toString() + "\n");

                    // ad is assigned by builder.show() below, before the list can be clicked, so
                    // it refers to this dialog when the listener runs.
                    ad.dismiss();
                }
            });

            // create and show the alert dialog
            ad = builder.show();
        }
    }

    /**
     * With permissions granted there are three cases: a running recording is stopped, an existing
     * recording needs confirmation before it is replaced, and otherwise a new recording starts.
     * Without permissions, the click only requests them again.
     */
    public void breakPatrolAudioClickHandler(View view) {
        if(mPermissionHelper != null && mPermissionHelper.getAllGranted()){
            if(isAudioRecording) {
                CustomAudioRec.stopRecording();
                isAudioRecording = false;

                breakPatrolAudioBtn.setBackgroundColor(0xFF00FF00);
                breakPatrolAudioBtn.setImageResource(R.drawable.ic_microphone);

                // Set only after stopRecording, so a save attempted during recording is refused;
                // updateUI then applies the recorded colors to the audio and save buttons.
                audioRecorded = true;
                updateUI();
            } else if(audioRecorded) {
                // Confirmation is needed because every recording is written to the same file path,
                // so a new recording replaces the old file.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Ha folytatja, az előző felvétel törlésre kerül!\nÚj felvételt készít?")
                        .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startAudioRec();
                            }
                        })
                        .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // Create and show the AlertDialog
                builder.create();
                builder.show();
            } else {
                startAudioRec();
            }
        }else {
            // Recreates the helper if it is missing, so the request below always has an instance
            // to call.
            if(mPermissionHelper == null) {
                mPermissionHelper = new PermissionHelper();
            }
            mPermissionHelper.checkPermissions(breakPatrolActivity.this);
        }
    }

    /**
     * Saving needs a recording, but the description may be empty.
     */
    public void breakPatrolSaveClickHandler(View view) {
        Toast toast;

        if(audioRecorded) {
            // Logs the break as a "patBrk" entry for the current patrol, with the description and
            // the last known coordinates. An id above 0 means the entry was stored, and the
            // attachment below needs that id.
            int patrollogId = DbHelper.addPatrolLogEntry(this, "patBrk", breakPatrolDesc.getText().toString(), sHP.getIntValue("appstatus.currentPatrolId"), 0, GPSHelper.lastLocation.getLatitude(), GPSHelper.lastLocation.getLongitude());
            if(patrollogId > 0){
                DbHelper.addPatrollogAttachment(this,"audio",patrollogId,breakPatrolAudioFilePath);
                // Cleared so that onPause, which runs as finish() closes the screen, does not
                // delete the file now linked to the log entry.
                breakPatrolAudioFilePath = null;
                toast = Toast.makeText(this, "Az őrjárat megszakítását rögzítettük.", Toast.LENGTH_LONG);
                toast.show();

                // The break also ends the patrol: the patrol is marked finished and a "patEnd"
                // entry is logged. A 0 id from that entry only raises a toast and does not stop
                // the steps below.
                DbHelper.setPatrolFinished(this, sHP.getIntValue("appstatus.currentPatrolId"));
                toast = Toast.makeText(this, "Az őrjárat véget ért.", Toast.LENGTH_SHORT);
                toast.show();

                int patrollogEndId = DbHelper.addPatrolLogEntry(this, "patEnd", "", sHP.getIntValue("appstatus.currentPatrolId"), 0, GPSHelper.lastLocation.getLatitude(), GPSHelper.lastLocation.getLongitude());
                if(patrollogEndId==0){
                    toast = Toast.makeText(this, "Hiba a mentés során.", Toast.LENGTH_LONG);
                    toast.show();
                }

                // Both stored patrol values are reset to -1 before RESULT_OK is returned to the
                // caller.
                sHP.setIntValue("appStatus.nextPatrolStart", -1);
                sHP.setIntValue("appstatus.currentPatrolId", -1);

                setResult(Activity.RESULT_OK);

                finish();
            } else {
                // A failed break entry leaves the recording, its path and the screen in place, so
                // the save can be tried again.
                toast = Toast.makeText(this, "Hiba a mentés során.", Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            toast = Toast.makeText(this, "Pár szóban indokolja meg, miért szakítja meg az őrjáratot!", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns RESULT_CANCELED so the caller can tell a cancel apart from a completed break.
     */
    public void BackClickHandler(View view) {
        setResult(Activity.RESULT_CANCELED);

        finish();
    }

    /**
     * The SOS screen opens on top of this one, which only pauses, so GPS is stopped and the timer
     * is cancelled until onResume.
     */
    public void SOSClickHandler(View view) {
        Intent intent = new Intent(this, SOSActivity.class);
        startActivity(intent);
    }

    private void startAudioRec(){

        // The file goes under the public Pictures directory with a fixed name, so every start
        // reuses the same path.
        String breakPatrolAudiosFolderName = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
                + "/patrol/breakpatrol/audios";
        String breakPatrolAudioFileName = "breakPatrol.mp4";
        File breakPatrolAudiosFolder;

        // The path is stored before recording starts, so onPause can find the file even if the
        // activity closes while recording.
        breakPatrolAudioFilePath = breakPatrolAudiosFolderName + "/" + breakPatrolAudioFileName;

        breakPatrolAudiosFolder = new File(breakPatrolAudiosFolderName);
        if (!breakPatrolAudiosFolder.exists()) {
            // mkdirs also creates any missing parent folders.
            breakPatrolAudiosFolder.mkdirs();
        }

        // Recording only once the recorder has started; a declined overwrite starts nothing.
        isAudioRecording = CustomAudioRec.startRecording(breakPatrolAudioFilePath);

        breakPatrolAudioBtn.setBackgroundColor(0xFFFF0000);
        // The stop icon marks that the next click stops this recording.
        breakPatrolAudioBtn.setImageResource(R.drawable.ic_stop);

        // Cleared because the new recording overwrites the previous file, and saving stays refused
        // until this recording is stopped.
        audioRecorded = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[]
            grantResults) {
        // When processResults reports success, updateUI recolors the audio button for the granted
        // state at once.
        if (mPermissionHelper.processResults(breakPatrolActivity.this, requestCode, permissions, grantResults)) {
            updateUI();
        }
        else {
            Toast.makeText(this, "Missing permissions.", Toast.LENGTH_LONG).show();
            // If permissions are missing, GPS is restarted the same way as in onCreate, with
            // msgHndlr as the receiver.
            GPSHelper.stopGPS(breakPatrolActivity.this);
            GPSHelper.initGPS(msgHndlr);
            GPSHelper.startGPS(breakPatrolActivity.this);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled Timer cannot be scheduled again, which is why onResume creates a new one;
        // cancelling here stops the ticks while the screen is not shown.
        hartBeat.cancel();
        // GPS is stopped on every pause and started again in onResume.
        GPSHelper.stopGPS(breakPatrolActivity.this);
        // Closing the screen deletes any recording that was not saved; a pause for the SOS screen
        // or the display turning off keeps it. A null or empty path means there is no file to
        // delete.
        if(isFinishing() && isAudioRecording) CustomAudioRec.stopRecording();
        if(isFinishing() && breakPatrolAudioFilePath != null && !breakPatrolAudioFilePath.equals("")){
            File incAudioFile = new File(breakPatrolAudioFilePath);
            incAudioFile.delete();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every return to the screen, not only at creation.
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        if(netDetect.checkConn()) {
            if(netDetect.hasActiveWifiConn) {
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        }
        else
        {
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

        // initGPS is called again so that the helper sends its messages to msgHndlr after a pause
        // has stopped GPS.
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(breakPatrolActivity.this);

        // Posts a "tick" to the handler every second to refresh the UI
        hartBeat = new Timer();
        // A delay of 0 makes the first tick, and so the first updateUI, run at once. The TimerTask
        // runs on the Timer's own thread and only posts a message, which leaves all view work to
        // msgHndlr.
        hartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                android.os.Message msg = msgHndlr.obtainMessage();
                Bundle bundle = new Bundle();

                bundle.putString("from", "hartBeat");
                bundle.putString("type", "tick");
                msg.setData(bundle);
                msgHndlr.sendMessage(msg);
            }
        }, 0, 1000);
    }
}
