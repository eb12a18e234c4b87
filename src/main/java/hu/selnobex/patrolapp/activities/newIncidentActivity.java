/*
 * Drives one incident record through creation, editing and read-only viewing, together with its
 * photo, audio and video attachments. onCreate picks the incident id from the intent extra, from
 * the id remembered in SharedPref under "appstatus.incidentId", or from a newly created database
 * row, then loads it and locks the form when its status is 1 or 2. updateUI rebuilds the
 * attachment table from the database and recolours the capture and save buttons by comparing
 * per-type counters with limits read from SharedPref. Photos and videos come back from external
 * camera activities through onActivityResult, while audio is recorded in place through
 * CustomAudioRec; each stored file becomes an attachment row and triggers updateUI. While the
 * screen is resumed, a one-second Timer posts ticks to msgHndlr, which refreshes the network
 * indicator and autosaves the draft; onPause saves once more and cancels the timer.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.MediaController;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.audio.CustomAudioPlay;
import hu.selnobex.patrolapp.audio.CustomAudioRec;
import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.dao.incidentDetailsDAO;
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

public class newIncidentActivity extends AppCompatActivity {
    private final static String TAG = "CUSTOM_newIncidentA";

    /**
     * Loaded in onCreate and never reloaded here. Its status decides the mode: 0 is an editable
     * draft that gets autosaved, while 1 and 2 turn the screen read-only.
     */
    private incidentDetailsDAO Inc;
    private SharedPref sHP;

    private InternetConnDetect netDetect;
    private WifiManager wifiManager;
    private ImageView onlineIcon;
    private TextView onlineText;
    private TextView objDispName;
    private AlertDialog ad;

    private FrameLayout newIncDescCnt;
    private EditText newIncDescInp;
    private LinearLayout newIncidentAudioBtn;
    private ImageView newIncidentAudioImg;
    /**
     * Toggle state for the audio button. It becomes true only when CustomAudioRec.startRecording
     * reports success, and onPause relies on it to release the recorder when the screen finishes.
     */
    private boolean isAudioRecording = false;
    private LinearLayout newIncidentPhotoBtn;
    private LinearLayout newIncidentVideoBtn;
    /**
     * These counters are reset and recounted from the database on every updateUI call. They are
     * compared against the INCIDENT_*_NUM limits both when colouring the buttons and when a
     * capture is allowed, and the save button needs their sum to be above zero.
     */
    private int imgCounter;
    private int audioCounter;
    private int videoCounter;
    /**
     * Request codes that route camera results to the matching branch of onActivityResult. Only the
     * fact that the two values differ matters to this code.
     */
    private static final int PHOTO_REQUEST = 1981;
    private static final int VIDEO_REQUEST = 1983;
    /**
     * These folder paths are static, so every instance of this activity in the process shares
     * them. They are set in onCreate when permissions are granted and recomputed before each
     * capture, so a capture never depends on onCreate having set them.
     */
    private static String newIncidentPhotosFolderName;
    private static String newIncidentAudiosFolderName;
    private static String newIncidentVideosFolderName;
    /**
     * Static player that an audio row creates lazily on first use. Pressing the audio button also
     * replaces it with a new instance, whether or not a recording then starts.
     */
    private static CustomAudioPlay mCustomAudioPlay;
    private TextView newIncDescTitle;
    private TextView newIncidentMediaTitle;
    private LinearLayout newIncPlaybackCnt;
    private ImageView photoPlayback;
    private VideoView videoPlayback;

    private TableLayout newIncMediaTable;

    private int incidentId;

    private PermissionHelper mPermissionHelper;

    /**
     * Created anew in each onResume and cancelled in onPause. A cancelled java.util.Timer cannot
     * schedule tasks again, so the same instance cannot be reused.
     */
    private Timer hartBeat;
    /**
     * Counts heartbeat ticks toward the next autosave and is reset after each save. Because it is
     * static, the count carries over between instances of this activity in the same process.
     */
    private static int tickCounter = 0;

    /**
     * Paths of the capture in progress. They are kept static while the camera activity runs and
     * are also mirrored into SharedPref, so onActivityResult can recover them whenever the static
     * value is empty, for example after the process was restarted.
     */
    private static String newIncidentPhotoFilePath = "";
    private static String newIncidentPhotoFilePathSmall = "";
    private static String newIncidentAudioFilePath = "";
    private static String newIncidentVideoFilePath = "";

    private Button newIncSaveBtn;
    private EditText newIncTitleInp;
    private EditText newIncPlaceInp;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, which is the main
     * thread during activity construction. That lets the Timer thread post ticks here and still
     * run the UI work on the main thread. The same handler is passed to GPSHelper.initGPS, but
     * only "hartBeat"/"tick" messages are acted on.
     */
    private final Handler msgHndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String msg_from = bundle.getString("from");
            String msg_type = bundle.getString("type");

            // A message missing either the "from" or the "type" key is ignored, and so is any
            // sender other than "hartBeat".
            if(msg_from != null && msg_type != null) {
                switch (msg_from) {
                    case "hartBeat":
                        switch (msg_type) {
                            case "tick":
                                // Állapotok frissítése szükség esetén
                                updateUINet();

                                if(Inc.status == 0 && tickCounter >= 60) {
                                    DbHelper.saveIncidentDraft(newIncidentActivity.this, Inc.id, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
                                    tickCounter = 0;
                                }
                                // The increment comes after the check, so a reset to 0 is
                                // immediately followed by 1 on the same tick.
                                tickCounter++;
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
        setContentView(R.layout.activity_newincident);

        sHP = new SharedPref(this);

        // Header controls
        onlineIcon = findViewById(R.id.header_online_icon);
        onlineText = findViewById(R.id.header_online_text);
        FrameLayout gpsHeaderCnt = findViewById(R.id.gpsHeaderCnt);
        if(gpsHeaderCnt != null) gpsHeaderCnt.setVisibility(View.GONE);

        // The application context is used so that the WifiManager does not hold this activity; it
        // is used only by toggleWifi.
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        objDispName = findViewById(R.id.header_object_display_name);
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        TextView newIncActivityTitle = findViewById(R.id.newIncActivityTitle);
        TextView newIncTitlePreTxt = findViewById(R.id.newIncTitlePreTxt);
        TextView newIncPlacePreTxt = findViewById(R.id.newIncPlacePreTxt);
        newIncTitleInp = findViewById(R.id.newIncTitleInp);
        newIncPlaceInp = findViewById(R.id.newIncPlaceInp);
        newIncDescInp = findViewById(R.id.newIncDescInp);
        ImageView newIncTitleTplBtn = findViewById(R.id.newIncTitleTplBtn);
        ImageView newIncPlaceTplBtn = findViewById(R.id.newIncPlaceTplBtn);
        ImageView newIncDescTplBtn = findViewById(R.id.newIncDescTplBtn);

        newIncDescTitle = findViewById(R.id.newIncDescTitle);

        LinearLayout newIncTitleCnt = findViewById(R.id.newIncTitleCnt);

        newIncidentMediaTitle = findViewById(R.id.newIncidentMediaTitle);
        LinearLayout newIncidentMediaBtnCnt = findViewById(R.id.newIncidentMediaBtnCnt);
        LinearLayout newIncidentDescBtn = findViewById(R.id.newIncidentDescBtn);
        newIncidentPhotoBtn = findViewById(R.id.newIncidentPhotoBtn);
        newIncidentAudioBtn = findViewById(R.id.newIncidentAudioBtn);
        newIncidentAudioImg = findViewById(R.id.newIncidentAudioImg);
        newIncidentVideoBtn = findViewById(R.id.newIncidentVideoBtn);

        newIncDescCnt =  findViewById(R.id.newIncDescCnt);
        newIncPlaybackCnt = findViewById(R.id.newIncPlaybackCnt);

        videoPlayback = findViewById(R.id.videoPlayback);
        if(videoPlayback != null) videoPlayback.setVisibility(View.GONE);
        photoPlayback = findViewById(R.id.photoPlayback);
        if(photoPlayback != null) photoPlayback.setVisibility(View.GONE);

        newIncMediaTable = findViewById(R.id.newIncMediaTable);

        newIncSaveBtn = findViewById(R.id.newIncSaveBtn);
        Button backBtn = findViewById(R.id.back_button);

        // With no extras, incidentId stays -1. Bundle.getInt returns 0 when the key is absent, so
        // both cases fall into the "new incident" branch below.
        Bundle b = getIntent().getExtras();

        incidentId = -1;
        if(b != null) {
            incidentId = b.getInt("incidentId");
        }
        // For a new incident, the text fields are cleared first; they are overwritten from the
        // loaded record a few lines later anyway.
        if(incidentId <= 0) {
            if(newIncActivityTitle != null) newIncActivityTitle.setText("Új incidens");
            // Töröljük az esetlegesen megmaradt szöveges adatokat
            newIncTitleInp.setText("");
            newIncPlaceInp.setText("");
            newIncDescInp.setText("");

            // An unfinished new incident keeps its id in SharedPref, so reopening the screen
            // continues that same draft instead of creating another row. A fresh row is stamped
            // with the current epoch seconds, and its id is remembered until a save or delete
            // clears it back to 0.
            if(sHP.getIntValue("appstatus.incidentId") <= 0) {
                incidentId = DbHelper.createIncident(this, (int) (System.currentTimeMillis() / 1000), "Új incidens");
                sHP.setIntValue("appstatus.incidentId", incidentId);
            } else {
                incidentId = sHP.getIntValue("appstatus.incidentId");
            }
        } else if(newIncActivityTitle != null) {
            newIncActivityTitle.setText("Incidens módosítása");
        }

        // An id that matches no row comes back with id <= 0. In that case a new incident is
        // created, remembered and reloaded, so Inc always refers to an existing row from here on.
        // For example, an extra of 42 pointing to a deleted incident yields a brand-new draft.
        Inc = DbHelper.getIncidentDetails(this, incidentId);
        if(Inc.id <= 0) { // Ebben az esetben nincs ilyen ID-jű incidens (!!)
            incidentId = DbHelper.createIncident(this, (int) (System.currentTimeMillis() / 1000), "Új incidens");
            sHP.setIntValue("appstatus.incidentId", incidentId);
            Inc = DbHelper.getIncidentDetails(this, incidentId);
        }

        // Statuses 1 and 2 give the title area different header colours with white label text.
        // Status 0 keeps the layout's defaults.
        if(Inc.status == 1) { // Leadott jegyzőkönyv, listázás
            if(newIncTitleCnt != null) newIncTitleCnt.setBackgroundColor(0xFFFF9900);
            if(newIncTitlePreTxt != null) newIncTitlePreTxt.setTextColor(0xFFFFFFFF);
            if(newIncPlacePreTxt != null) newIncPlacePreTxt.setTextColor(0xFFFFFFFF);
        }
        if(Inc.status == 2) { // Lezárt jegyzőkönyv, listázás
            if(newIncTitleCnt != null) newIncTitleCnt.setBackgroundColor(0xFF4F9739);
            if(newIncTitlePreTxt != null) newIncTitlePreTxt.setTextColor(0xFFFFFFFF);
            if(newIncPlacePreTxt != null) newIncPlacePreTxt.setTextColor(0xFFFFFFFF);
        }

        if(newIncTitleInp != null) newIncTitleInp.setText(Inc.title);
        if(newIncPlaceInp != null) newIncPlaceInp.setText(Inc.place);
        if(newIncDescInp != null) newIncDescInp.setText(Inc.description);
        // A non-empty stored description opens the collapsed description panel right away, instead
        // of waiting for toggleDescDisplay.
        if(!(Inc.description.equals(""))) { // Előző incidens melletti visszalépéskor azonnal látható a leírás, ha van
            newIncDescTitle.setVisibility(View.VISIBLE);
            newIncDescCnt.setVisibility(View.VISIBLE);
        }

        // In read-only mode, the inputs are disabled and the template, save, description and media
        // buttons are hidden. Focus is moved to the back button. Status 0 and any other value
        // leave the form editable.
        switch(Inc.status) {
            case 1: // Leadott jegyzőkönyv, listázás
                if(backBtn != null) {
                    backBtn.setFocusableInTouchMode(true);
                    backBtn.requestFocus();
                }
                if(newIncActivityTitle != null) newIncActivityTitle.setText("Incidens részletei");

                if(newIncTitleInp != null) newIncTitleInp.setEnabled(false);
                if(newIncPlaceInp != null) newIncPlaceInp.setEnabled(false);
                if(newIncDescInp != null) newIncDescInp.setEnabled(false);
                if(newIncTitleTplBtn != null) newIncTitleTplBtn.setVisibility(View.GONE);
                if(newIncPlaceTplBtn != null) newIncPlaceTplBtn.setVisibility(View.GONE);
                if(newIncDescTplBtn != null) newIncDescTplBtn.setVisibility(View.GONE);

                if(newIncSaveBtn != null) newIncSaveBtn.setVisibility(View.GONE);

                if(this.newIncidentMediaTitle != null) this.newIncidentMediaTitle.setVisibility(View.GONE);
                if(newIncidentMediaBtnCnt != null) newIncidentMediaBtnCnt.setVisibility(View.GONE);

                if(newIncidentDescBtn != null) newIncidentDescBtn.setVisibility(View.GONE);
                if(newIncidentPhotoBtn != null) newIncidentPhotoBtn.setVisibility(View.GONE);
                if(newIncidentAudioBtn != null) newIncidentAudioBtn.setVisibility(View.GONE);
                if(newIncidentVideoBtn != null) newIncidentVideoBtn.setVisibility(View.GONE);

                break;
            case 2: // Lezárt jegyzőkönyv, listázás
                if(backBtn != null) {
                    backBtn.setFocusableInTouchMode(true);
                    backBtn.requestFocus();
                }
                if(newIncActivityTitle != null) newIncActivityTitle.setText("Incidens részletei");

                if(newIncTitleInp != null) newIncTitleInp.setEnabled(false);
                if(newIncPlaceInp != null) newIncPlaceInp.setEnabled(false);
                if(newIncDescInp != null) newIncDescInp.setEnabled(false);
                if(newIncTitleTplBtn != null) newIncTitleTplBtn.setVisibility(View.GONE);
                if(newIncPlaceTplBtn != null) newIncPlaceTplBtn.setVisibility(View.GONE);
                if(newIncDescTplBtn != null) newIncDescTplBtn.setVisibility(View.GONE);

                if(this.newIncSaveBtn != null) this.newIncSaveBtn.setVisibility(View.GONE);

                if(this.newIncidentMediaTitle != null) this.newIncidentMediaTitle.setVisibility(View.GONE);
                if(newIncidentMediaBtnCnt != null) newIncidentMediaBtnCnt.setVisibility(View.GONE);

                if(newIncidentDescBtn != null) newIncidentDescBtn.setVisibility(View.GONE);
                if(newIncidentPhotoBtn != null) newIncidentPhotoBtn.setVisibility(View.GONE);
                if(newIncidentAudioBtn != null) newIncidentAudioBtn.setVisibility(View.GONE);
                if(newIncidentVideoBtn != null) newIncidentVideoBtn.setVisibility(View.GONE);

                break;
        }

        // Permissions && Folders for this Activity
        this.mPermissionHelper = new PermissionHelper();
        // The folder paths are set here only when checkPermissions returns true. The capture
        // handlers recompute them before use, so a later grant still works.
        if(mPermissionHelper.checkPermissions(this)) {
            newIncidentPhotosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/incidents/photos";
            newIncidentAudiosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/incidents/audios";
            newIncidentVideosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/incidents/videos";
        }

        // GPS stuff
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

        // This call must come after mPermissionHelper is created, because the button colouring
        // checks getAllGranted.
        updateUI();
    }

    /**
     * Clears and refills the attachment table from the database on every call, and recounts the
     * photo, audio and video counters as it goes. Rows of type "text" get an icon but are not
     * counted, so they never enable the save button.
     */
    private void updateUI() {
        Log.e(TAG,"UpdateUI");
        imgCounter = 0;
        audioCounter = 0;
        videoCounter = 0;

        IncidentAttachmentDAO[] attachments = DbHelper.getIncidentAttachments(this, incidentId);
        newIncMediaTable.removeAllViews();
        TableRow row;
        for(IncidentAttachmentDAO attachment:attachments) {
            row = (TableRow)LayoutInflater.from(this).inflate(R.layout.activity_newincident_media_row, null);

            ImageView newIncidentRowMediaIcon = row.findViewById(R.id.newIncidentRowMediaIcon);
            TextView newIncidentRowDate = row.findViewById(R.id.newIncidentRowDate);
            // attachment.time is in seconds. It is widened to long before multiplying by 1000,
            // because in int arithmetic any value above about 2,147,483 would overflow.
            newIncidentRowDate.setText(CustomFormatter.millisToDate(((long)attachment.time)*1000));
            TextView newIncidentRowTime = row.findViewById(R.id.newIncidentRowTime);
            newIncidentRowTime.setText(CustomFormatter.millisToTimeNoSec(((long)attachment.time)*1000));

            LinearLayout newIncidentRowDelIcon = row.findViewById(R.id.newIncidentRowDelIcon);
            // The tag carries the attachment id for the click handler. A click deletes the file
            // first, ignoring whether the delete succeeded, then removes the database row, then
            // rebuilds the table.
            newIncidentRowDelIcon.setTag(attachment.id);
            newIncidentRowDelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filename = DbHelper.getIncidentAttachmentFilename(newIncidentActivity.this, (int)v.getTag());
                    File delFile = new File(filename);
                    delFile.delete();
                    DbHelper.removeIncidentAttachment(newIncidentActivity.this, (int)v.getTag());
                    updateUI();
                }
            });
            // Deletion is offered only while the incident is still a draft and the attachment
            // itself has status 0.
            if(this.Inc.status > 0 || attachment.status > 0) { // If incident is sending, existing attachments cannot deleted
                newIncidentRowDelIcon.setVisibility(View.GONE);
            }

            if(attachment.status == 1) { // Incident already sent
                row.setBackgroundColor(0xFF4F9739);
            }
            else if(attachment.status == 2) { // Incident sending
                row.setBackgroundColor(0xFF505050);
            }

            // Each media icon stores the file path in its tag. A click with an empty path shows an
            // error toast instead of opening playback.
            switch(attachment.type) {
                case "text":
                    newIncidentRowMediaIcon.setImageDrawable(getDrawable(R.drawable.ic_text));
                    break;
                case "photo":
                    newIncidentRowMediaIcon.setImageDrawable(getDrawable(R.drawable.ic_photo));
                    newIncidentRowMediaIcon.setTag(attachment.filename);
                    newIncidentRowMediaIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileName = v.getTag().toString();
                            if(!fileName.equals("")) {
                                photoPlayback(fileName);
                            } else {
                                Toast.makeText(newIncidentActivity.this, "Hiba a Kép megjelenítése során!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    imgCounter++;
                    break;
                case "audio":
                    newIncidentRowMediaIcon.setImageDrawable(getDrawable(R.drawable.ic_microphone));
                    newIncidentRowMediaIcon.setTag(attachment.filename);
                    newIncidentRowMediaIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Audio playback has no visual pane, so the photo and video panes are
                            // hidden before the sound starts.
                            newIncPlaybackCnt.setVisibility(View.GONE);
                            photoPlayback.setVisibility(View.GONE);
                            videoPlayback.setVisibility(View.GONE);

                            String fileName = v.getTag().toString();
                            if(!fileName.equals("")) {
                                if(mCustomAudioPlay == null) {
                                    mCustomAudioPlay = new CustomAudioPlay();
                                }
                                mCustomAudioPlay.start(fileName);
                            } else {
                                Toast.makeText(newIncidentActivity.this, "Hiba a hangfelvétel lejátszása során!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    audioCounter++;
                    break;
                case "video":
                    newIncidentRowMediaIcon.setImageDrawable(getDrawable(R.drawable.ic_video));
                    newIncidentRowMediaIcon.setTag(attachment.filename);
                    newIncidentRowMediaIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileName = v.getTag().toString();
                            if(!fileName.equals("")) {
                                videoPlayback(fileName);
                            } else {
                                Toast.makeText(newIncidentActivity.this, "Hiba a video lejátszása során!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    videoCounter++;
                    break;
            }

            newIncMediaTable.addView(row);
        }
        // The media section title is visible only when at least one attachment row exists.
        if(attachments.length <= 0) {
            this.newIncidentMediaTitle.setVisibility(View.GONE);
        } else {
            this.newIncidentMediaTitle.setVisibility(View.VISIBLE);
        }

        // Enable/Disable/Back2Grey Photo, Audio, Video Buttons
        if((this.sHP.getValue("INCIDENT_PHOTO_NUM").equals("")) ||
            (imgCounter >= Integer.parseInt(this.sHP.getValue("INCIDENT_PHOTO_NUM"))) ||
            (this.mPermissionHelper == null) ||
            (this.mPermissionHelper != null && !this.mPermissionHelper.getAllGranted())) {
            newIncidentPhotoBtn.setBackgroundColor(0xFF515151); // inactive
        } else {
            newIncidentPhotoBtn.setBackgroundColor(0xFF60B1BD); // active at the moment
        }
        if((this.sHP.getValue("INCIDENT_VOICE_RECORD_NUM").equals("")) ||
            (audioCounter >= Integer.parseInt(this.sHP.getValue("INCIDENT_VOICE_RECORD_NUM"))) ||
            (this.mPermissionHelper == null) ||
            (this.mPermissionHelper != null && !this.mPermissionHelper.getAllGranted())) {
            newIncidentAudioBtn.setBackgroundColor(0xFF515151); // inactive
        } else {
            newIncidentAudioBtn.setBackgroundColor(0xFF60B1BD); // active at the moment
        }
        if((this.sHP.getValue("INCIDENT_VIDEO_NUM").equals("")) ||
            (videoCounter >= Integer.parseInt(this.sHP.getValue("INCIDENT_VIDEO_NUM"))) ||
            (this.mPermissionHelper == null) ||
            (this.mPermissionHelper != null && !this.mPermissionHelper.getAllGranted())) {
            newIncidentVideoBtn.setBackgroundColor(0xFF515151); // inactive
        } else {
            newIncidentVideoBtn.setBackgroundColor(0xFF60B1BD); // active at the moment
        }

        // Enable/Disable Save button
        if(imgCounter+audioCounter+videoCounter > 0) {
            newIncSaveBtn.setBackgroundColor(0xFFFF7260); // enabled
        } else {
            newIncSaveBtn.setBackgroundColor(0xFF515151); // disabled
        }
    }

    /**
     * Runs on every heartbeat tick and creates a fresh InternetConnDetect each time. That fresh
     * instance is also the one toggleWifi reads, so toggleWifi depends on at least one tick having
     * run; the first tick fires immediately on resume.
     */
    private void updateUINet() {
        this.netDetect = new InternetConnDetect(this);
        if(this.netDetect.checkConn()) {
            if(this.netDetect.hasActiveWifiConn) {
                this.onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                this.onlineText.setText(R.string.online);
            } else {
                this.onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                this.onlineText.setText(R.string.mobilenet_only);
            }
        } else { // offline, but we can switch on
            this.onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            this.onlineText.setText(R.string.offline);
        }
    }
    /**
     * Turns Wi-Fi off when a Wi-Fi connection is active and on otherwise. The header indicator
     * catches up on the next tick, since the final checkConn result is not used here.
     */
    public void toggleWifi(View v) {
        this.netDetect.checkConn();
        if (this.netDetect.hasActiveWifiConn) {
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
        this.netDetect.checkConn();
    }

    /**
     * Loads the templates stored under "inc_ttl". An empty list shows a toast; otherwise a picker
     * dialog opens. The chosen entry replaces the title, a draft is saved at once, and the dialog
     * is closed through the ad field, which is set when the dialog is shown and so before any item
     * can be clicked.
     */
    public void newIncTitleTplClickHandler(View v) {
        String[] templates = DbHelper.getTemplates(newIncidentActivity.this, "inc_ttl");
        if(templates.length == 0) {
            Toast.makeText(newIncidentActivity.this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            View templateSelectView = getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog, null);
            alertDialog.setView(templateSelectView);

            alertDialog.setTitle("Kérem válasszon!");
            ListView lv = templateSelectView.findViewById(R.id.templateList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listview_item, templates);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    newIncTitleInp.setText(parent.getItemAtPosition(position).toString());
                    if(Inc.status == 0) {
                        DbHelper.saveIncidentDraft(newIncidentActivity.this, Inc.id, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
                    }
                    ad.dismiss();
                }
            });
            ad = alertDialog.show();
        }
    }

    /**
     * Same flow as the title picker, but it reads "inc_plc" templates and replaces the place
     * field.
     */
    public void newIncPlaceTplClickHandler(View v) {
        String[] templates = DbHelper.getTemplates(newIncidentActivity.this, "inc_plc");
        if(templates.length == 0) {
            Toast.makeText(newIncidentActivity.this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            View templateSelectView = getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog, null);
            alertDialog.setView(templateSelectView);

            alertDialog.setTitle("Kérem válasszon!");

            ListView lv = templateSelectView.findViewById(R.id.templateList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listview_item, templates);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    newIncPlaceInp.setText(parent.getItemAtPosition(position).toString());
                    if(Inc.status == 0) {
                        DbHelper.saveIncidentDraft(newIncidentActivity.this, Inc.id, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
                    }
                    ad.dismiss();
                }
            });
            ad = alertDialog.show();
        }
    }

    /**
     * Reads "inc_dsc" templates. Unlike the other pickers, it appends each choice with a newline,
     * so picking "A" and then "B" in an empty field gives "A\nB\n".
     */
    public void newIncDescTplClickHandler(View v) {
        String[] templates = DbHelper.getTemplates(newIncidentActivity.this, "inc_dsc");
        if(templates.length == 0) {
            Toast.makeText(newIncidentActivity.this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        } else {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            View templateSelectView = getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog, null);
            alertDialog.setView(templateSelectView);

            alertDialog.setTitle("Kérem válasszon!");

            ListView lv = templateSelectView.findViewById(R.id.templateList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listview_item, templates);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    newIncDescInp.append(parent.getItemAtPosition(position).toString() + "\n");
                    if(Inc.status == 0) {
                        DbHelper.saveIncidentDraft(newIncidentActivity.this, Inc.id, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
                    }
                    ad.dismiss();
                }
            });
            ad = alertDialog.show();
        }
    }

    /**
     * The panel and its title are always shown or hidden together, based on the panel's current
     * visibility.
     */
    public void toggleDescDisplay(View v) {
        if(this.newIncDescCnt.getVisibility() == View.VISIBLE) {
            this.newIncDescCnt.setVisibility(View.GONE);
            this.newIncDescTitle.setVisibility(View.GONE);
        } else {
            this.newIncDescCnt.setVisibility(View.VISIBLE);
            this.newIncDescTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without all permissions granted, this only asks for them again. Otherwise, it enforces the
     * photo limit, saves the draft text before handing over to the camera, and prepares two paths:
     * the camera writes the full image to the "_orig.jpg" path, and onActivityResult stores a
     * resized copy at the plain ".jpg" path.
     */
    public void newIncidentPhotoClickHandler(View v) {
        if((mPermissionHelper != null && mPermissionHelper.getAllGranted())) {
            if (!this.sHP.getValue("INCIDENT_PHOTO_NUM").equals("") && imgCounter < Integer.parseInt(this.sHP.getValue("INCIDENT_PHOTO_NUM"))) {
                if (Inc.status == 0) { // Ha szerkesztés alatt álló incidens a newIncident, azonnal mentjük a szöveges adatokat
                    DbHelper.saveIncidentDraft(this, Inc.id, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
                }
                newIncidentPhotosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/incidents/photos";

                File newIncidentPhotosFolder = new File(newIncidentPhotosFolderName);
                if (!newIncidentPhotosFolder.exists()) newIncidentPhotosFolder.mkdirs();

                String newIncidentPhotoFileName = System.currentTimeMillis() + "_orig.jpg";
                String newIncidentPhotoFileNameSmall = System.currentTimeMillis() + ".jpg";
                newIncidentPhotoFilePath = newIncidentPhotosFolderName + "/" + newIncidentPhotoFileName;
                newIncidentPhotoFilePathSmall = newIncidentPhotosFolderName + "/" + newIncidentPhotoFileNameSmall;
                File newIncidentPhotoFile = new File(newIncidentPhotoFilePath);

                // These copies in SharedPref let onActivityResult find the paths if the static
                // fields are empty when the camera returns.
                this.sHP.setValue("incidentPhotoPath", newIncidentPhotoFilePath);
                this.sHP.setValue("incidentPhotoPathSmall", newIncidentPhotoFilePathSmall);

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newIncidentPhotoFile)), PHOTO_REQUEST);
                System.err.println(" newIncidentPhotoFile: " + newIncidentPhotoFile);
            } else {
                Toast.makeText(this, "Ön már elérte a maximálisan készíthető képek számát!!", Toast.LENGTH_LONG).show();
            }
        } else { // Jogok kérése, ha valamelyik engedély nincs megadva
            if(this.mPermissionHelper == null) {
                this.mPermissionHelper = new PermissionHelper();
            }
            this.mPermissionHelper.checkPermissions(this);
        }
    }

    /**
     * Each press toggles recording: a press while recording stops it, and a press while idle
     * starts it. The limit check runs before both. Because audioCounter only grows after a stop
     * has been saved and updateUI has run, a recording that is running can always be stopped.
     */
    public void newIncidentAudioClickHandler(View v) {
        if((mPermissionHelper != null && mPermissionHelper.getAllGranted())) {
            mCustomAudioPlay = new CustomAudioPlay();
            if (!this.sHP.getValue("INCIDENT_VOICE_RECORD_NUM").equals("") && audioCounter < Integer.parseInt(this.sHP.getValue("INCIDENT_VOICE_RECORD_NUM"))) {
                if (isAudioRecording) { // stopping recording

                    CustomAudioRec.stopRecording();
                    isAudioRecording = false;
                    newIncidentAudioBtn.setBackgroundColor(Color.GREEN);
                    newIncidentAudioImg.setImageResource(R.drawable.ic_microphone);

                    // The attachment reuses the path chosen when recording started. A failed
                    // insert shows a toast, but the file stays on disk.
                    int attachmentId = DbHelper.createIncidentAttachment(this, incidentId, "audio", newIncidentAudioFilePath, (int) (System.currentTimeMillis() / 1000));

                    if (attachmentId <= 0) {
                        Toast.makeText(this, "Adatbázis hiba a hangfelvétel mentésekor!", Toast.LENGTH_LONG).show();
                    }

                    updateUI();
                } else { // starting recording
                    newIncidentAudiosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/incidents/audios";

                    File newIncidentAudiosFolder = new File(newIncidentAudiosFolderName);
                    if (!newIncidentAudiosFolder.exists()) newIncidentAudiosFolder.mkdirs();

                    // The file is named after the current milliseconds with an .mp4 extension,
                    // inside an audios folder under the public Pictures directory.
                    String newIncidentAudioFileName = System.currentTimeMillis() + ".mp4";
                    newIncidentAudioFilePath = newIncidentAudiosFolderName + "/" + newIncidentAudioFileName;

                    // Recording only once the recorder has started.
                    isAudioRecording = CustomAudioRec.startRecording(newIncidentAudioFilePath);
                    if (isAudioRecording) {
                        newIncidentAudioBtn.setBackgroundColor(Color.RED);
                        newIncidentAudioImg.setImageResource(R.drawable.ic_stop);
                    } else {
                        // If the recorder failed to start, the button returns to its idle look and
                        // isAudioRecording stays false, so the next press tries to start again.
                        newIncidentAudioBtn.setBackgroundColor(0xFF60B1BD);
                        newIncidentAudioImg.setImageResource(R.drawable.ic_microphone);
                    }
                }
            } else {
                Toast.makeText(this, "Ön már elérte a maximálisan készíthető hangfelvételek számát!!", Toast.LENGTH_LONG).show();
            }
        } else { // Jogok kérése, ha valamelyik engedély nincs megadva
            if(this.mPermissionHelper == null) {
                this.mPermissionHelper = new PermissionHelper();
            }
            this.mPermissionHelper.checkPermissions(this);
        }
    }

    /**
     * Follows the same permission and limit flow as the photo handler, but records a single file,
     * whose path is also saved under "incidentVideoPath" as a fallback for onActivityResult.
     */
    public void newIncidentVideoClickHandler(View v) {
        if((mPermissionHelper != null && mPermissionHelper.getAllGranted())) {
            if(!this.sHP.getValue("INCIDENT_VIDEO_NUM").equals("") && videoCounter < Integer.parseInt(this.sHP.getValue("INCIDENT_VIDEO_NUM"))) {
                if(Inc.status == 0) { // Ha szerkesztés alatt álló incidens a newIncident, azonnal mentjük a szöveges adatokat
                    DbHelper.saveIncidentDraft(this, Inc.id, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
                }
                newIncidentVideosFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/patrol/incidents/videos";

                File newIncidentVideosFolder = new File(newIncidentVideosFolderName);
                if(!newIncidentVideosFolder.exists()) newIncidentVideosFolder.mkdirs();

                String newIncidentVideoFileName = System.currentTimeMillis() + "_orig.mp4";
                newIncidentVideoFilePath = newIncidentVideosFolderName + "/" + newIncidentVideoFileName;
                File newIncidentVideoFile = new File(newIncidentVideoFilePath);

                this.sHP.setValue("incidentVideoPath", newIncidentVideoFilePath);

                // INCIDENT_VIDEO_LENGTH is passed to the camera as EXTRA_DURATION_LIMIT, which the
                // platform interprets in seconds.
                int maxlength = Integer.parseInt(this.sHP.getValue("INCIDENT_VIDEO_LENGTH"));

                // The size setting is in megabytes and is converted to bytes: "2.5" becomes 2.5 ×
                // 1024 × 1024 = 2,621,440. An empty or unparsable value leaves 0, and the
                // size-limit extra is then left out.
                String max_size = this.sHP.getValue("INCIDENT_VIDEO_MAX_SIZE");
                float maxsize = (float)0.0;
                if(!max_size.equals("")) {
                    try {
                        maxsize = Float.parseFloat(max_size)*1024*1024;
                    } catch(Exception e) {
                    }
                }

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                if(maxsize > (float)0.0) {
                    startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newIncidentVideoFile)).putExtra(MediaStore.EXTRA_SIZE_LIMIT,(long)maxsize).putExtra(MediaStore.EXTRA_DURATION_LIMIT,maxlength), VIDEO_REQUEST);
                } else {
                    startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newIncidentVideoFile)).putExtra(MediaStore.EXTRA_DURATION_LIMIT,maxlength), VIDEO_REQUEST);
                }
            } else {
                Toast.makeText(this, "Ön már elérte a maximálisan készíthető videók számát!!", Toast.LENGTH_LONG).show();
            }
        } else { // Jogok kérése, ha valamelyik engedély nincs megadva
            if(this.mPermissionHelper == null) {
                this.mPermissionHelper = new PermissionHelper();
            }
            this.mPermissionHelper.checkPermissions(this);
        }
    }

    /**
     * Opens the shared playback pane with the image and hides the video view, since both live in
     * the same container.
     */
    private void photoPlayback(String fileName) {
        newIncPlaybackCnt.setVisibility(View.VISIBLE);
        photoPlayback.setVisibility(View.VISIBLE);
        videoPlayback.setVisibility(View.GONE);
        photoPlayback.setImageURI(Uri.parse(fileName));
    }

    /**
     * A new MediaController is attached on every call, and playback starts immediately.
     */
    private void videoPlayback(String fileName) {
        newIncPlaybackCnt.setVisibility(View.VISIBLE);
        photoPlayback.setVisibility(View.GONE);
        videoPlayback.setVisibility(View.VISIBLE);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoPlayback);
        videoPlayback.setMediaController(mediaController);
        videoPlayback.setVideoURI(Uri.parse(fileName));
        videoPlayback.requestFocus();
        videoPlayback.start();
    }

    /**
     * Requires at least one counted attachment. On success, the remembered draft id is cleared so
     * the next new incident gets a fresh row, and RESULT_OK is returned to the caller. A
     * non-positive result from saveIncident keeps the screen open.
     */
    public void newIncSaveClickHandler(View v) {
        if(imgCounter+audioCounter+videoCounter > 0) { // at least one attachment is necessary
            if(DbHelper.saveIncident(this, incidentId, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString()) > 0) {
                sHP.setIntValue("appstatus.incidentId", 0);
                Toast.makeText(this, "Az incidenst rögzítettük.", Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, "Hiba a mentés során.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Kérem legalább egy csatolmánnyal dokumentálja az incidenst!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaving a draft requires confirmation. "Igen" deletes every attachment file, logging whether
     * each one was found, then every attachment row and the incident row, and clears the
     * remembered id. "Nem" only closes the dialog. An incident that is not a draft closes at once
     * with RESULT_OK.
     */
    public void BackClickHandler(View v) {
        if(this.Inc.status == 0) { // Not sent yet
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Kilépés előtt rögzítse az incidenst!\n" + "Kilép és törli az incidenst?")
                    .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            IncidentAttachmentDAO[] incAtt = DbHelper.getIncidentAttachments(newIncidentActivity.this, incidentId);
                            for(IncidentAttachmentDAO incAttItem:incAtt) { // Removing all attachment files
                                File delFile = new File(incAttItem.filename);
                                if (delFile.delete()) {
                                    Log.e(TAG, "Incident file " + incAttItem.filename + " removed.");
                                } else {
                                    Log.e(TAG, "Incident file " + incAttItem.filename + " MISSING.");
                                }
                                DbHelper.removeIncidentAttachment(newIncidentActivity.this, incAttItem.id);
                            }
                            DbHelper.removeIncident(newIncidentActivity.this, incidentId);
                            sHP.setIntValue("appstatus.incidentId", 0);
                            finish();
                        }
                    })
                    .setNegativeButton("Nem", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and show it
            builder.create();
            builder.show();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Saves the draft before opening the SOS screen, so no typed text depends on this activity
     * surviving in the background.
     */
    public void SOSClickHandler(View v) {
        if(this.Inc.status == 0) {
            DbHelper.saveIncidentDraft(this, this.Inc.id, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
        }
        Intent intent = new Intent(newIncidentActivity.this, SOSActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo branch runs whatever the resultCode is. An attachment is created only when
        // ImageResizer.resize returns true, and it records the resized file, not the original.
        if(requestCode == PHOTO_REQUEST) {
            if(this.newIncidentPhotoFilePath == null || this.newIncidentPhotoFilePath.equals("")) this.newIncidentPhotoFilePath = this.sHP.getValue("incidentPhotoPath");
            if(this.newIncidentPhotoFilePathSmall == null || this.newIncidentPhotoFilePathSmall.equals("")) this.newIncidentPhotoFilePathSmall = this.sHP.getValue("incidentPhotoPathSmall");

            if(this.newIncidentPhotoFilePath != null && !this.newIncidentPhotoFilePath.equals("")) {
                boolean resizeres = ImageResizer.resize(newIncidentPhotoFilePath, newIncidentPhotoFilePathSmall, Integer.parseInt(this.sHP.getValue("INCIDENT_PHOTO_WIDTH")), Integer.parseInt(this.sHP.getValue("INCIDENT_PHOTO_HEIGHT")));

                if (resizeres) { // Resizing well done
                    int attachmentId = DbHelper.createIncidentAttachment(this, incidentId, "photo", newIncidentPhotoFilePathSmall, (int) (System.currentTimeMillis() / 1000));
                    if (attachmentId <= 0) {
                        Toast.makeText(this, "Adatbázis hiba a fotó mentésekor!", Toast.LENGTH_LONG).show();
                    }
                    updateUI();
                } else {
                    // After a failed resize both paths are nulled, so the next photo result falls
                    // back to the values in SharedPref.
                    this.newIncidentPhotoFilePath = null;
                    this.newIncidentPhotoFilePathSmall = null;
                }
            }

        } else if(requestCode == VIDEO_REQUEST && resultCode == RESULT_OK) {
            if(this.newIncidentVideoFilePath == null || this.newIncidentVideoFilePath.equals("")) this.newIncidentVideoFilePath = this.sHP.getValue("incidentVideoPath");

            if(this.newIncidentVideoFilePath != null && !this.newIncidentVideoFilePath.equals("")) {
                int attachmentId = DbHelper.createIncidentAttachment(this, incidentId, "video", newIncidentVideoFilePath, (int)(System.currentTimeMillis()/1000));
                if(attachmentId <= 0) {
                    Toast.makeText(this,"Adatbázis hiba a videó mentésekor!",Toast.LENGTH_LONG).show();
                }
                updateUI();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When processResults returns true, the buttons are recoloured and GPS is restarted with
        // this handler. super is called in every case.
        if(this.mPermissionHelper.processResults(this, requestCode, permissions, grantResults)) {
            updateUI();

            GPSHelper.stopGPS(this);
            GPSHelper.initGPS(msgHndlr);
            GPSHelper.startGPS(this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onPause() {
        // The draft is saved on every pause, which also covers the camera and SOS screens taking
        // the foreground.
        if(this.Inc.status == 0) {
            DbHelper.saveIncidentDraft(this, incidentId, newIncTitleInp.getText().toString(), newIncPlaceInp.getText().toString(), newIncDescInp.getText().toString());
        }
        super.onPause();
        // The timer is cancelled so no ticks arrive while paused; onResume creates a new one.
        hartBeat.cancel();

        GPSHelper.stopGPS(this);
        // A recording still running when the screen closes gives up the microphone.
        if (isFinishing() && isAudioRecording) CustomAudioRec.stopRecording();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The object display name is read again from SharedPref on every resume.
        this.objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

        // The first tick fires immediately, then one follows every 1000 ms. The task runs on the
        // Timer's own thread, so it only posts a message, and all view work happens in msgHndlr.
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
}
