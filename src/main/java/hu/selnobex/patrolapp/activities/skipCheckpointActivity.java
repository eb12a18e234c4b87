/*
 * Records the skip of the next pending checkpoint. onCreate loads that checkpoint and starts GPS
 * with this screen's handler. GPS messages recolour the GPS panel and recompute the distance to
 * the checkpoint. A Timer started in onResume and cancelled in onPause ticks every second into
 * updateUI, which refreshes the network icon, the time left and the button colours. Audio is
 * recorded through CustomAudioRec into a file whose path is kept statically. Saving writes a log
 * entry, attaches the file and marks the checkpoint skipped. Closing the screen without saving
 * deletes the recording.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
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
import hu.selnobex.patrolapp.config.FilePathConfig;
import hu.selnobex.patrolapp.dao.PatrolDetailsListItemDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.gps.GPSHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.PermissionHelper;
import hu.topcop.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Skips the next checkpoint of the running patrol, the sibling of breakPatrolActivity for one
 * checkpoint. Saving needs a recorded reason; a text with "skip_cp" templates is optional.
 */
public class skipCheckpointActivity extends AppCompatActivity {

    /**
     * audioRecorded becomes true only when a recording is stopped, and startAudioRec clears it
     * again. isAudioRecording takes startRecording's result.
     */
    private boolean audioRecorded = false, isAudioRecording = false;

    /**
     * Static like the break recording's path: empty until a recording starts, null after a save.
     */
    private static String skipCheckpointAudioFilePath = "";

    private TextView skipCheckpointCPTime, skipCheckpointCPTimeDiff, skipCheckpointGPSStatus, skipCheckpointGPSDistance, skipCheckpointMsgTitle, objDispName, onlineText, gpsDistHeader;
    private ImageView skipCheckpointAudioBtn, skipCheckpointTextBtn, gpsBorder, onlineIcon;
    private EditText skipCheckpointDesc;
    private FrameLayout skipCheckpointMsgCnt;
    private Button skipCheckpointSaveBtn;
    private LinearLayout skipCheckpointGPSCnt;
    private AlertDialog ad;

    private PermissionHelper mPermissionHelper;
    private SharedPref sHP;
    private Timer hartBeat;
    private InternetConnDetect netDetect;
    private WifiManager wifiManager;
    private PatrolDetailsListItemDAO CPDet;
    private Location CPLoc;
    /**
     * -1 until both the checkpoint and the last fix have positive coordinates.
     */
    private float distance = -1;

    /**
     * GPS messages and heartbeat ticks arrive here on the main thread.
     */
    private final Handler msgHndlr = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            String msg_from = bundle.getString("from");
            String msg_type = bundle.getString("type");
            // Messages missing either key, and sources other than the two below, are ignored.
            if (msg_from == null || msg_type == null) return;

