/*
 * Runs the screen for logging a visit to a chosen checkpoint: the user picks a checkpoint from a
 * spinner, the screen shows the distance from the last GPS fix to it, and the visit can be saved
 * only after a photo is taken. GPS status messages and a once-per-second heartbeat both arrive at
 * one Handler, which recolours the GPS panel and calls updateUI on the main thread. Photos go to
 * the camera app through a file path kept both in static fields and in SharedPref; on return they
 * are shrunk into a second file, and the small copy is attached to the patrol log entry on save.
 * onResume starts the heartbeat and GPS, and onPause stops them and, when the screen is finishing,
 * deletes any unsaved photo files.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.CPDetailsDAO;
import hu.selnobex.patrolapp.dao.CPSpinnerItemDao;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.gps.GPSHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.FlashLightHelper;
import hu.selnobex.patrolapp.tools.ImageResizer;
import hu.selnobex.patrolapp.tools.PermissionHelper;
import hu.topcop.R;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the spinner's selection listener in redrawCPSpinner, so onItemSelected is
 * where the chosen checkpoint and its location get loaded.
 */
public class customPatrolActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Request code passed with the camera intent; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int PHOTO_REQUEST = 1981;
    /**
     * The photo paths are static, so they outlive a recreated instance within the same process;
     * startPhotoActivity also writes them to SharedPref, and onActivityResult falls back to those
     * values when the static ones are empty or null.
     */
    private static File currentPhotoFile;
    private static String currentPhotoFilePath = "";
    private static String currentPhotoFilePathSmall = "";

    /**
     * A new Timer is created in every onResume and cancelled in onPause; its task only posts a
     * tick message and leaves all view work to msgHndlr.
     */
    private Timer hartBeat;

    private WifiManager wifiManager;
    private ImageView onlineIcon;
    private TextView onlineText;

    private ScrollView customPatrolMainScroll;
    private LinearLayout customPatrolGPSCnt;
    private TextView customPatrolGPSStatus;
    private TextView customPatrolDistance;
    private TextView gpsDistHeader;
    private ImageView gpsBorder;
    private ImageView customPatrolTextBtn;
    private ImageView customPatrolPhotoBtn;
    private LinearLayout customPatrolPhotoPreviewCnt;
    private ImageView customPatrolPhotoPreview;
    private ImageView customPatrolPhotoScrollDown;
    private TextView customPatrolMsgTitle;
    private FrameLayout customPatrolMsgCnt;
    private TextView customPatrolDesc;
    private Button customPatrolSaveBtn;
    private ImageView lights_button;
    private TextView customPatrolTime;
    private Spinner customPatrolCP;

    private CPDetailsDAO CPDet;
    private Location CPLoc;
    /**
     * Set only when the resize in onActivityResult succeeds, and cleared when a new capture starts
     * or a save completes; saving is refused while it is false.
     */
    private boolean photoTaken = false;

    /**
     * Holds the open template dialog so that the list's click listener can dismiss it after
     * appending the chosen text.
     */
    private AlertDialog ad;

    private SharedPref sHP;
    /**
     * Metres from the last GPS fix to the checkpoint, as last computed in the handler; it starts
     * at 0 and is not reset when another checkpoint is picked. updateUI compares it with the
     * GPS_TOLERANCE_M preference.
     */
    private float distance = 0;
    private InternetConnDetect netDetect;

    private PermissionHelper mPermissionHelper;

    /**
     * The field initializer runs on the main thread, so this Handler processes messages there,
     * both from GPSHelper and from the heartbeat timer thread, and can touch views. Messages
     * missing either the from or the type string are dropped.
     */
    private final Handler msgHndlr= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msg_from;
            String msg_type;
            Bundle bundle = msg.getData();
            msg_from = bundle.getString("from");
            msg_type = bundle.getString("type");
            if (msg_from == null || msg_type == null) {
                return;
            }
            switch (msg_from) {
                case "GPSHelper":
                case "GPSListener":
                    // Each GPS message type is first mapped to a numeric state, and the second
                    // switch then groups the states: 0 to 2 use the gray drawable, 3 to 7 the red
                    // one, 8 to 10 the yellow one but only once a checkpoint is chosen, 11 changes
                    // only the status text, 12 changes nothing, and -1 prints the raw type after
                    // GPS:.
                    int stat = 1;
                    switch (msg_type) {
                        case "startGPS" : stat = 0; break;
                        case "status_changed_to_1" : stat = 1; break;
                        case "status_changed_to_2" : stat = 2; break;
                        case "gps_off" : stat = 3; break;
                        case "stop_gps" : stat = 4; break;
                        case "no_gps_provider" : stat = 5; break;
                        case "prov_disabled" : stat = 6; break;
                        case "last_loc_null" : stat = 7; break;
                        case "ready" : stat = 8; break;
                        case "last_loc" : stat = 9; break;
                        case "prov_enabled" : stat = 10; break;
                        case "loc_stat_upd" : stat = 11; break;
                        case "build_alert" : stat = 12; break;
                        default : stat = -1; break;
                    }
                    switch (stat) {
                        case 0 :
                            customPatrolGPSStatus.setText("GPS:OFF");
                            customPatrolGPSCnt.setBackgroundColor(0xFF515151);
                            customPatrolDistance.setText("- m");
                            gpsDistHeader.setTextColor(0xFF515151);
                            gpsDistHeader.setText("Keres...");
                            gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                            break;
                        case 1: case 2 :
                            customPatrolGPSStatus.setText("GPS:Keresés...");
                            customPatrolGPSCnt.setBackgroundColor(0xFF515151);
                            gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                            gpsDistHeader.setTextColor(0xFF515151);
                            gpsDistHeader.setText("Keres...");
                            break;
                        case 3: case 4: case 5: case 6 :
                            customPatrolGPSStatus.setText("GPS:OFF");
                            customPatrolGPSCnt.setBackgroundColor(0xFFFF644B);
                            customPatrolDistance.setText("- m");
                            gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                            gpsDistHeader.setTextColor(0xFFFF644B);
                            gpsDistHeader.setText("OFF");
                            break;
                        case 7 :
                            customPatrolGPSStatus.setText("GPS:NULL");
                            customPatrolGPSCnt.setBackgroundColor(0xFFFF644B);
                            customPatrolDistance.setText("- m");
                            gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                            gpsDistHeader.setTextColor(0xFFFF644B);
                            gpsDistHeader.setText("Keres...");
                            break;
                        case 8: case 9: case 10 :
                            customPatrolGPSStatus.setText("GPS:ON");
                            if (selectedCP > 0) {
                                customPatrolGPSCnt.setBackgroundColor(0xFFEED218);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
                                gpsDistHeader.setTextColor(0xFFEED218);
                                gpsDistHeader.setText("Keres...");
                            }
                            break;
                        case 11 :
                            customPatrolGPSStatus.setText("GPS:OK");
                            break;
                        case 12 :

                            break;
                        default :
                            customPatrolGPSStatus.setText("GPS:"+msg_type);
                            break;
                    }
                    // Recomputes the distance after every GPS message, but only when all four
                    // coordinates are positive; otherwise the previous distance stays. distanceTo
                    // returns metres as a float and the cast truncates it, so 57.9 m shows as 57 m
                    // in both the panel and the header.
                    if (CPLoc != null && CPLoc.getLatitude() > 0 && CPLoc.getLongitude() > 0 && GPSHelper.lastLocation.getLatitude() > 0 && GPSHelper.lastLocation.getLongitude() > 0) {
                        distance = CPLoc.distanceTo(GPSHelper.lastLocation);
                        customPatrolDistance.setText((int)distance+" m");
                        gpsDistHeader.setText((int)distance+" m");
                    }
                    break;
                // Ticks arrive once per second from the timer started in onResume, and each one
                // refreshes the whole screen through updateUI.
                case "hartBeat" :
                    switch (msg_type) {
                        case "tick" :
                            updateUI();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * The cp_vir_id of the chosen spinner item; 0 means no checkpoint is chosen, and the text,
     * photo and save handlers refuse to act unless it is positive.
     */
    private int selectedCP = 0;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_custompatrol );
        sHP = new SharedPref ( this );
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        customPatrolMainScroll = (ScrollView) findViewById ( R.id.customPatrolMainScroll );
        onlineIcon = (ImageView) findViewById(R.id.header_online_icon);
        onlineText = (TextView) findViewById(R.id.header_online_text);
        gpsBorder = (ImageView) findViewById(R.id.gpsBorder);
        gpsDistHeader = (TextView) findViewById(R.id.gpsDistHeader);
        TextView objDispName = (TextView) findViewById(R.id.header_object_display_name);
        if (objDispName != null) {
            objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
        }

        netDetect = new InternetConnDetect(this);
        customPatrolCP = (Spinner) findViewById(R.id.customPatrolCP);
        customPatrolTime = (TextView) findViewById(R.id.customPatrolTime);
        // The spinner must already be looked up here, because redrawCPSpinner attaches the adapter
        // and this listener to it.
        redrawCPSpinner();
        customPatrolTextBtn = (ImageView) findViewById(R.id.customPatrolTextBtn);
        customPatrolPhotoBtn = (ImageView) findViewById(R.id.customPatrolPhotoBtn);
        customPatrolGPSCnt = (LinearLayout) findViewById(R.id.customPatrolGPSCnt);
        customPatrolGPSStatus = (TextView) findViewById(R.id.customPatrolGPSStatus);
        if (customPatrolGPSStatus != null) {
            customPatrolGPSStatus.setText("");
        }
        customPatrolDistance = (TextView) findViewById(R.id.customPatrolDistance);
        if (customPatrolDistance != null) {
            customPatrolDistance.setText("- m");
        }
        customPatrolPhotoPreviewCnt = (LinearLayout) findViewById(R.id.customPatrolPhotoPreviewCnt);
        customPatrolPhotoPreview = (ImageView) findViewById(R.id.customPatrolPhotoPreview);
        customPatrolPhotoScrollDown = (ImageView) findViewById(R.id.customPatrolPhotoScrollDown);
        customPatrolMsgTitle = (TextView) findViewById(R.id.customPatrolMsgTitle);
        customPatrolMsgCnt = (FrameLayout) findViewById(R.id.customPatrolMsgCnt);
        // The message title and box start hidden; they open through the text button or once the
        // description holds text.
        customPatrolMsgTitle.setVisibility(View.GONE);
        customPatrolDesc = (EditText) findViewById(R.id.customPatrolDesc);
        customPatrolMsgCnt.setVisibility(View.GONE);
        customPatrolSaveBtn= (Button) findViewById(R.id.customPatrolSaveBtn);

        lights_button = findViewById(R.id.lights_button);

        mPermissionHelper = new PermissionHelper();
        // Asks for the needed permissions at start; the answer arrives in
        // onRequestPermissionsResult, which reruns the GPS and flashlight setup.
        mPermissionHelper.checkPermissions(this);

        // Stops any running GPS session before handing msgHndlr to GPSHelper and starting again,
        // the same stop, init, start order that is used after permission results.
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

        updateFlashUI();
    }

    /**
     * Called from onResume. It stops GPS and restarts it only when a checkpoint is chosen and both
     * of its stored coordinates are positive, refreshing CPDet and CPLoc from the database;
     * onResume then starts GPS again either way.
     */
    private void reloadData() {
        GPSHelper.stopGPS(this);
        if (selectedCP!=0) {
            this.CPDet = DbHelper.getCPDetails(this,selectedCP);
            if (CPDet.lat>0 && CPDet.lng>0) {
                this.CPLoc = new Location("");
                CPLoc.setLatitude(CPDet.lat);
                CPLoc.setLongitude(CPDet.lng);
                GPSHelper.initGPS(msgHndlr);
                GPSHelper.startGPS(this);
            }
        }
    }

    /**
     * Runs on every heartbeat tick and after permission results. It sets the network icon and the
     * clock, then recolours the buttons from the current checkpoint, photo, description and
     * distance state; with no checkpoint chosen, everything is grayed out and the photo and
     * message areas are hidden.
     */
    private void updateUI() {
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

        customPatrolTime.setText(CustomFormatter.millisToTime(System.currentTimeMillis()));

        if (this.selectedCP > 0) {
            if (photoTaken) {
                customPatrolSaveBtn.setBackgroundColor(0xFF4F9739);
                customPatrolPhotoBtn.setBackgroundColor(0xFF4F9739);
                customPatrolPhotoPreviewCnt.setVisibility(View.VISIBLE);
                customPatrolPhotoScrollDown.setVisibility(View.VISIBLE);
            } else {
                // Without a photo, the photo button's colour shows whether all permissions are
                // granted, while the save button keeps its not-ready colour in both cases.
                if (mPermissionHelper!=null && mPermissionHelper.getAllGranted()) {
                    customPatrolPhotoBtn.setBackgroundColor(0xFFFF644B);
                    customPatrolPhotoPreviewCnt.setVisibility(View.GONE);
                    customPatrolPhotoScrollDown.setVisibility(View.GONE);
                } else {
                    customPatrolPhotoBtn.setBackgroundColor(0xFF515151);
                    customPatrolPhotoPreviewCnt.setVisibility(View.GONE);
                    customPatrolPhotoScrollDown.setVisibility(View.GONE);
                }
                customPatrolSaveBtn.setBackgroundColor(0xFFFF644B);
            }

            // A non-empty description forces the message area open on every tick, so typed text
            // stays visible; an empty one leaves the area as the text button last set it.
            if (customPatrolDesc.getText().toString().equals("")) {
                customPatrolTextBtn.setBackgroundColor(0xFF129793);
            } else {
                customPatrolTextBtn.setBackgroundColor(0xFF4F9739);
                customPatrolMsgTitle.setVisibility(View.VISIBLE);
                customPatrolMsgCnt.setVisibility(View.VISIBLE);
            }

            // The tolerance preference must hold an integer string, or parseInt throws. With a
            // tolerance of 50, a distance of 32 selects the green drawable and a distance of 80
            // selects the yellow one.
            if (distance>=0 && distance< Integer.parseInt(sHP.getValue("GPS_TOLERANCE_M"))) {
                customPatrolGPSCnt.setBackgroundColor(0xFF4F9739);
                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_green);
                gpsDistHeader.setTextColor(0xFF4F9739);
            } else {
                if (distance>=0) {
                    customPatrolGPSCnt.setBackgroundColor(0xFFEED218);
                    gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
                    gpsDistHeader.setTextColor(0xFFEED218);
                }
            }
        } else {
            customPatrolSaveBtn.setBackgroundColor(0xFF515151);
            customPatrolPhotoBtn.setBackgroundColor(0xFF515151);
            customPatrolTextBtn.setBackgroundColor(0xFF515151);
            customPatrolPhotoPreviewCnt.setVisibility(View.GONE);
            customPatrolPhotoScrollDown.setVisibility(View.GONE);
            customPatrolMsgTitle.setVisibility(View.GONE);
            customPatrolMsgCnt.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the checkpoints from DbHelper into a fresh adapter. Setting a non-empty adapter
     * makes the spinner select its first item, and the resulting onItemSelected loads that
     * checkpoint and starts GPS.
     */
    private void redrawCPSpinner() {
        List<CPSpinnerItemDao> spinnerArray = DbHelper.getCPList(this);
        ArrayAdapter<CPSpinnerItemDao> cpSpinnerAdapter = new ArrayAdapter<CPSpinnerItemDao>(this, R.layout.spinner_item, spinnerArray);
        cpSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        customPatrolCP.setOnItemSelectedListener(this);
        customPatrolCP.setAdapter(cpSpinnerAdapter);
    }

    /**
     * Sets up the flashlight button only when all permissions are granted; otherwise it requests
     * them again and hides the button until onRequestPermissionsResult calls this method again.
     */
    private void updateFlashUI() {
        if (mPermissionHelper!=null && mPermissionHelper.getAllGranted()) {
            // result codes of FlashLightHelper.init: 0 = usable, 1 = permission missing, others = unsupported
            int n = FlashLightHelper.init(this);
            switch (n) {
                case 0:
                    lights_button.setVisibility(View.VISIBLE);
                    lights_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // toggle reports a result code: 0 and 1 give the button its two
                            // backgrounds, and 2 shows an error toast and leaves the background as
                            // it was. Code 0's background is the same one onPause sets after
                            // FlashLightHelper.destroy.
                            int n = FlashLightHelper.toggle();
                            switch (n) {
                                case 0:
                                    customPatrolActivity.this.lights_button.setBackgroundColor(0xFF129793);
                                    break;
                                case 1:
                                    customPatrolActivity.this.lights_button.setBackgroundColor(0xFF46B81E);
                                    break;
                                case 2:
                                    Toast.makeText(customPatrolActivity.this, "Hiba történt.", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    });
                    break;
                case 1:
                    Toast.makeText(this,R.string.FlashPermisssionToastText,Toast.LENGTH_LONG).show();
                    lights_button.setVisibility(View.GONE);
                    break;
                case 2:
                    lights_button.setVisibility(View.GONE);
                    break;
                case 3:
                    lights_button.setVisibility(View.GONE);
                    break;
                case 4:
                    lights_button.setVisibility(View.GONE);
                    break;
            }
        } else {
            if (mPermissionHelper==null) {
                mPermissionHelper = new PermissionHelper();
            }
            mPermissionHelper.checkPermissions(this);
            lights_button.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the connection state first so that hasActiveWifiConn is current, then switches
     * Wi-Fi the opposite way; the last check only refreshes netDetect, and the header icon changes
     * on the next heartbeat.
     */
    public void toggleWifi(View v) {
        netDetect.checkConn();
        if (netDetect.hasActiveWifiConn) {
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
        netDetect.checkConn();
    }

    /**
     * Opens the message area, or closes it only when the description is empty, so a non-empty
     * description stays visible.
     */
    public void customPatrolTextClickHandler(View v) {
        if (this.selectedCP<=0) {
            Toast.makeText(this, "Kérem válasszon ellenőrzési pontot!", Toast.LENGTH_LONG).show();
        } else {
            if (customPatrolMsgCnt.getVisibility() == View.VISIBLE) {
                if (customPatrolDesc.getText().toString().equals("")) {
                    customPatrolMsgTitle.setVisibility(View.GONE);
                    customPatrolMsgCnt.setVisibility(View.GONE);
                }
            } else {
                customPatrolMsgTitle.setVisibility(View.VISIBLE);
                customPatrolMsgCnt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the templates stored under the cus_chk_vstd key and lists them in a dialog; each pick
     * appends the template plus a newline to the description, so several picks stack up line by
     * line.
     */
    public void customPatrolTplClickHandler ( View v ) {
        String[] templates = DbHelper.getTemplates(this, "cus_chk_vstd");
        if (templates.length == 0) {
            Toast.makeText(this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            View templateSelectView = getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog, null);
            alertDialog.setView(templateSelectView);
            alertDialog.setTitle("Kérem válasszon!");
            ListView lv = (ListView) templateSelectView.findViewById(R.id.templateList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.listview_item, templates);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    customPatrolDesc.append(parent.getItemAtPosition(position).toString()+"\n");
                    ad.dismiss();
                }
            });

            // ad is assigned as the dialog is shown, and the item listener reads it only on a
            // later click, by which time it is set.
            ad = alertDialog.show();
        }
    }

    /**
     * With a checkpoint chosen and all permissions granted, this starts the camera. When a photo
     * already exists it asks for confirmation first, because startPhotoActivity deletes the
     * previous files. Without permissions it only requests them again.
     */
    public void customPatrolPhotoClickHandler(View v) {
        if (this.selectedCP<=0) {
            Toast.makeText(this, "Kérem válasszon ellenőrzési pontot!", Toast.LENGTH_LONG).show();
        } else {
            if (mPermissionHelper!=null && mPermissionHelper.getAllGranted()) {
                // Check if we have image already, if so alert user to to a new!
                if (photoTaken) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Add the buttons
                    builder.setMessage("Ha folytatja, az előző fotó törlésre kerül!\nÚj fotót készít?")
                            .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startPhotoActivity();
                                }
                            })
                            .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    startPhotoActivity();
                }
            } else {
                if (mPermissionHelper==null) {
                    mPermissionHelper = new PermissionHelper();
                }
                mPermissionHelper.checkPermissions(this);
            }
        }
    }

    public void customPatrolPhotoScrollDownClickHandler(View v) {
        customPatrolMainScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Saving needs both a chosen checkpoint and a photo. The log entry takes the description and
     * the coordinates of the last GPS fix; only the small resized file is attached, and the
     * original is deleted.
     */
    public void customPatrolSaveClickHandler(View v) {
        if (selectedCP>0) {
            if (photoTaken) {
                int patrollogId = DbHelper.addPatrolLogEntry(this, "cusPatChkVisit", customPatrolDesc.getText().toString(),0,this.selectedCP,GPSHelper.lastLocation.getLatitude(),GPSHelper.lastLocation.getLongitude());
                if (patrollogId>0) {
                    if (currentPhotoFilePathSmall!=null && !currentPhotoFilePathSmall.equals("")) {
                        DbHelper.addPatrollogAttachment(this, "image/jpg", patrollogId, currentPhotoFilePathSmall);
                        // Nulling the static small path before finish keeps onPause from deleting
                        // the file that the attachment now points to.
                        currentPhotoFilePathSmall = null;
                    }
                    if (currentPhotoFilePath!=null && !currentPhotoFilePath.equals("")) {
                        File delPhoto = new File(currentPhotoFilePath);
                        delPhoto.delete();
                    }
                    photoTaken = false;
                    selectedCP=0;
                    customPatrolPhotoPreview.setImageBitmap(null);
                    customPatrolPhotoPreviewCnt.setVisibility(View.GONE);
                    customPatrolPhotoScrollDown.setVisibility(View.GONE);
                    customPatrolDistance.setText("- m");
                    GPSHelper.stopGPS(this);
                    redrawCPSpinner();

                    Toast.makeText(this, "Az megjelenést rögzítettük.", Toast.LENGTH_LONG).show();

                    // The stored paths are cleared before finish, so onPause, which then sees
                    // isFinishing as true, finds nothing there to delete.
                    sHP.setValue("customPatrolPhotoPath","");
                    sHP.setValue("customPatrolPhotoPathSmall","");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, "Hiba a mentés során.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "A megjelenés rögzítéséhez Önnek fotót kell készítenie!", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Kérem válasszon ellenőrzési pontot!", Toast.LENGTH_LONG).show();
        }
    }

    public void newIncidentClickHandler ( View v ) {
        Intent intent = new Intent(this, newIncidentActivity.class);
        startActivity(intent);
    }

    /**
     * Resets the appstatus.UIUpdateCounter preference to 0 before closing; onPause then removes
     * any photo that was not saved.
     */
    public void BackClickHandler(View v) {
        setResult(RESULT_OK);
        sHP.setIntValue("appstatus.UIUpdateCounter", 0);
        finish();
    }

    public void SOSClickHandler(View v) {
        Intent intent = new Intent(this, SOSActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        CPSpinnerItemDao item = (CPSpinnerItemDao) parent.getSelectedItem();
        this.selectedCP = item.cp_vir_id;
        this.CPDet = DbHelper.getCPDetails(this,selectedCP);
        this.CPLoc = new Location("");
        CPLoc.setLatitude(CPDet.lat);
        CPLoc.setLongitude(CPDet.lng);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Only selectedCP is cleared; CPLoc and distance keep their last values.
        selectedCP = 0;
    }

    /**
     * Removes any earlier photo files and resets the preview, then builds new file names from the
     * current time under Pictures/patrol/customPatrol in public external storage, such as
     * 12345_orig.jpg for the camera output and 12345.jpg for the resized copy. The two names come
     * from separate clock reads, so they can differ by a millisecond.
     */
    private void startPhotoActivity() {
        photoTaken = false;
        customPatrolPhotoPreview.setImageBitmap(null);
        customPatrolPhotoPreviewCnt.setVisibility(View.GONE);
        customPatrolPhotoScrollDown.setVisibility(View.GONE);
        if (currentPhotoFilePath!=null && !currentPhotoFilePath.equals("")) {
            File delPhoto = new File(currentPhotoFilePath);
            delPhoto.delete();
        }
        if (currentPhotoFilePathSmall!=null && !currentPhotoFilePathSmall.equals("")) {
            File delPhoto = new File(currentPhotoFilePathSmall);
            delPhoto.delete();
        }
        currentPhotoFilePath = "";
        currentPhotoFilePathSmall = "";
        if (currentPhotoFile!=null) {
            currentPhotoFile.delete();
            currentPhotoFile=null;
        }

        String customPatrolPhotosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/patrol/customPatrol";
        File customPatrolPhotosFolder = new File ( customPatrolPhotosFolderName );
        if ( !customPatrolPhotosFolder.exists() ) {
            customPatrolPhotosFolder.mkdirs();
        }

        String currentPhotoFileName = System.currentTimeMillis()+"_orig.jpg";
        String currentPhotoFileNameSmall = System.currentTimeMillis()+".jpg";
        currentPhotoFilePath = customPatrolPhotosFolderName+"/"+currentPhotoFileName;
        currentPhotoFilePathSmall = customPatrolPhotosFolderName+"/"+currentPhotoFileNameSmall;
        currentPhotoFile = new File(currentPhotoFilePath);

        // The paths are also saved in SharedPref, so onActivityResult and onPause can find the
        // files even if the static fields were lost with the process.
        sHP.setValue("customPatrolPhotoPath",currentPhotoFilePath);
        sHP.setValue("customPatrolPhotoPathSmall",currentPhotoFilePathSmall);

        // Installing a freshly built VmPolicy replaces the current one with no checks, so handing
        // a file Uri to the camera app does not raise FileUriExposedException.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // The camera app writes the full-size image to currentPhotoFile, and its result comes back
        // to onActivityResult under PHOTO_REQUEST.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile)), PHOTO_REQUEST);
        System.err.println(" currentPhotoFile: " + currentPhotoFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        photoTaken = false;
        if (requestCode == PHOTO_REQUEST) {
            if (currentPhotoFilePath==null || currentPhotoFilePath.equals("")) {
                currentPhotoFilePath = sHP.getValue("customPatrolPhotoPath");
            }
            if (currentPhotoFilePathSmall==null || currentPhotoFilePathSmall.equals("")) {
                currentPhotoFilePathSmall = sHP.getValue("customPatrolPhotoPathSmall");
            }
            if (currentPhotoFilePath!=null) {
                // The size limits come from the PATROLLOG_PHOTO_WIDHT and PATROLLOG_PHOTO_HEIGHT
                // preferences, which must be integer strings. On failure the original is deleted
                // and its path set to null, so the next capture has no old file to remove.
                if (ImageResizer.resize(currentPhotoFilePath, currentPhotoFilePathSmall, Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_WIDHT")), Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_HEIGHT")))) {
                    customPatrolPhotoPreview.setImageBitmap(BitmapFactory.decodeFile(currentPhotoFilePathSmall));
                    customPatrolPhotoPreviewCnt.setVisibility(View.VISIBLE);
                    customPatrolPhotoScrollDown.setVisibility(View.VISIBLE);
                    photoTaken = true;
                } else {
                    if (currentPhotoFilePath != null && !currentPhotoFilePath.equals("")) {
                        File delPhoto = new File(currentPhotoFilePath);
                        delPhoto.delete();
                    }
                    currentPhotoFilePath = null;
                    currentPhotoFile = null;
                }
            } else {
                customPatrolPhotoPreview.setImageBitmap(null);
                customPatrolPhotoPreviewCnt.setVisibility(View.GONE);
                customPatrolPhotoScrollDown.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {
        if (mPermissionHelper.processResults(this, requestCode, permissions, grantResults)) {
            customPatrolPhotoBtn.setBackgroundColor(0xFF129793);
        } else {
            customPatrolPhotoBtn.setBackgroundColor(0xFF515151);
            customPatrolPhotoPreviewCnt.setVisibility(View.GONE);
            customPatrolPhotoScrollDown.setVisibility(View.GONE);
        }
        updateUI();
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);
        updateFlashUI();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        hartBeat.cancel();
        FlashLightHelper.destroy();
        lights_button.setBackgroundColor(0xFF129793);
        GPSHelper.stopGPS(this);
        // Files are deleted at both the stored paths and the static paths, so leaving the screen
        // removes any photo not yet saved. A pause for the camera, the SOS or incident screen or
        // the display turning off keeps them for the save.
        if (!isFinishing()) return;
        if (!sHP.getValue("customPatrolPhotoPath").equals("")) {
            File delPhoto = new File(sHP.getValue("customPatrolPhotoPath"));
            delPhoto.delete();
        }
        if (!sHP.getValue("customPatrolPhotoPathSmall").equals("")) {
            File delPhoto = new File(sHP.getValue("customPatrolPhotoPathSmall"));
            delPhoto.delete();
        }
        sHP.setValue("customPatrolPhotoPath","");
        sHP.setValue("customPatrolPhotoPathSmall","");
        if (currentPhotoFilePath!=null && !currentPhotoFilePath.equals("")) {
            File delPhoto = new File(currentPhotoFilePath);
            delPhoto.delete();
        }
        if (currentPhotoFilePathSmall!=null && !currentPhotoFilePathSmall.equals("")) {
            File delPhoto = new File(currentPhotoFilePathSmall);
            delPhoto.delete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);
        hartBeat = new Timer();
        hartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = customPatrolActivity.this.msgHndlr.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("from", "hartBeat");
                bundle.putString("type", "tick");
                msg.setData(bundle);
                customPatrolActivity.this.msgHndlr.sendMessage(msg);
            }
        }, 0, 1000);
    }

}
