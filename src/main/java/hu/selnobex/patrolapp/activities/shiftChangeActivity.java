/*
 * Runs a shift-change screen where the guard must take a photo, record audio and answer a yes/no
 * question about reporting an extraordinary event before the change can be saved. Handlers bound
 * from the layout set boolean flags and file paths. A one-second Timer posts messages to msgHndlr
 * on the UI thread, which calls updateUI to recolour the buttons from those flags and refresh the
 * clock and connection header. Photo and audio paths live in static fields and are mirrored into
 * SharedPref so they can be recovered after the camera returns. Saving writes a patrol log row and
 * its attachments through DbHelper; when the screen finishes, onPause deletes any file whose path
 * is still held in a field.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.audio.CustomAudioRec;
import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.gps.GPSHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.ImageResizer;
import hu.selnobex.patrolapp.tools.PermissionHelper;
import hu.topcop.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The public handlers that take a single View have the signature Android requires for onClick
 * attributes in a layout; nothing in this class registers them as listeners itself.
 */
public class shiftChangeActivity extends AppCompatActivity {
    private static final String TAG = "CUSTOM_shiftChangeA";

    //VARS
    private SharedPref sHP;
    private WifiManager wifiManager;
    private InternetConnDetect netDetect;
    private TextView objDispName;
    private ImageView onlineIcon;
    private TextView onlineText;
    private TextView shiftChangeTime;
    private TextView shiftChangeDate;
    private ImageView shiftChangeTextBtn;
    private ImageView shiftChangePhotoBtn;
    private ImageView shiftChangeAudioBtn;
    private Button shiftChangeExtraOrdYesBtn;
    private Button shiftChangeExtraOrdNoBtn;
    private TextView shiftChangeMsgTitle;
    private FrameLayout shiftChangeMsgCnt;
    private EditText shiftChangeComment;
    private ImageView shiftChangeCommentTplBtn;
    private LinearLayout shiftChangePhotoPreviewCnt;
    private ImageView shiftChangePhotoPreview;
    private ImageView shiftChangePhotoScrollDown;
    private Button shiftChangeSaveBtn;
    private ScrollView shiftChangeMainScroll;
    /**
     * Drives the one-second UI refresh. It is created in onResume and cancelled in onPause, so it
     * only ticks while the screen is in front. A cancelled Timer cannot accept new tasks, which is
     * why onResume builds a fresh one each time.
     */
    private Timer hartBeat;

    /**
     * Static, so once a matching login turns it on it stays on for the rest of the process,
     * including later openings of this screen.
     */
    private static boolean doDebug = false;

    //TEMPLATE DIALOG VARS
    private AlertDialog ad; //dialogBox for templates

    /**
     * Its getAllGranted result decides whether the photo and audio taps do their work or ask for
     * permissions again, and which background colour updateUI gives those two buttons.
     */
    private PermissionHelper mPermissionHelper; //helper for permissions

    /**
     * photoTaken, audioRecorded and extraOrdinaryDecissionMade must all be true before the save
     * goes ahead. isAudioRecording only tracks whether the recorder is running, and
     * ReportExtraOrdinary picks the log entry type.
     */
    private boolean photoTaken = false;
    private boolean audioRecorded = false;
    private boolean isAudioRecording = false;
    private boolean extraOrdinaryDecissionMade = false;
    private boolean ReportExtraOrdinary = false;

    //PHOTO VARS
    private static final int PHOTO_REQUEST = 1981;
    /**
     * The photo and audio paths are static, so they outlive a recreated activity within the same
     * process. An empty string means no file, and every reader treats null the same way before
     * using a path.
     */
    private static File currentPhotoFile;
    private static String currentPhotoFilePath = "";
    private static String currentPhotoFilePathSmall = "";