            switch (msg_from) {
                case "GPSHelper":
                    // The GPS states fall into three looks: searching (gray), off or unavailable
                    // (red), and on but without a fresh fix (yellow).
                    switch (msg_type) {
                        case "startGPS":
                        case "status_changed_to_1":
                        case "status_changed_to_2":
                            showGPS("GPS:Keresés...", 0xFF515151, R.drawable.ic_gps_cnt_gray, "Keres...");
                            break;
                        case "gps_off":
                        case "stop_gps":
                        case "no_gps_provider":
                        case "prov_disabled":
                            showGPS("GPS:OFF", 0xFFFF644B, R.drawable.ic_gps_cnt_red, "OFF");
                            break;
                        case "last_loc_null":
                            showGPS("GPS:NULL", 0xFFFF644B, R.drawable.ic_gps_cnt_red, "Keres...");
                            break;
                        case "ready":
                        case "last_loc":
                        case "prov_enabled":
                            showGPS("GPS:ON", 0xFFEED218, R.drawable.ic_gps_cnt_yellow, "Keres...");
                            break;
                        // A new fix changes only the status text. The header text is replaced by
                        // the distance just below.
                        case "loc_stat_upd":
                            skipCheckpointGPSStatus.setText("GPS:OK");
                            break;
                        default:
                            // Unlisted types are shown raw. Example: status 0 arrives as
                            // "status_changed_to_0" and shows "GPS:status_changed_to_0".
                            skipCheckpointGPSStatus.setText("GPS:" + msg_type);
                    }
                    // Both points count only with positive coordinates, as on the patrol screens.
                    if (CPLoc != null && CPLoc.getLatitude() > 0 && CPLoc.getLongitude() > 0
                            && GPSHelper.lastLocation.getLatitude() > 0 && GPSHelper.lastLocation.getLongitude() > 0) {
                        // Recomputed after every GPS message, not only after a new fix.
                        // lastLocation is 0,0 before the first fix and fails the check.
                        distance = CPLoc.distanceTo(GPSHelper.lastLocation);
                        // Truncated, not rounded: 12.9 m shows as "12 m".
                        skipCheckpointGPSDistance.setText((int) distance + " m");
                        gpsDistHeader.setText((int) distance + " m");
                    }
                    break;
                case "hartBeat":
                    if (msg_type.equals("tick")) updateUI();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skipcheckpoint);
        sHP = new SharedPref(this);
        // Taken from the application context, not the activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        netDetect = new InternetConnDetect(this);

        onlineIcon = findViewById(R.id.header_online_icon);
        onlineText = findViewById(R.id.header_online_text);
        gpsBorder = findViewById(R.id.gpsBorder);
        gpsDistHeader = findViewById(R.id.gpsDistHeader);
        objDispName = findViewById(R.id.header_object_display_name);
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        TextView skipCheckpointCPName = findViewById(R.id.skipCheckpointCPName);
        skipCheckpointCPTime = findViewById(R.id.skipCheckpointCPTime);
        skipCheckpointCPTimeDiff = findViewById(R.id.skipCheckpointCPTimeDiff);
        skipCheckpointGPSCnt = findViewById(R.id.skipCheckpointGPSCnt);
        skipCheckpointGPSStatus = findViewById(R.id.skipCheckpointGPSStatus);
        skipCheckpointGPSDistance = findViewById(R.id.skipCheckpointGPSDistance);
        skipCheckpointAudioBtn = findViewById(R.id.skipCheckpointAudioBtn);
        skipCheckpointTextBtn = findViewById(R.id.skipCheckpointTextBtn);
        skipCheckpointMsgTitle = findViewById(R.id.skipCheckpointMsgTitle);
        skipCheckpointMsgCnt = findViewById(R.id.skipCheckpointMsgCnt);
        skipCheckpointDesc = findViewById(R.id.skipCheckpointDesc);
        skipCheckpointSaveBtn = findViewById(R.id.skipCheckpointSaveBtn);

        // The checkpoint skipped is the next pending one of the running patrol, as on patrolActivity.
        CPDet = DbHelper.getPatrolNextCPDetails(this, sHP.getIntValue("appstatus.currentPatrolId"));
        // An id of 0 means no checkpoint is pending. Finishing here skips onResume and onPause, so
        // the Timer and GPS are never touched.
        if (CPDet.checkPointId == 0) {
            finish();
            return;
        }
        skipCheckpointCPName.setText(CPDet.checkPointName);
        // The provider name is empty; only the coordinates are used, for distanceTo.
        CPLoc = new Location("");
        CPLoc.setLatitude(CPDet.gpsLat);
        CPLoc.setLongitude(CPDet.gpsLng);

        mPermissionHelper = new PermissionHelper();
        // Permissions are asked for when the screen opens. The outcome arrives in
        // onRequestPermissionsResult.
        mPermissionHelper.checkPermissions(this);

