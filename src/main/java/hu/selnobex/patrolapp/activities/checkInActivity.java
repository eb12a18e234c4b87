/*
 * Runs the check-in screen, where the user must take a photo, record audio and choose yes or no on
 * reporting an extraordinary event, and may add a comment, before saving a patrol log entry with
 * the last GPS position and the photo and audio files as attachments. Taps go to the public click
 * handlers, and the camera result comes back through onActivityResult. A one-second Timer started
 * in onResume posts "tick" messages to msgHndlr, which calls updateUI to repaint the connection
 * state, clock and button colors from the boolean flags. File paths are kept in static fields and
 * mirrored in SharedPref so they survive the camera round trip. onPause deletes unsaved files only
 * when the screen is finishing.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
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
import hu.selnobex.patrolapp.tools.ImageResizer;
import hu.selnobex.patrolapp.tools.LogToFile;
import hu.selnobex.patrolapp.tools.PermissionHelper;
import hu.topcop.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class checkInActivity extends AppCompatActivity {

    private ImageView onlineIcon;
    private TextView onlineText;

    private TextView objDispName;
    private TextView checkInTime, checkInDate;

    private ScrollView checkInMainScroll;
    /**
     * Set true only in onActivityResult after a successful resize, and cleared when a new photo is
     * started or a result comes back.
     */
    private boolean photoTaken = false;
    /**
     * Set true when a recording is stopped, or in onActivityResult when a saved audio path exists;
     * cleared by startAudioRec, so saving is blocked while recording.
     */
    private boolean audioRecorded = false;
    /**
     * Decides whether the audio button starts or stops a recording; it takes the return value of
     * CustomAudioRec.startRecording.
     */
    private boolean isAudioRecording = false;

    /**
     * Set by either yes or no button and never cleared here; the save requires it.
     */
    private boolean extraOrdinaryDecissionMade = false;
    /**
     * Chooses the log type on save: true gives "checkInWithReport", false gives "checkIn".
     */
    private boolean ReportExtraOrdinary = false;
    /**
     * getAllGranted() gates the photo and audio actions and their button colors; handlers rebuild
     * it if it is null before requesting permissions again.
     */
    private PermissionHelper mPermissionHelper;
    private Button checkInSaveBtn;
    private Button checkInExtraOrdYesBtn;
    private Button checkInExtraOrdNoBtn;
    private ImageView checkInTextBtn;
    private ImageView checkInPhotoBtn;
    private ImageView checkInAudioBtn;
    private TextView checkInMsgTitle;
    private FrameLayout checkInMsgCnt;
    private EditText checkInComment;
    private ImageView checkInCommentTplBtn;
    private LinearLayout checkInPhotoPreviewCnt;
    private ImageView checkInPhotoPreview;
    private ImageView checkInPhotoScrollDown;
    private SharedPref sHP;

    /**
     * Holds the template dialog so the list's item listener can dismiss it after appending a
     * template.
     */
    private AlertDialog ad;
    /**
     * Created fresh in each onResume and cancelled in onPause; onPause assumes onResume has run.
     */
    private Timer hartBeat;


    private static final String TAG = "CUSTOM_checkInA";
    /**
     * Static, so once a debug login sets it in onCreate it stays true for later instances in the
     * same process; nothing here resets it.
     */
    private static boolean doDebug = false;
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    private static final int PHOTO_REQUEST = 1981;
    private InternetConnDetect netDetect;
    private WifiManager wifiManager;

    /**
     * The four path fields are static, so every instance in the process shares them and they
     * outlive a recreated activity; the SharedPref keys checkInPhotoPath, checkInPhotoPathSmall
     * and checkInAudioFilePath back them up when they are empty.
     */
    private static File currentPhotoFile;  //Current photo file
    private static String currentPhotoFilePath = ""; //Current photo file path
    private static String currentPhotoFilePathSmall = ""; //Resized photo file path
    private static String checkInAudioFilePath = "";


    //Messages from Threads
    private final Handler msgHndlr = new Handler() {
        // Runs on the thread that built the activity. Only a message whose Bundle has
        // from="hartBeat" and type="tick" triggers updateUI; any other message, including any the
        // GPS helper posts to this handler, falls through unhandled.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String msg_from = bundle.getString("from");
            String msg_type = bundle.getString("type");

            if (msg_from != null && msg_type != null) {
                switch (msg_from) {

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
        setContentView(R.layout.activity_checkin);

        sHP = new SharedPref(this);

        // A stored login of "debug1" or "debug2" turns on the Log.e tracing used in save, audio
        // and onPause.
        String[] cred = DbHelper.getLoginCredentials(this);
        if (cred[0] != null && (cred[0].equals("debug1") || cred[0].equals("debug2"))) {
            doDebug = true;
        }

        //Get Refs
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        checkInMainScroll = findViewById(R.id.checkInMainScroll);

        onlineIcon = findViewById(R.id.header_online_icon);
        onlineText = findViewById(R.id.header_online_text);

        // The GPS header is hidden on this screen when the layout contains it.
        FrameLayout gpsHeaderCnt = findViewById(R.id.gpsHeaderCnt);
        if (gpsHeaderCnt != null) {
            gpsHeaderCnt.setVisibility(View.GONE);
        }

        objDispName = findViewById(R.id.header_object_display_name);
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        //Check online status and Change Icons
        netDetect = new InternetConnDetect(this);
        // checkConn() refreshes hasActiveWifiConn, giving three states: connected over Wi-Fi,
        // connected without Wi-Fi, or offline. updateUI repeats the same check on every tick.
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

        checkInTime = findViewById(R.id.checkInTime);
        // Initial time and date; each tick later rewrites them with the current clock.
        checkInTime.setText(CustomFormatter.millisToTimeNoSec(System.currentTimeMillis()));

        checkInDate = findViewById(R.id.checkInDate);
        checkInDate.setText(CustomFormatter.millisToDate(System.currentTimeMillis()));

        checkInTextBtn = findViewById(R.id.checkInTextBtn);
        checkInPhotoBtn = findViewById(R.id.checkInPhotoBtn);
        checkInAudioBtn = findViewById(R.id.checkInAudioBtn);
        checkInExtraOrdYesBtn = findViewById(R.id.checkInExtraOrdYesBtn);
        checkInExtraOrdNoBtn = findViewById(R.id.checkInExtraOrdNoBtn);
        checkInMsgTitle = findViewById(R.id.checkInMsgTitle);
        checkInMsgCnt = findViewById(R.id.checkInMsgCnt);
        checkInComment = findViewById(R.id.checkInComment);
        checkInCommentTplBtn = findViewById(R.id.checkInCommentTplBtn);
        checkInPhotoPreviewCnt = findViewById(R.id.checkInPhotoPreviewCnt);
        checkInPhotoPreview = findViewById(R.id.checkInPhotoPreview);
        checkInPhotoScrollDown = findViewById(R.id.checkInPhotoScrollDown);
        checkInSaveBtn = findViewById(R.id.checkInSaveBtn);

        //Permission Checks
        mPermissionHelper = new PermissionHelper();
        // The user's answer arrives in onRequestPermissionsResult, which also repaints the photo
        // and audio buttons.
        mPermissionHelper.checkPermissions(this);

        //Init GPS
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

    }

    /**
     * Recomputes every indicator from the flags once per second on the handler's thread, so any
     * direct color change made elsewhere lasts at most until the next tick. The save button gets
     * 0xFF4F9739 only when photoTaken, audioRecorded and extraOrdinaryDecissionMade are all true;
     * e.g. photo taken but no audio gives 0xFFFF644B. Photo and audio buttons fall back to
     * 0xFF515151 while permissions are missing.
     */
    private void updateUI() {

        //Check online status and Change Icons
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

        checkInTime = findViewById(R.id.checkInTime);
        checkInTime.setText(CustomFormatter.millisToTimeNoSec(System.currentTimeMillis()));
        checkInDate = findViewById(R.id.checkInDate);
        checkInDate.setText(CustomFormatter.millisToDate(System.currentTimeMillis()));

        // The text button color depends only on whether the comment is empty, so typing or
        // clearing text shows up on the next tick.
        if (checkInComment.getText().toString().equals("")) {
            checkInTextBtn.setBackgroundColor(0xFF129793);
        } else {
            checkInTextBtn.setBackgroundColor(0xFF4F9739);
        }

        if (photoTaken) {
            if (audioRecorded) {
                if (extraOrdinaryDecissionMade) {
                    checkInSaveBtn.setBackgroundColor(0xFF4F9739);
                } else {
                    checkInSaveBtn.setBackgroundColor(0xFFFF644B);
                }
            } else {
                checkInSaveBtn.setBackgroundColor(0xFFFF644B);
            }

            // The preview and its scroll-down arrow are visible only while a resized photo exists.
            checkInPhotoBtn.setBackgroundColor(0xFF4F9739);
            checkInPhotoPreviewCnt.setVisibility(View.VISIBLE);
            checkInPhotoScrollDown.setVisibility(View.VISIBLE);
        } else {
            if (mPermissionHelper != null && mPermissionHelper.getAllGranted()) {
                checkInPhotoBtn.setBackgroundColor(0xFFFF644B);
                checkInPhotoPreviewCnt.setVisibility(View.GONE);
                checkInPhotoScrollDown.setVisibility(View.GONE);
            } else {
                checkInPhotoBtn.setBackgroundColor(0xFF515151);
                checkInPhotoPreviewCnt.setVisibility(View.GONE);
                checkInPhotoScrollDown.setVisibility(View.GONE);
            }

            checkInSaveBtn.setBackgroundColor(0xFFFF644B);
        }

        // The audio button follows the same three-way rule as the photo button: done, permitted
        // but not done, or no permission.
        if (audioRecorded) {
            checkInAudioBtn.setBackgroundColor(0xFF4F9739);

        } else {
            if (mPermissionHelper != null && mPermissionHelper.getAllGranted()) {
                checkInAudioBtn.setBackgroundColor(0xFFFF644B);
            } else {
                checkInAudioBtn.setBackgroundColor(0xFF515151);
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void toggleWifi(View v) {
        netDetect.checkConn();
        if (netDetect.hasActiveWifiConn) {
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
        netDetect.checkConn();
    }

    @SuppressWarnings("UnusedParameters")
    public void checkInExtraOrdYesClickHandler(View v) {
        extraOrdinaryDecissionMade = true;
        ReportExtraOrdinary = true;
        checkInExtraOrdYesBtn.setBackgroundColor(0xFFFF644B);
        checkInExtraOrdNoBtn.setBackgroundColor(0xFF515151);
    }

    @SuppressWarnings("UnusedParameters")
    public void checkInExtraOrdNoClickHandler(View v) {
        extraOrdinaryDecissionMade = true;
        ReportExtraOrdinary = false;
        checkInExtraOrdYesBtn.setBackgroundColor(0xFF515151);
        checkInExtraOrdNoBtn.setBackgroundColor(0xFF46B81E);
    }

    @SuppressWarnings("UnusedParameters")
    public void checkInTextClickHandler(View v) {
        if (checkInMsgCnt.getVisibility() == View.VISIBLE) {
            //If Msg cnt visible and empty, hide it...
            if (checkInComment.getText().toString().equals("")) {
                checkInMsgTitle.setVisibility(View.GONE);
                checkInMsgCnt.setVisibility(View.GONE);
                checkInComment.setVisibility(View.GONE);
                checkInCommentTplBtn.setVisibility(View.GONE);
            }
        } else {
            checkInMsgTitle.setVisibility(View.VISIBLE);
            checkInMsgCnt.setVisibility(View.VISIBLE);
            checkInComment.setVisibility(View.VISIBLE);
            checkInCommentTplBtn.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void checkInCommentTplClickHandler(View v) {
        final String[] templates = DbHelper.getTemplates(this, "checkin");
        if (templates.length == 0) {
            Toast.makeText(this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Get the layout inflater
            LayoutInflater inflater = this.getLayoutInflater();

            View templateSelectView = inflater.inflate(R.layout.activity_newincident_template_dialog, null);
            alertDialog.setView(templateSelectView);
            alertDialog.setTitle("Kérem válasszon!");

            ListView lv = templateSelectView.findViewById(R.id.templateList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listview_item, templates);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //Append Selected to commentText...
                    checkInComment.append(parent.getItemAtPosition(position).toString() + "\n");
                    ad.dismiss();
                }
            });
            ad = alertDialog.show();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void checkInPhotoClickHandler(View v) {

        //Check Permissions
        if (mPermissionHelper != null && mPermissionHelper.getAllGranted()) {

            if (photoTaken) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Ha folytatja, az előző fotó törlésre kerül!\nÚj fotót készít?")
                        .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startPhotoActivity();
                            }
                        })
                        .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                builder.create();
                builder.show();
            } else {
                startPhotoActivity();
            }
        } else {
            if (mPermissionHelper == null) {
                mPermissionHelper = new PermissionHelper();
            }
            mPermissionHelper.checkPermissions(this);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void checkInAudioClickHandler(View v) {

        //Check Permissions
        if (mPermissionHelper != null && mPermissionHelper.getAllGranted()) {

            if (isAudioRecording) {
                CustomAudioRec.stopRecording();
                isAudioRecording = false;

                checkInAudioBtn.setBackgroundColor(0xFF00FF00);
                checkInAudioBtn.setImageResource(R.drawable.ic_microphone);
                audioRecorded = true;

                // The finished path is kept in prefs before the field is cleared. Save reads it
                // from there, and onPause of a closing screen deletes whatever file
                // checkInAudioFilePath still names, so clearing it keeps the finished recording alive.
                sHP.setValue("checkInAudioFilePath", checkInAudioFilePath);
                checkInAudioFilePath = "";
                updateUI();

            } else {
                if (audioRecorded) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Ha folytatja, az előző felvétel törlésre kerül!\nÚj felvételt készít?")
                            .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startAudioRec();
                                }
                            })
                            .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });
                    builder.create();
                    builder.show();
                } else {
                    startAudioRec();
                }
            }

        } else {
            if (mPermissionHelper == null) {
                mPermissionHelper = new PermissionHelper();
            }
            mPermissionHelper.checkPermissions(this);
        }

    }

    @SuppressWarnings({"UnusedParameters", "ConstantConditions"})
    public void checkInSaveClickHandler(View v) {
        //Verify if photo, audio and extra ordinary are selected...
        if (!extraOrdinaryDecissionMade || !photoTaken || !audioRecorded || currentPhotoFilePathSmall.equals("") || sHP.getValue("checkInAudioFilePath").equals("")) {
            Toast.makeText(this, "A bejelentkezéshez Önnek fotót és hangfelvételt kell készítenie, valamint kiválasztania, hogy jelent-e rendkívüli eseményt!", Toast.LENGTH_LONG).show();
            if (doDebug) {
                Log.e(TAG, "currentPhotoFilePathSmall: " + currentPhotoFilePathSmall + " checkInAudioFilePath: " + checkInAudioFilePath);
            }
        } else {
            // The log type string is "checkIn" with "WithReport" appended when an extraordinary
            // event is reported; coordinates come from GPSHelper.lastLocation.
            int patrollogId = DbHelper.addPatrolLogEntry(this, "checkIn" + (ReportExtraOrdinary ? "WithReport" : ""), checkInComment.getText().toString(), 0, 0, GPSHelper.lastLocation.getLatitude(), GPSHelper.lastLocation.getLongitude());

            // A positive id means the entry was stored; otherwise an error toast appears and all
            // files and state are kept for another try.
            if (patrollogId > 0) {

                if (currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
                    DbHelper.addPatrollogAttachment(this, "image/jpg", patrollogId, currentPhotoFilePathSmall);
                    // Nulling the small path and clearing the audio field keep the attached files
                    // out of onPause's deletion when finish() runs; the original full-size photo
                    // path stays set, so that file is deleted.
                    currentPhotoFilePathSmall = null;

                    DbHelper.addPatrollogAttachment(this, "audio", patrollogId, sHP.getValue("checkInAudioFilePath"));
                    checkInAudioFilePath = "";
                }

                Toast.makeText(this, "A bejelentkezést rögzítettük.", Toast.LENGTH_LONG).show();
                // Clearing the stored paths stops the next check-in from restoring this one's
                // files in onActivityResult.
                sHP.setValue("checkInPhotoPath", "");
                sHP.setValue("checkInPhotoPathSmall", "");
                sHP.setValue("checkInAudioFilePath", "");
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, "Hiba a mentés során.", Toast.LENGTH_LONG).show();
            }
        }


    }

    @SuppressWarnings({"UnusedParameters"})
    public void BackClickHandler(View v) {
        setResult(RESULT_OK);
        finish();
    }

    @SuppressWarnings({"UnusedParameters"})
    public void SOSClickHandler(View v) {
        Intent intent = new Intent(this, SOSActivity.class);
        this.startActivity(intent);
    }

    @SuppressWarnings({"UnusedParameters"})
    public void checkInPhotoScrollDownClickHandler(View v) {
        // Scrolls the main scroll view to its end.
        checkInMainScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Resets the photo state and deletes the previous original, resized and pending files before
     * building new paths, so only one photo set exists at a time.
     */
    private void startPhotoActivity() {
        //Init and Start the photo activity
        photoTaken = false;
        checkInPhotoPreview.setImageBitmap(null);

        checkInPhotoPreviewCnt.setVisibility(View.GONE);
        checkInPhotoScrollDown.setVisibility(View.GONE);

        if (currentPhotoFilePath != null && !currentPhotoFilePath.equals("")) {
            File delPhoto = new File(currentPhotoFilePath);
            delPhoto.delete();
        }
        if (currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
            File delPhoto = new File(currentPhotoFilePathSmall);
            delPhoto.delete();
        }

        currentPhotoFilePath = "";
        currentPhotoFilePathSmall = "";

        if (currentPhotoFile != null) {
            currentPhotoFile.delete();
            currentPhotoFile = null;
        }

        // Photos go under the shared Pictures directory in patrol/checkIn/photos, created if
        // absent.
        String DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/checkIn/photos";
        String currentPhotoFileName;
        String currentPhotoFileNameSmall;
        File folder = new File(DIR);

        if (!folder.exists())
            folder.mkdirs(); // this creates a folder if it does not exist
        // Both names come from separate currentTimeMillis() calls, e.g. time T gives "T_orig.jpg"
        // for the camera output and "T.jpg" for the resized copy; the two numbers can differ if
        // the clock ticks between calls.
        currentPhotoFileName = System.currentTimeMillis() + "_orig" + ".jpg";
        currentPhotoFileNameSmall = System.currentTimeMillis() + ".jpg";
        currentPhotoFilePath = DIR + '/' + currentPhotoFileName;
        currentPhotoFilePathSmall = DIR + '/' + currentPhotoFileNameSmall;

        currentPhotoFile = new File(currentPhotoFilePath);
        // Stored so onActivityResult can recover the paths if the static fields are empty when the
        // camera returns.
        sHP.setValue("checkInPhotoPath", currentPhotoFilePath);
        sHP.setValue("checkInPhotoPathSmall", currentPhotoFilePathSmall);

        Toast.makeText(this, "Ha nem az előlapi kamera képét látja, akkor váltsa át a funkciógombbal!", Toast.LENGTH_LONG).show();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // The camera writes the full-size image straight to currentPhotoFile; the result comes
        // back under PHOTO_REQUEST.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile)), PHOTO_REQUEST);

        System.err.println(" currentPhotoFile: " + currentPhotoFile);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PHOTO_REQUEST) {
            photoTaken = false;
            if (currentPhotoFilePath == null || currentPhotoFilePath.equals("")) {
                currentPhotoFilePath = sHP.getValue("checkInPhotoPath");
            }
            if (currentPhotoFilePathSmall == null || currentPhotoFilePathSmall.equals("")) {
                currentPhotoFilePathSmall = sHP.getValue("checkInPhotoPathSmall");
            }
            if (checkInAudioFilePath == null || checkInAudioFilePath.equals("")) {
                checkInAudioFilePath = sHP.getValue("checkInAudioFilePath");
            }
            if (!checkInAudioFilePath.equals("")) {
                audioRecorded = true;
            }

            if (currentPhotoFilePath != null) {
                // Both size prefs must hold integer strings, since Integer.parseInt throws
                // otherwise.
                boolean resizeStatus = ImageResizer.resize(currentPhotoFilePath, currentPhotoFilePathSmall, Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_WIDHT")), Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_HEIGHT")));

                if (resizeStatus) {
                    checkInPhotoPreview.setImageBitmap(BitmapFactory.decodeFile(currentPhotoFilePathSmall));
                    checkInPhotoPreviewCnt.setVisibility(View.VISIBLE);
                    checkInPhotoScrollDown.setVisibility(View.VISIBLE);
                    photoTaken = true;
                } else {
                    // When the resize reports failure, the original, the resized copy and the
                    // pending file are deleted and both paths cleared, leaving photoTaken false.
                    LogToFile.write("Removing Photos...", "info");
                    if (currentPhotoFilePath != null && !currentPhotoFilePath.equals("")) {
                        File delPhoto = new File(currentPhotoFilePath);
                        delPhoto.delete();
                    }
                    if (currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
                        File delPhoto = new File(currentPhotoFilePathSmall);
                        delPhoto.delete();
                    }

                    currentPhotoFilePath = "";
                    currentPhotoFilePathSmall = "";

                    if (currentPhotoFile != null) {
                        currentPhotoFile.delete();
                        currentPhotoFile = null;
                    }
                }
            } else {
                // No original path means nothing to preview, so the preview is hidden.
                checkInPhotoPreview.setImageBitmap(null);
                checkInPhotoPreviewCnt.setVisibility(View.GONE);
                checkInPhotoScrollDown.setVisibility(View.GONE);
            }
        }
    }

    private void startAudioRec() {
        // Recordings go to Pictures/patrol/checkIn/audios with a millisecond-timestamp .mp4 name,
        // so each start gets a new path in checkInAudioFilePath.
        String DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/checkIn/audios";
        String currentAudioFileName;
        currentAudioFileName = System.currentTimeMillis() + ".mp4";
        checkInAudioFilePath = DIR + '/' + currentAudioFileName;
        File folder = new File(DIR);

        if (!folder.exists())
            folder.mkdirs(); // this creates a folder if it does not exist

        if (doDebug) {
            Log.e(TAG, " checkInAudioFilePath: " + checkInAudioFilePath);
        }

        // Recording only once the recorder has started; a declined overwrite starts nothing.
        isAudioRecording = CustomAudioRec.startRecording(checkInAudioFilePath);

        // The stop icon and color are set whether or not startRecording succeeded.
        checkInAudioBtn.setBackgroundColor(0xFFFF0000);
        checkInAudioBtn.setImageResource(R.drawable.ic_stop);
        audioRecorded = false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionHelper.processResults(this, requestCode, permissions, grantResults)) {
            checkInPhotoBtn.setBackgroundColor(0xFF129793);
            checkInAudioBtn.setBackgroundColor(0xFF129793);
        } else {
            checkInPhotoBtn.setBackgroundColor(0xFF515151);
            checkInPhotoPreviewCnt.setVisibility(View.GONE);
            checkInPhotoScrollDown.setVisibility(View.GONE);
            checkInAudioBtn.setBackgroundColor(0xFF515151);
        }

        //Init GPS
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Stop Timer
        hartBeat.cancel();

        //Stop GPS
        GPSHelper.stopGPS(this);

        // Files are cleaned up only when the screen closes: a pause for the camera, the SOS
        // screen or the display turning off keeps the photo and the recording for the save.
        if (isFinishing() && isAudioRecording) CustomAudioRec.stopRecording();
        if (isFinishing() && currentPhotoFilePath != null && !currentPhotoFilePath.equals("")) {
            File delPhoto = new File(currentPhotoFilePath);
            boolean res = delPhoto.delete();
            if (doDebug) {
                if (res) {
                    Log.e(TAG, "onPause - Removed Photo:" + currentPhotoFilePath);
                } else {
                    Log.e(TAG, "onPause - Missing Photo:" + currentPhotoFilePath);
                }
            }
        }
        if (isFinishing() && currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
            File delPhoto = new File(currentPhotoFilePathSmall);
            boolean res = delPhoto.delete();
            if (doDebug) {
                if (res) {
                    Log.e(TAG, "onPause - Removed Photo:" + currentPhotoFilePathSmall);
                } else {
                    Log.e(TAG, "onPause - Missing Photo:" + currentPhotoFilePathSmall);
                }
            }
        }

        // An unfinished recording's path, or a finished one restored after the camera: neither
        // was saved.
        if (isFinishing() && checkInAudioFilePath != null && !checkInAudioFilePath.equals("")) {
            File delPhoto = new File(checkInAudioFilePath);
            boolean res = delPhoto.delete();
            if (doDebug) {
                if (res) {
                    Log.e(TAG, "onPause - Removed Audio:" + checkInAudioFilePath);
                } else {
                    Log.e(TAG, "onPause - Missing Audio:" + checkInAudioFilePath);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        //Init GPS
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

        //HartBeat
        hartBeat = new Timer();
        // Delay 0 and period 1000 ms: the first tick is immediate, then one per second. The
        // TimerTask runs on the Timer's own thread, so it only posts a message and updateUI runs
        // on the handler's thread.
        hartBeat.schedule(new TimerTask() {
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
    }
}