    //VOICE REC.
    private static String shiftChangeAudioFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shiftchange);
        sHP = new SharedPref(shiftChangeActivity.this);
        // The first element of the returned array is compared against two fixed account names; the
        // null check keeps equals from running on a missing value.
        String[] cred = DbHelper.getLoginCredentials(shiftChangeActivity.this);
        if(cred[0] != null) {
            if (cred[0].equals("debug1") || cred[0].equals("debug2")) {
                doDebug = true;
            }
        }

        //Get the wifiManager object
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        shiftChangeMainScroll = (ScrollView) findViewById(R.id.shiftChangeMainScroll);
        //get Views
        {
            onlineIcon = (ImageView) findViewById(R.id.header_online_icon);
            onlineText = (TextView) findViewById(R.id.header_online_text);
            // The GPS block of the shared header is hidden on this screen. The null check lets a
            // layout without that block still load.
            FrameLayout gpsHeaderCnt = (FrameLayout) findViewById(R.id.gpsHeaderCnt);
            if (gpsHeaderCnt != null) {
                gpsHeaderCnt.setVisibility(View.GONE);
            }

            objDispName = (TextView) findViewById(R.id.header_object_display_name);
            objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

            //INTERNET
            netDetect = new InternetConnDetect(shiftChangeActivity.this);
            // checkConn refreshes hasActiveWifiConn, so the flag is read only after the call. Wifi
            // gives the online icon, a connection without wifi gives the mobile-network icon, and
            // no connection gives the offline icon; updateUI repeats the same choice every second.
            if (netDetect.checkConn()) {
                if(netDetect.hasActiveWifiConn){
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

            shiftChangeTime = (TextView) findViewById(R.id.shiftChangeTime);
            // The time and date are set once here so the header is filled before the first
            // heartbeat tick; updateUI then rewrites them each second.
            shiftChangeTime.setText(CustomFormatter.millisToTimeNoSec(System.currentTimeMillis()));
            shiftChangeDate = (TextView) findViewById(R.id.shiftChangeDate);
            shiftChangeDate.setText(CustomFormatter.millisToDate(System.currentTimeMillis()));

            shiftChangeTextBtn = (ImageView) findViewById(R.id.shiftChangeTextBtn);

            shiftChangePhotoBtn = (ImageView) findViewById(R.id.shiftChangePhotoBtn);

            shiftChangeAudioBtn = (ImageView) findViewById(R.id.shiftChangeAudioBtn);

            shiftChangeExtraOrdYesBtn = (Button) findViewById(R.id.shiftChangeExtraOrdYesBtn);
            shiftChangeExtraOrdNoBtn = (Button) findViewById(R.id.shiftChangeExtraOrdNoBtn);

            shiftChangeMsgTitle = (TextView) findViewById(R.id.shiftChangeMsgTitle);
            shiftChangeMsgCnt = (FrameLayout) findViewById(R.id.shiftChangeMsgCnt);
            shiftChangeComment = (EditText) findViewById(R.id.shiftChangeComment);
            shiftChangeCommentTplBtn = (ImageView) findViewById(R.id.shiftChangeCommentTplBtn);

            shiftChangePhotoPreviewCnt = (LinearLayout) findViewById(R.id.shiftChangePhotoPreviewCnt);
            shiftChangePhotoPreview = (ImageView) findViewById(R.id.shiftChangePhotoPreview);
            shiftChangePhotoScrollDown = (ImageView) findViewById(R.id.shiftChangePhotoScrollDown);

            shiftChangeSaveBtn = (Button) findViewById(R.id.shiftChangeSaveBtn);
        }
        //PERMISSION INIT
        mPermissionHelper = new PermissionHelper();
        // Requests any missing permissions at start; the answer comes back through
        // onRequestPermissionsResult, which recolours the buttons and restarts GPS.
        mPermissionHelper.checkPermissions(shiftChangeActivity.this);

        //GPS INIT
        GPSHelper.stopGPS(shiftChangeActivity.this);
        // GPS is stopped first so any earlier listener is dropped before initGPS receives msgHndlr
        // and startGPS begins updates. The save later reads its coordinates from
        // GPSHelper.lastLocation.
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(shiftChangeActivity.this);
    }

    /**
     * Called from msgHndlr on every heartbeat tick. Each second it derives all button colours
     * again from the flags, so any colour another method sets can be overwritten within a second.
     */
    private void updateUI(){
        if (netDetect.checkConn()) {
            if(netDetect.hasActiveWifiConn){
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

        // The clock omits seconds, so the once-a-second refresh shows a new minute at most one
        // second after it begins.
        shiftChangeTime = (TextView) findViewById(R.id.shiftChangeTime);
        shiftChangeTime.setText(CustomFormatter.millisToTimeNoSec(System.currentTimeMillis()));
        shiftChangeDate = (TextView) findViewById(R.id.shiftChangeDate);
        shiftChangeDate.setText(CustomFormatter.millisToDate(System.currentTimeMillis()));

        // The text button gets one colour while the comment is empty and another as soon as any
        // text is typed or a template is appended.
        if(shiftChangeComment.getText().toString().equals("")){
            shiftChangeTextBtn.setBackgroundColor(0xff129793);
        } else {
            shiftChangeTextBtn.setBackgroundColor(0xff4f9739);
        }
        //Mentés Gomb
        if(photoTaken) {
            if(audioRecorded) {
                //Szolgálatváltás rögzítése If Photo recorded AND audio AND EXTRA_ORDINARY_DECISSION_MADE
                if(extraOrdinaryDecissionMade) {
                    shiftChangeSaveBtn.setBackgroundColor(0xff4f9739);
                } else {
                    shiftChangeSaveBtn.setBackgroundColor(0xffff644b);
                }
            } else {
                //Hangfelvétel szükséges piros mentés gomb
                shiftChangeSaveBtn.setBackgroundColor(0xffff644b);
            }
            //Fényképezés Gomb
            shiftChangePhotoBtn.setBackgroundColor(0xff4f9739);
            //Preview
            shiftChangePhotoPreviewCnt.setVisibility(View.VISIBLE);
            shiftChangePhotoScrollDown.setVisibility(View.VISIBLE);
        } else {
            //Kép nélkül -> Szolgálatváltás rögzítése -> piros
            if(mPermissionHelper != null && mPermissionHelper.getAllGranted()) {
                shiftChangePhotoBtn.setBackgroundColor(0xffff644b);
                shiftChangePhotoPreviewCnt.setVisibility(View.GONE);
                shiftChangePhotoScrollDown.setVisibility(View.GONE);
            } else {
                shiftChangePhotoBtn.setBackgroundColor(0xff515151);
                shiftChangePhotoPreviewCnt.setVisibility(View.GONE);
                shiftChangePhotoScrollDown.setVisibility(View.GONE);
            }
            shiftChangeSaveBtn.setBackgroundColor(0xffff644b);
        }
        //HANGFELVÉTELI BUTTON
        if(audioRecorded) {
            shiftChangeAudioBtn.setBackgroundColor(0xff4f9739);
        } else {
            if(mPermissionHelper != null && mPermissionHelper.getAllGranted()) {
                shiftChangeAudioBtn.setBackgroundColor(0xffff644b);
            } else {
                shiftChangeAudioBtn.setBackgroundColor(0xff515151);
            }
        }
    }

    /**
     * checkConn runs first to refresh hasActiveWifiConn, then wifi is switched to the opposite
     * state. The header itself changes on the next updateUI tick, not here.
     */
    public void toggleWifi(View v) {
        netDetect.checkConn();
        if(netDetect.hasActiveWifiConn){
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
        netDetect.checkConn();
    }

    /**
     * Either answer sets extraOrdinaryDecissionMade, which the save requires; ReportExtraOrdinary
     * then chooses the log entry type. updateUI never touches these two buttons, so their colours
     * stay until the other answer is tapped.
     */
    public void shiftChangeExtraOrdYesClickHandler(View v){
        extraOrdinaryDecissionMade = true;
        ReportExtraOrdinary = true;
        shiftChangeExtraOrdYesBtn.setBackgroundColor(0xffff644b);
        shiftChangeExtraOrdNoBtn.setBackgroundColor(0xff515151);
    }

    public void shiftChangeExtraOrdNoClickHandler(View v){
        extraOrdinaryDecissionMade = true;
        ReportExtraOrdinary = false;
        shiftChangeExtraOrdYesBtn.setBackgroundColor(0xff515151);
        shiftChangeExtraOrdNoBtn.setBackgroundColor(0xff46b81e);
    }

    /**
     * Opens the comment panel when it is hidden. A second tap collapses it only while the comment
     * is empty, so typed text is never hidden.
     */
    public void shiftChangeTextClickHandler(View v){
        if(shiftChangeMsgCnt.getVisibility() == View.VISIBLE) {
            if(shiftChangeComment.getText().toString().equals("")) {
                shiftChangeMsgTitle.setVisibility(View.GONE);
                shiftChangeMsgCnt.setVisibility(View.GONE);
                shiftChangeComment.setVisibility(View.GONE);
                shiftChangeCommentTplBtn.setVisibility(View.GONE);
            }
        } else {
            shiftChangeMsgTitle.setVisibility(View.VISIBLE);
            shiftChangeMsgCnt.setVisibility(View.VISIBLE);
            shiftChangeComment.setVisibility(View.VISIBLE);
            shiftChangeCommentTplBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Templates are loaded from DbHelper under the shft_chg key, and an empty result only shows a
     * toast. Each pick appends the template plus a newline, so two picks give two lines in the
     * comment.
     */
    public void shiftChangeCommentTplClickHandler(View v){
        String[] templates = DbHelper.getTemplates(shiftChangeActivity.this, "shft_chg");
        if(templates.length == 0){
            Toast.makeText(shiftChangeActivity.this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(shiftChangeActivity.this);
            View templateSelectView = getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog, null);
            alertDialog.setView(templateSelectView);
            alertDialog.setTitle("Kérem válasszon!");

            ListView lv = (ListView) templateSelectView.findViewById(R.id.templateList);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(shiftChangeActivity.this, R.layout.listview_item, templates);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    shiftChangeComment.append(parent.getItemAtPosition(position).toString() + "\n");
                    // ad is assigned from show below; a list item can only be clicked after the
                    // dialog is shown, so ad is set by then.
                    ad.dismiss();
                }
            });
            ad = alertDialog.show();
        }

    }

    /**
     * With permissions granted, an existing photo needs confirmation because startPhotoActivity
     * deletes it. Without them, the tap requests permissions again and no photo is taken.
     */
    public void shiftChangePhotoClickHandler(View v){
        if (mPermissionHelper != null && mPermissionHelper.getAllGranted()) {
            // code requiring permission_granted
            if(photoTaken) {
                AlertDialog.Builder builder = new AlertDialog.Builder(shiftChangeActivity.this);
                builder.setMessage("Ha folytatja, az előző fotó törlésre kerül!\nÚj fotót készít?")
                        .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startPhotoActivity();
                            }
                        })
                        .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //DO NOTHING
                            }
                        });
                builder.create();
                builder.show();
            } else {
                startPhotoActivity();
            }
        } else {
            if (mPermissionHelper == null){
                mPermissionHelper = new PermissionHelper();
            }
            mPermissionHelper.checkPermissions(shiftChangeActivity.this); //call for permissions
        }
    }

    /**
     * One button both starts and stops recording. While isAudioRecording is true, a tap stops the
     * recorder and marks audioRecorded; otherwise it starts a new recording, asking first if a
     * finished one exists.
     */
    public void shiftChangeAudioClickHandler(View v){
        if (mPermissionHelper != null && mPermissionHelper.getAllGranted()) {
            //ELEINDÍTJUK HA NEM RÖGZÍTÜNK ÉPPEN (isAudioRecording)
            if(isAudioRecording) {
                CustomAudioRec.stopRecording();
                isAudioRecording = false;
                shiftChangeAudioBtn.setBackgroundColor(Color.GREEN);
                shiftChangeAudioBtn.setImageResource(R.drawable.ic_microphone);
                audioRecorded = true;

                // The finished recording's path is kept only in SharedPref, and the field is
                // emptied. onPause of a closing screen deletes whatever path the field still
                // holds, so only an unfinished recording is removed.
                sHP.setValue("shiftChangeAudioFilePath", shiftChangeAudioFilePath);
                shiftChangeAudioFilePath = "";
                updateUI();
            } else {
                if(audioRecorded) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(shiftChangeActivity.this);
                    builder.setMessage("Ha folytatja, az előző felvétel törlésre kerül!\nÚj felvételt készít?")
                            .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    startAudioRec();
                                }
                            })
                            .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //no recording was started, keep the previous one
                                    isAudioRecording = false;
                                }
                            });
                    builder.create();
                    builder.show();
                } else {
                    startAudioRec();
                }
            }
        } else {
            if (mPermissionHelper == null){
                mPermissionHelper = new PermissionHelper();
            }
            mPermissionHelper.checkPermissions(shiftChangeActivity.this); //call for permissions
        }
    }

    /**
     * Saving needs all three flags plus a non-empty small-photo path and a stored audio path. The
     * audio path is read from SharedPref because stopping a recording empties the field.
     */
    public void shiftChangeSaveClickHandler(View v){
        if(     extraOrdinaryDecissionMade && //choosed extra_ordinary or not
                photoTaken && //has photo
                audioRecorded && //has audio
                !currentPhotoFilePathSmall.equals("") && //small photo path not empty
                !sHP.getValue("shiftChangeAudioFilePath").equals("") //audio file path exists
                ){
            //MENT
            //add to local DB
            int patrollogId = DbHelper.addPatrolLogEntry(shiftChangeActivity.this, "shiftChg"+(ReportExtraOrdinary?"WithReport":""), shiftChangeComment.getText().toString(), 0, 0, GPSHelper.lastLocation.getLatitude(), GPSHelper.lastLocation.getLongitude());
            //ADD photo to DB
            if (patrollogId > 0){
                // addPatrolLogEntry returns the new row id, and only a value above zero counts as
                // success. The entry type is shiftChg, or shiftChgWithReport when Yes was chosen.
                if (currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
                    DbHelper.addPatrollogAttachment(shiftChangeActivity.this, "image/jpg", patrollogId, currentPhotoFilePathSmall);
                    // Nulling the small path keeps onPause from deleting the resized photo now
                    // attached to the log. The full-size path is still set, so onPause deletes
                    // that file once finish runs.
                    currentPhotoFilePathSmall = null;
                    //ADD AUDIO TO DB
                    DbHelper.addPatrollogAttachment(shiftChangeActivity.this, "audio", patrollogId, sHP.getValue("shiftChangeAudioFilePath"));
                    // With the field empty, onPause leaves the attached recording on disk.
                    shiftChangeAudioFilePath = "";
                }

                Toast.makeText(shiftChangeActivity.this, "A szolgálatváltást rögzítettük.", Toast.LENGTH_LONG).show();

                // Clearing the stored paths keeps onActivityResult from restoring this shift
                // change's files into a later one.
                sHP.setValue("shiftChangePhotoPath", "");
                sHP.setValue("shiftChangePhotoPathSmall", "");
                sHP.setValue("shiftChangeAudioFilePath", "");

                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(shiftChangeActivity.this, "Hiba a mentés során.", Toast.LENGTH_LONG).show();
            }
        } else {
            //Szolgálatváltás rögzítése BUTTON CLICKED BUT WITHOUT REQUIRMENTS
            Toast.makeText(shiftChangeActivity.this, "A szolgálatváltáshoz Önnek fotót és hangfelvételt kell készítenie, valamint kiválasztania, hogy jelent-e rendkívüli eseményt!", Toast.LENGTH_LONG).show();
            // Logs the field, which is empty after a stopped recording; the value the save checks
            // is the one in SharedPref.
            if(doDebug) {
                Log.e(TAG, "currentPhotoFilePathSmall: " + currentPhotoFilePathSmall + " shiftChangeAudioFilePath: " + shiftChangeAudioFilePath);
            }
        }
    }

    public void BackClickHandler(View v){
        // Back also returns RESULT_OK, so the result code alone does not distinguish a save from a
        // back tap.
        setResult(RESULT_OK);
        finish();
    }

    public void SOSClickHandler(View v){
        Intent intent = new Intent(shiftChangeActivity.this, SOSActivity.class);
        startActivity(intent);
    }

    /**
     * Scrolls to the bottom of the page, where the photo preview sits.
     */
    public void shiftChangePhotoScrollDownClickHandler(View v){
        shiftChangeMainScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Resets the photo state, deletes earlier photo files and launches the system camera with a
     * new output path. Names come from the clock: a reading of 1234 gives 1234_orig.jpg for the
     * camera output and 1234.jpg for the resized copy. They come from two separate clock reads, so
     * the numbers can differ.
     */
    private void startPhotoActivity() {
        Log.e(TAG, "startPhotoActivity");
        photoTaken = false;
        shiftChangePhotoPreview.setImageBitmap(null);
        shiftChangePhotoPreviewCnt.setVisibility(View.GONE);
        shiftChangePhotoScrollDown.setVisibility(View.GONE);

        if(currentPhotoFilePath != null && !currentPhotoFilePath.equals("")) {
            File delPhoto = new File(currentPhotoFilePath);
            delPhoto.delete();
        }
        if(currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
            File delPhoto = new File(currentPhotoFilePathSmall);
            delPhoto.delete();
        }
        currentPhotoFilePath = "";
        currentPhotoFilePathSmall = "";
        if(currentPhotoFile != null) {
            currentPhotoFile.delete();
            currentPhotoFile = null;
        }
        String currentPhotoFilePathNew = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/shiftChange/photos";
        File mediaStorageDir = new File(currentPhotoFilePathNew);
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
        String currentPhotoFileName = System.currentTimeMillis() + "_orig.jpg";
        String currentPhotoFileNameSmall = System.currentTimeMillis() + ".jpg";
        currentPhotoFilePath =
                currentPhotoFilePathNew + "/" + currentPhotoFileName;
        currentPhotoFilePathSmall =
                currentPhotoFilePathNew + "/" + currentPhotoFileNameSmall;

        Log.e(TAG, "authority: hu.topcop." + getLocalClassName() + ".provider");
        currentPhotoFile = new File(currentPhotoFilePath);
        // The paths are stored because the static fields start empty again if the process is
        // recreated while the camera app is in front; onActivityResult reads them back.
        sHP.setValue("shiftChangePhotoPath", currentPhotoFilePath);
        sHP.setValue("shiftChangePhotoPathSmall", currentPhotoFilePathSmall);
        Toast.makeText(shiftChangeActivity.this, "Ha nem az előlapi kamera képét látja, akkor váltsa át a funkciógombbal!", Toast.LENGTH_LONG).show();
        // A freshly built VmPolicy has no file-URI exposure check, so passing Uri.fromFile to the
        // camera app does not throw FileUriExposedException on newer Android versions.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Log.e(TAG, "startActivityForResult: " + PHOTO_REQUEST);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile)), PHOTO_REQUEST);
        System.err.println(" currentPhotoFile: " + currentPhotoFile );
    }

    /**
     * Only PHOTO_REQUEST is handled, and the result code is not read. Success depends on
     * ImageResizer.resize: a true return shows the preview and sets photoTaken, while any other
     * outcome deletes every photo file and clears the paths.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        if(requestCode == PHOTO_REQUEST) {
            photoTaken = false;
            // Empty fields are refilled from SharedPref, covering a process that was recreated
            // during the camera round trip.
            if(currentPhotoFilePath == null || currentPhotoFilePath.equals("")) {
                currentPhotoFilePath = sHP.getValue("shiftChangePhotoPath");
            }
            if(currentPhotoFilePathSmall == null || currentPhotoFilePathSmall.equals("")) {
                currentPhotoFilePathSmall = sHP.getValue("shiftChangePhotoPathSmall");
            }
            if(shiftChangeAudioFilePath == null || shiftChangeAudioFilePath.equals("")) {
                shiftChangeAudioFilePath = sHP.getValue("shiftChangeAudioFilePath");
            }
            // Any non-empty audio path, whether from the field or from SharedPref, sets
            // audioRecorded. A recording finished before the photo therefore still counts
            // afterwards.
            if(!shiftChangeAudioFilePath.equals("")) {
                audioRecorded = true;
            }

            if(currentPhotoFilePath != null){
                // The target size comes from SharedPref as text; a missing or non-numeric value
                // makes parseInt throw NumberFormatException.
                if(ImageResizer.resize(currentPhotoFilePath, currentPhotoFilePathSmall, Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_WIDHT")), Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_HEIGHT")))){
                    shiftChangePhotoPreview.setImageBitmap(BitmapFactory.decodeFile(currentPhotoFilePathSmall));
                    shiftChangePhotoPreviewCnt.setVisibility(View.VISIBLE);
                    shiftChangePhotoScrollDown.setVisibility(View.VISIBLE);
                    photoTaken = true;
                } else {
                    //DELETE EVERY PHOTO FILE
                    if(currentPhotoFilePath != null && !currentPhotoFilePath.equals("")) {
                        File delPhoto = new File(currentPhotoFilePath);
                        delPhoto.delete();
                    }
                    if(currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
                        File delPhoto = new File(currentPhotoFilePathSmall);
                        delPhoto.delete();
                    }
                    currentPhotoFilePath = "";
                    currentPhotoFilePathSmall = "";
                    if(currentPhotoFile != null) {
                        currentPhotoFile.delete();
                        currentPhotoFile = null;
                    }
                }
            } else {
                shiftChangePhotoPreview.setImageBitmap(null);
                shiftChangePhotoPreviewCnt.setVisibility(View.GONE);
                shiftChangePhotoScrollDown.setVisibility(View.GONE);
                Log.e(TAG, "currentPhotoFilePath is null !!!");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The audio folder sits beside the photos under the public Pictures directory, and the name
     * comes from the clock, so a reading of 1234 gives 1234.mp4.
     */
    private void startAudioRec(){
        //START AUDIO RECORDING
        String shiftChangeAudiosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/shiftChange/audios";
        String shiftChangeAudioFileName = System.currentTimeMillis() + ".mp4";
        shiftChangeAudioFilePath = shiftChangeAudiosFolderName + "/" + shiftChangeAudioFileName;

        File mediaStorageDirAudio = new File(shiftChangeAudiosFolderName);
        if (!mediaStorageDirAudio.exists()){
            mediaStorageDirAudio.mkdirs();
        }

        if(doDebug) {
            Log.e(TAG, " shiftChangeAudioFilePath: " + shiftChangeAudioFilePath);
        }

        // Recording only once the recorder has started; a dismissed overwrite starts nothing.
        isAudioRecording = CustomAudioRec.startRecording(shiftChangeAudioFilePath);
        shiftChangeAudioBtn.setBackgroundColor(Color.RED);
        shiftChangeAudioBtn.setImageResource(R.drawable.ic_stop);

        // audioRecorded stays false until the stop tap, so the save button keeps the colour for
        // missing items while recording.
        audioRecorded = false;
    }

    /**
     * A true return from processResults is the all-granted branch. The colours chosen here last
     * only until the next updateUI tick. GPS is restarted after either outcome, so initGPS and
     * startGPS run again under the permissions that now hold.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(mPermissionHelper.processResults(shiftChangeActivity.this, requestCode, permissions, grantResults)){
            //ALL PERMISSIONS GOT
            //Fénykép gomb
            shiftChangePhotoBtn.setBackgroundColor(0xff129793);
            //Hangfelvétel
            shiftChangeAudioBtn.setBackgroundColor(0xff129793);
            //Fényképezés Gomb
            shiftChangePhotoBtn.setBackgroundColor(0xff129793);
            //HANGFELVÉTELI BUTTON
            shiftChangeAudioBtn.setBackgroundColor(0xff129793);
        } else {
            //Fényképezés Gomb
            shiftChangePhotoBtn.setBackgroundColor(0xff515151);
            shiftChangePhotoPreviewCnt.setVisibility(View.GONE);
            shiftChangePhotoScrollDown.setVisibility(View.GONE);
            //HANGFELVÉTELI BUTTON
            shiftChangeAudioBtn.setBackgroundColor(0xff515151);
            //Fényképezés Gomb
            shiftChangePhotoBtn.setBackgroundColor(0xff515151);
            shiftChangePhotoPreviewCnt.setVisibility(View.GONE);
            //Fotó görgetés gomb
            shiftChangePhotoScrollDown.setVisibility(View.GONE);
            //HANGFELVÉTELI BUTTON
            shiftChangeAudioBtn.setBackgroundColor(0xff515151);
        }
        GPSHelper.stopGPS(shiftChangeActivity.this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(shiftChangeActivity.this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause(){
        super.onPause();
        // The Timer and GPS stop on every pause, including trips to the camera; onResume starts
        // both again.
        hartBeat.cancel();
        GPSHelper.stopGPS(shiftChangeActivity.this);
        //DELETE USELESS FILES, only when the screen closes: a pause for the camera, the SOS screen
        //or the display turning off keeps the photo and the recording for the save
        if(isFinishing() && isAudioRecording) CustomAudioRec.stopRecording();
        //DELETE EVERY CREATED PHOTO
        if(isFinishing() && currentPhotoFilePath != null && !currentPhotoFilePath.equals("")) {
            // delete returns false if the file is already gone; the result matters only for the
            // debug log.
            File delPhoto = new File(currentPhotoFilePath);
            boolean delRet = delPhoto.delete();
            if(doDebug) {
                if (delRet) {
                    Log.e(TAG, "Removed Photo:" + currentPhotoFilePath);
                } else {
                    Log.e(TAG, "Missing Photo:" + currentPhotoFilePath);
                }
            }
        }

        if(isFinishing() && currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")) {
            File delPhoto = new File(currentPhotoFilePathSmall);
            boolean delRet = delPhoto.delete();
            if(doDebug) {
                if (delRet) {
                    Log.e(TAG, "Removed PhotoSmall:" + currentPhotoFilePathSmall);
                } else {
                    Log.e(TAG, "Missing PhotoSmall:" + currentPhotoFilePathSmall);
                }
            }
        }

        //DELETE EVERY CREATED AUDIO
        if(isFinishing() && shiftChangeAudioFilePath != null && !shiftChangeAudioFilePath.equals("")) {
            // Only a path still held in the field is deleted here. After a stop or a save the
            // field is empty, so a finished recording is kept.
            File delPhoto = new File(shiftChangeAudioFilePath);
            boolean delRet = delPhoto.delete();
            if(doDebug) {
                if (delRet) {
                    Log.e(TAG, "Removed Audio:" + shiftChangeAudioFilePath);
                } else {
                    Log.e(TAG, "Missing Audio:" + shiftChangeAudioFilePath);
                }
            }
        }
    }

    /**
     * Reloads the header name, restarts GPS and starts a new heartbeat. The first tick is
     * immediate (delay 0) and later ticks follow every 1000 ms. TimerTask runs on the Timer's own
     * thread, so it posts a message instead of touching views.
     */
    @Override
    public void onResume(){
        super.onResume();
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(shiftChangeActivity.this);
        hartBeat = new Timer();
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

    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so handleMessage runs there and may update views. A message needs both from and
     * type, and only hartBeat with tick triggers updateUI; anything else is ignored.
     */
    private final Handler msgHndlr = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String from = bundle.getString("from");
            String type = bundle.getString("type");
            if(from == null || type == null) return;
            switch(from){
                case "hartBeat" :{
                    switch(type){
                        case "tick" :{
                            updateUI();
                            break;
                        }
                    }
                    break;
                }
            }

        }
    };
}