        // stopGPS still reports "stop_gps" to the previous screen's handler. Only then does this
        // handler take over, and startGPS registers afresh.
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);
        updateUI();
    }

    private void showGPS(String status, int colour, int border, String header) {
        skipCheckpointGPSStatus.setText(status);
        skipCheckpointGPSCnt.setBackgroundColor(colour);
        gpsBorder.setImageResource(border);
        gpsDistHeader.setTextColor(colour);
        gpsDistHeader.setText(header);
    }

    private void updateUI() {
        // checkConn also refreshes hasActiveWifiConn, which is read right after.
        if (netDetect.checkConn()) {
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

        // The planned time is in seconds; an overdue checkpoint shows in red how late it is.
        long CPTime = CPDet.time * 1000L;
        // Example: planned 10:00, now 10:05 gives diff −300000 ms. Both texts turn red and show
        // the absolute 5 minutes.
        long diff = CPTime - System.currentTimeMillis();
        skipCheckpointCPTime.setTextColor(diff < 0 ? Color.RED : Color.WHITE);
        skipCheckpointCPTimeDiff.setTextColor(diff < 0 ? Color.RED : Color.WHITE);
        skipCheckpointCPTime.setText(CustomFormatter.millisToTimeNoSec(CPTime));
        skipCheckpointCPTimeDiff.setText("(" + CustomFormatter.millisToTimeLeftNoSec(Math.abs(diff)) + ")");

        // Teal while the text is empty, green once it has content; rechecked on every tick.
        skipCheckpointTextBtn.setBackgroundColor(skipCheckpointDesc.getText().toString().equals("") ? 0xFF129793 : 0xFF4F9739);
        if (audioRecorded) {
            skipCheckpointAudioBtn.setBackgroundColor(0xFF4F9739);
            skipCheckpointSaveBtn.setBackgroundColor(0xFF4F9739);
        } else {
            // Without a recording the audio button is red if permissions are granted and gray if
            // not, and the save button stays red.
            skipCheckpointAudioBtn.setBackgroundColor(mPermissionHelper.getAllGranted() ? 0xFFFF644B : 0xFF515151);
            skipCheckpointSaveBtn.setBackgroundColor(0xFFFF644B);
        }
    }

    public void toggleWifi(View view) {
        netDetect.checkConn();
        // Asks for the opposite of the current Wi-Fi state. The icon follows on a later tick, when
        // checkConn sees the new network.
        wifiManager.setWifiEnabled(!netDetect.hasActiveWifiConn);
        netDetect.checkConn();
    }

    public void skipCheckpointTextClickHandler(View view) {
        // The text panel hides only while it is empty.
        if (skipCheckpointMsgCnt.getVisibility() == View.VISIBLE) {
            if (skipCheckpointDesc.getText().toString().equals("")) {
                skipCheckpointMsgTitle.setVisibility(View.GONE);
                skipCheckpointMsgCnt.setVisibility(View.GONE);
            }
        } else {
            skipCheckpointMsgTitle.setVisibility(View.VISIBLE);
            skipCheckpointMsgCnt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Templates of type "skip_cp". Each pick is appended with a newline, so several can be
     * combined.
     */
    public void skipCheckpointTplClickHandler(View view) {
        String[] templates = DbHelper.getTemplates(this, "skip_cp");
        if (templates.length == 0) {
            Toast.makeText(this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View templateSelectView = getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog, null);
            builder.setView(templateSelectView);
            builder.setTitle("Kérem válasszon!");
            ListView lv = templateSelectView.findViewById(R.id.templateList);
            lv.setAdapter(new ArrayAdapter<>(this, R.layout.listview_item, templates));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    skipCheckpointDesc.append(parent.getItemAtPosition(position).toString() + "\n");
                    ad.dismiss();
                }
            });
            // ad is assigned before any item can be clicked, so the listener can dismiss it.
            ad = builder.show();
        }
    }

    public void skipCheckpointAudioClickHandler(View view) {
        if (!mPermissionHelper.getAllGranted()) {
            // Without permissions a click only asks for them again.
            mPermissionHelper.checkPermissions(this);
            return;
        }
        // Stops a running recording, asks before replacing a finished one, or starts one.
        if (isAudioRecording) {
            CustomAudioRec.stopRecording();
            isAudioRecording = false;
            skipCheckpointAudioBtn.setImageResource(R.drawable.ic_microphone);
            audioRecorded = true;
            updateUI();
        } else if (audioRecorded) {
            // Replacing a finished recording needs confirmation; "Nem" keeps the current one.
            new AlertDialog.Builder(this)
                    .setMessage("Ha folytatja, az előző felvétel törlésre kerül!\nÚj felvételt készít?")
                    .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startAudioRec();
                        }
                    })
                    .setNegativeButton("Nem", null)
                    .show();
        } else {
            startAudioRec();
        }
    }

    private void startAudioRec() {
        // The folder sits under the public Pictures directory; mkdirs creates any missing parents.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + FilePathConfig.skipCheckpointAudios);
        if (!folder.exists()) folder.mkdirs();
        // Only one recording per skip is kept. After a save the path is null, so the attached file
        // is not deleted here.
        if (skipCheckpointAudioFilePath != null && !skipCheckpointAudioFilePath.equals("")) {
            new File(skipCheckpointAudioFilePath).delete();
        }
        // Named by the current time in milliseconds.
        skipCheckpointAudioFilePath = folder + "/" + System.currentTimeMillis() + ".mp4";
        // If the start fails, isAudioRecording stays false, so the next click tries to start
        // again.
        isAudioRecording = CustomAudioRec.startRecording(skipCheckpointAudioFilePath);
        skipCheckpointAudioBtn.setBackgroundColor(0xFFFF0000);
        skipCheckpointAudioBtn.setImageResource(R.drawable.ic_stop);
        // Saving stays blocked until this new recording is stopped.
        audioRecorded = false;
    }

    public void skipCheckpointSaveClickHandler(View view) {
        if (!audioRecorded) {
            Toast.makeText(this, "Pár szóban indokolja meg, miért hagyja ki az ellenőrzési pontot!", Toast.LENGTH_LONG).show();
            return;
        }
        int patrolId = sHP.getIntValue("appstatus.currentPatrolId");
        // The text may be empty. The position is the last fix, or 0,0 if there has been none.
        int patrollogId = DbHelper.addPatrolLogEntry(this, "chkSkip", skipCheckpointDesc.getText().toString(), patrolId, CPDet.checkPointId, GPSHelper.lastLocation.getLatitude(), GPSHelper.lastLocation.getLongitude());
        // Attachment and skip mark are written only with a positive log id. On failure the path is
        // kept and the save can be retried.
        if (patrollogId > 0) {
            DbHelper.addPatrollogAttachment(this, "audio", patrollogId, skipCheckpointAudioFilePath);
            // Cleared so onPause keeps the recording that is now attached.
            skipCheckpointAudioFilePath = null;
            DbHelper.setCheckPointSkipped(this, patrolId, CPDet);
            Toast.makeText(this, "Az ellenőrzési pont kihagyását rögzítettük.", Toast.LENGTH_LONG).show();
            // The caller gets RESULT_OK only after a saved skip; Back gives RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, "Hiba a mentés során.", Toast.LENGTH_LONG).show();
        }
    }

    public void BackClickHandler(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void SOSClickHandler(View view) {
        startActivity(new Intent(this, SOSActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionHelper.processResults(this, requestCode, permissions, grantResults);
        // Recolours the buttons and restarts GPS, since location access may just have been
        // granted.
        updateUI();
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, which is why onResume builds a new one.
        hartBeat.cancel();
        GPSHelper.stopGPS(this);
        // A recording that was not saved is deleted when the screen closes.
        if (isFinishing() && isAudioRecording) CustomAudioRec.stopRecording();
        // Only when the screen is finishing. A pause for SOS or a dialog keeps the recording.
        if (isFinishing() && skipCheckpointAudioFilePath != null && !skipCheckpointAudioFilePath.equals("")) {
            new File(skipCheckpointAudioFilePath).delete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
        // Takes the handler back, as another screen may have set its own while this one was
        // paused.
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);
        hartBeat = new Timer();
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
