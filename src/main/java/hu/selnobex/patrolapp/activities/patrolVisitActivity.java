/*
 * Screen for recording a visit to the next checkpoint of the current patrol, with a required photo
 * and an optional comment. reloadData reads the checkpoint for the patrol id stored in shared
 * preferences, and GPS status messages arrive on msgHndlr, which works out the distance to it. A
 * one-second timer started in onResume posts ticks to the same handler, so updateUI recolours the
 * network, due time, distance, comment, photo and save indicators. startPhotoActivity stores two
 * file paths in static fields and in preferences, then starts the camera; onActivityResult resizes
 * the full image into the small file that becomes the attachment. Saving writes the log entry, the
 * attachment and the visited mark, then closes; onPause stops the timer, flashlight and GPS, and
 * deletes unsaved photo files only when the screen is finishing.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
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

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.PatrolDetailsListItemDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.gps.GPSHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.FlashLightHelper;
import hu.selnobex.patrolapp.tools.ImageResizer;
import hu.selnobex.patrolapp.tools.PermissionHelper;
import hu.topcop.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class patrolVisitActivity extends AppCompatActivity {
    private static final String TAG = "CUSTOM_patrolVisitA";
    /**
     * Static, so once onCreate sets it for one of the two debug logins it stays true for later
     * instances in the same process; no shown code sets it back to false.
     */
    private static boolean doDebug = false;

    private InternetConnDetect netDetect = null;
    private WifiManager wifiManager = null;
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int PHOTO_REQUEST = 1981;
    /**
     * The photo fields are static, so their values outlive this instance within the process. Both
     * null and "" mean "no file", and every reader checks for both.
     */
    private static File currentPhotoFile = null;
    private static String currentPhotoFilePath = "";
    private static String currentPhotoFilePathSmall = "";
    private PermissionHelper mPermissionHelper;

    private ScrollView patrolVisitMainScroll = null;
    private ImageView onlineIcon = null;
    private TextView onlineText = null;
    private ImageView gpsBorder = null;
    private TextView gpsDistHeader = null;
    private TextView objDispName = null;
    private TextView patrolVisitCPName = null;
    private TextView patrolVisitCPTime = null;
    private TextView patrolVisitCPTimeDiff = null;
    private TextView patrolVisitGPSDistance = null;
    private TextView patrolVisitGPSStatus = null;
    private LinearLayout patrolVisitGPSCnt = null;
    private EditText patrolVisitComment = null;
    private LinearLayout patrolVisitTxtBtn = null;
    private LinearLayout patrolVisitPhotoBtnCnt = null;
    private LinearLayout patrolVisitPhotoPreviewCnt = null;
    private ImageView photoPreview = null;
    private ImageView patrolVisitPhotoScrollDown = null;
    private FrameLayout patrolVisitMsgCnt = null;
    private android.widget.Button patrolVisitSaveBtn = null;
    private android.widget.ImageView lights_button = null;

    /**
     * Created in onResume and cancelled in onPause, so one timer runs per resumed period.
     */
    private Timer hartBeat = null;

    private SharedPref sHP  = null;
    /**
     * Keeps the template dialog so the list's click listener can dismiss it after a pick.
     */
    private AlertDialog ad = null;

    /**
     * Stays null until reloadData finds a checkpoint; the handler checks for null before measuring
     * distance.
     */
    private Location CPLoc = null;
    private PatrolDetailsListItemDAO CPDet = null;

    /**
     * -1 means no distance measured yet; updateUI only recolours the GPS box once this is 0 or
     * more.
     */
    private float distance = -1;
    /**
     * Counts timer ticks between the periodic auto-close checks in updateUI.
     */
    private int syncCheckCounter = 0;

    /**
     * Set only after a successful resize in onActivityResult; it gates both the save and the save
     * button's green colour.
     */
    private boolean photoTaken = false;

    /**
     * Created with the no-argument Handler constructor while the activity is being built, so
     * messages run on the main thread and may touch views. Each message carries a "from" and a
     * "type" string in its data bundle.
     */
    private final Handler msgHndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String from = bundle.getString("from");
            String type = bundle.getString("type");
            // A message missing either key is ignored.
            if(from != null && type != null) {
                switch (from) {
                    case "GPSHelper":
                    case "GPSListener":
                        // Maps the GPS event name to a number; any unknown name becomes -1.
                        int status = 1;
                        switch (type){
                            case "startGPS": status = 0; break;
                            case "status_changed_to_1": status = 1; break;
                            case "status_changed_to_2": status = 2; break;
                            case "gps_off": status = 3; break;
                            case "stop_gps": status = 4; break;
                            case "no_gps_provider": status = 5; break;
                            case "prov_disabled": status = 6; break;
                            case "last_loc_null": status = 7; break;
                            case "ready": status = 8; break;
                            case "last_loc": status = 9; break;
                            case "prov_enabled": status = 10; break;
                            case "loc_stat_upd": status = 11; break;
                            case "build_alert": status = 12; break;
                            default: status = -1; break;
                        }
                        // Although default is written first, a Java switch only takes it when no
                        // case matches, so -1 shows the raw event name after "GPS:".
                        switch(status){
                            default: patrolVisitGPSStatus.setText("GPS:"+type); break;
                            case 0: // startGPS
                                patrolVisitGPSStatus.setText("GPS:OFF");
                                patrolVisitGPSCnt.setBackgroundColor(0xFF515151);
                                gpsDistHeader.setTextColor(0xFF515151);
                                gpsDistHeader.setText("Keres...");
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                                break;
                            case 5: // no_gps_provider
                            case 6: // prov_disabled
                            case 3: // gps_off
                            case 4: // stop_gps
                                patrolVisitGPSStatus.setText("GPS:OFF");
                                patrolVisitGPSCnt.setBackgroundColor(0xFFFF644B);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("OFF");
                                break;
                            case 7: // last_loc_null
                                patrolVisitGPSStatus.setText("GPS:NULL");
                                patrolVisitGPSCnt.setBackgroundColor(0xFFFF644B);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_red);
                                gpsDistHeader.setTextColor(0xFFFF644B);
                                gpsDistHeader.setText("Keres...");
                                break;
                            case 1: // status_changed_to_1
                            case 2: // status_changed_to_2
                                patrolVisitGPSStatus.setText("GPS:Keresés...");
                                patrolVisitGPSCnt.setBackgroundColor(0xFF515151);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_gray);
                                gpsDistHeader.setTextColor(0xFF515151);
                                gpsDistHeader.setText("Keres...");
                                break;
                            case 10: // prov_enabled
                            case 8: // ready
                            case 9: // last_loc
                                patrolVisitGPSStatus.setText("GPS:ON");
                                patrolVisitGPSCnt.setBackgroundColor(0xFFEED218);
                                gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
                                gpsDistHeader.setTextColor(0xFFEED218);
                                gpsDistHeader.setText("Keres...");
                                break;
                            // Only the label changes here; the colours for a good fix are left to
                            // updateUI, which chooses between green and yellow by distance.
                            case 11: // loc_stat_upd
                                patrolVisitGPSStatus.setText("GPS:OK");
                                break;
                            case 12: // build_alert
                                break;
                        }
                        // Runs after every GPS message, whatever its type. Only positive latitudes
                        // and longitudes count; a zero or negative coordinate on either point
                        // leaves the previous distance in place. distanceTo returns metres as a
                        // float, and the int cast truncates, so 37.8 shows as "37 m".
                        if(CPLoc != null && CPLoc.getLatitude() > 0.0 && CPLoc.getLongitude() > 0.0
                                && GPSHelper.lastLocation.getLatitude() > 0.0 && GPSHelper.lastLocation.getLongitude() > 0.0){
                            distance = CPLoc.distanceTo(GPSHelper.lastLocation);
                            patrolVisitGPSDistance.setText(((int)distance)+" m");
                            gpsDistHeader.setText(((int)distance)+" m");
                        }
                        break;
                    case "hartBeat":
                        // Tick posted once a second by the timer started in onResume.
                        if (type.equals("tick")) {
                            updateUI();
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrolvisit);
        sHP  = new SharedPref(this);
        String[] login = DbHelper.getLoginCredentials(this);

        // Only the first value of the credential array is compared here.
        if(login[0] != null && (login[0].equals("debug1") || login[0].equals("debug2"))){
            doDebug = true;
        }

        // Used only by toggleWifi.
        wifiManager=(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        patrolVisitMainScroll = findViewById(R.id.patrolVisitMainScroll);
        onlineIcon = (ImageView)findViewById(R.id.header_online_icon);
        onlineText = (TextView)findViewById(R.id.header_online_text);
        gpsBorder = findViewById(R.id.gpsBorder);
        gpsDistHeader = findViewById(R.id.gpsDistHeader);
        objDispName = (TextView)findViewById(R.id.header_object_display_name);
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        netDetect = new InternetConnDetect(this);

        // Sets the same network indicator that updateUI refreshes on every tick, so the header is
        // correct before the first tick.
        if(netDetect.checkConn()){
            if(netDetect.hasActiveWifiConn){
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            }else{
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        }else{
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

        patrolVisitCPTime = findViewById(R.id.patrolVisitCPTime);
        patrolVisitCPTimeDiff = findViewById(R.id.patrolVisitCPTimeDiff);
        patrolVisitCPName = findViewById(R.id.patrolVisitCPName);

        patrolVisitGPSCnt = findViewById(R.id.patrolVisitGPSCnt);
        patrolVisitGPSStatus = findViewById(R.id.patrolVisitGPSStatus);
        // These views are null-checked before they are cleared; most of the other views are used
        // without a check.
        if(patrolVisitGPSStatus != null)
            patrolVisitGPSStatus.setText("");

        patrolVisitGPSDistance = findViewById(R.id.patrolVisitGPSDistance);
        if(patrolVisitGPSDistance != null)
            patrolVisitGPSDistance.setText("");

        patrolVisitComment = findViewById(R.id.patrolVisitComment);
        patrolVisitTxtBtn = findViewById(R.id.patrolVisitTxtBtn);

        patrolVisitPhotoBtnCnt = findViewById(R.id.patrolVisitPhotoBtnCnt);

        patrolVisitPhotoPreviewCnt = findViewById(R.id.patrolVisitPhotoPreviewCnt);
        photoPreview = findViewById(R.id.patrolVisitPhotoPreview);
        if(photoPreview != null)
            photoPreview.setImageBitmap(null);
        patrolVisitPhotoScrollDown = findViewById(R.id.patrolVisitPhotoScrollDown);

        patrolVisitMsgCnt = findViewById(R.id.patrolVisitMsgCnt);

        patrolVisitSaveBtn = findViewById(R.id.patrolVisitSaveBtn);

        lights_button = findViewById(R.id.lights_button);

        mPermissionHelper = new PermissionHelper();
        // The answer arrives in onRequestPermissionsResult, which recolours the photo button and
        // restarts GPS and the flashlight setup.
        mPermissionHelper.checkPermissions(this);

        // Returns without doing anything until every permission is granted; it runs again after
        // the permission result.
        updateFlashUI();

        // May call finish() when the patrol has no next checkpoint. The rest of onCreate still
        // runs after that.
        reloadData();

        // Runs whether or not reloadData found a checkpoint, so GPS messages reach msgHndlr either
        // way; a screen closing already in onCreate gets no onPause to stop GPS, so it is not started.
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        if (!isFinishing()) GPSHelper.startGPS(this);


    }

    /**
     * Called from onCreate and from every onResume, so the checkpoint is read again each time the
     * screen comes back. GPS is stopped first and restarted here only when a checkpoint exists.
     */
    private void reloadData(){
        GPSHelper.stopGPS(this);

        CPDet = DbHelper.getPatrolNextCPDetails(this,sHP.getIntValue("appstatus.currentPatrolId"));
        // A checkpoint id of 0 means no next checkpoint. finish() does not end the method, so the
        // header name below is still set.
        if(CPDet.checkPointId == 0){
            finish();
        }else{
            // The empty provider name is enough because this Location is only a fixed point for
            // distanceTo.
            CPLoc = new Location("");
            CPLoc.setLatitude(CPDet.gpsLat);
            CPLoc.setLongitude(CPDet.gpsLng);
            GPSHelper.initGPS(msgHndlr);
            GPSHelper.startGPS(this);

            patrolVisitCPName.setText(CPDet.checkPointName);
        }

        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
    }

    /**
     * Runs on the main thread once a second through the "hartBeat" tick.
     */
    private void updateUI(){
        long CPTime;
        long diff;
        long diffAbs;

        syncCheckCounter++;
        // With a 1000 ms timer period, 60 ticks make about a minute. When the stored app status
        // "displayAutoclose" is "1", the screen closes; the counter then goes back to 0.
        if(syncCheckCounter % 60 == 0){//every minute
            if(DbHelper.getAppstatus(this,"displayAutoclose").equals("1")){
                finish();
            }
            syncCheckCounter = 0;
        }

        if(netDetect.checkConn()){
            if(netDetect.hasActiveWifiConn){
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            }else{
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        }else{
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

        // CPDet.time is in seconds, so it is multiplied by 1000 to compare with the clock. A
        // negative diff means the checkpoint is overdue. For example, a checkpoint due 90 s ago
        // gives diff = -90000, which is shown in red as a 90000 ms remainder.
        CPTime = CPDet.time * 1000L;
        diff = CPTime - System.currentTimeMillis();

        if(diff < 0){
            patrolVisitCPTime.setTextColor(Color.RED);
            patrolVisitCPTimeDiff.setTextColor(Color.RED);
            diffAbs = diff * -1;
        }else{
            patrolVisitCPTime.setTextColor(Color.WHITE);
            patrolVisitCPTimeDiff.setTextColor(Color.WHITE);
            diffAbs = diff;
        }
        patrolVisitCPTime.setText(CustomFormatter.millisToTime(CPTime));
        patrolVisitCPTimeDiff.setText("("+CustomFormatter.millisToTimeLeft(diffAbs)+")");


        // The tolerance string is parsed on every tick. The comparison is strict: with a tolerance
        // of 50, 37.8 m turns green, while 50.0 m stays yellow. At -1 (not measured) neither
        // branch runs, so the colours the handler chose remain.
        if(distance >= 0 && distance < Integer.parseInt(sHP.getValue("GPS_TOLERANCE_M"))){
            patrolVisitGPSCnt.setBackgroundColor(0xFF4F9739);
            gpsBorder.setImageResource(R.drawable.ic_gps_cnt_green);
            gpsDistHeader.setTextColor(0xFF4F9739);
        }else if(distance >= 0){
            patrolVisitGPSCnt.setBackgroundColor(0xFFEED218);
            gpsBorder.setImageResource(R.drawable.ic_gps_cnt_yellow);
            gpsDistHeader.setTextColor(0xFFEED218);
        }

        // The comment button turns green as soon as any text is entered.
        if(!patrolVisitComment.getText().toString().equals("")){
            patrolVisitTxtBtn.setBackgroundColor(0xFF4F9739);
        }else{
            patrolVisitTxtBtn.setBackgroundColor(0xFF129793);
        }

        // Grey means permissions are missing, red means no photo yet, and green means a photo is
        // ready.
        if(mPermissionHelper != null && mPermissionHelper.getAllGranted()){
            if(photoTaken){
                patrolVisitPhotoBtnCnt.setBackgroundColor(0xFF4F9739);
            }else{
                patrolVisitPhotoBtnCnt.setBackgroundColor(0xFFFF644B);
            }
        }else{
            patrolVisitPhotoBtnCnt.setBackgroundColor(0xFF515151);
        }

        // Uses the same three conditions as patrolVistitSaveClickHandler, so the button is green
        // exactly when a save would be attempted.
        if(sHP.getIntValue("appstatus.currentPatrolId") > 0 && CPDet.checkPointId > 0 && photoTaken){
            patrolVisitSaveBtn.setBackgroundColor(0xFF4F9739);
        }else{
            patrolVisitSaveBtn.setBackgroundColor(0xFFFF644B);
        }
    }

    /**
     * The result codes of FlashLightHelper.init decide the button: 0 shows it and installs the
     * toggle, 1 warns about permission and hides it, and 2 to 4 hide it. Any other value leaves
     * its visibility unchanged.
     */
    private void updateFlashUI() {
        int result;

        if (mPermissionHelper == null || mPermissionHelper.getAllGranted() == false) {
            return;
        }

        result = FlashLightHelper.init(this);
        switch (result) {
            case 0:
                lights_button.setVisibility(View.VISIBLE);

                lights_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle results 0 and 1 set two different button colours; 2 shows an
                        // error toast.
                        int result = FlashLightHelper.toggle();
                        switch (result) {
                            case 0:
                                lights_button.setBackgroundColor(0xFF129793);
                                break;
                            case 1:
                                lights_button.setBackgroundColor(0xFF46B81E);
                                break;
                            case 2:
                                Toast.makeText(patrolVisitActivity.this, "Hiba történt.", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });

                break;
            case 1:
                Toast.makeText(this, R.string.FlashPermisssionToastText, Toast.LENGTH_LONG).show();
                lights_button.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
            case 4:
                lights_button.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * checkConn is called first so that hasActiveWifiConn reflects the current state before Wi-Fi
     * is flipped to the opposite setting.
     */
    public void toggleWifi(View view)
    {
        netDetect.checkConn();

        if(netDetect.hasActiveWifiConn){
            wifiManager.setWifiEnabled(false);
        }else{
            wifiManager.setWifiEnabled(true);
        }

        netDetect.checkConn();
    }

    public void patrolVisitTxtBtnClickHandler(View view){
        // an open message box is only closed while it is still empty
        if(patrolVisitMsgCnt.getVisibility() == view.VISIBLE){
            if(patrolVisitComment.getText().toString().equals("")){
                patrolVisitMsgCnt.setVisibility(view.GONE);
            }
        }else{
            // Scrolls to the bottom so the newly shown message box is in view.
            patrolVisitMsgCnt.setVisibility(view.VISIBLE);
            patrolVisitMainScroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    public void patrolVisitTemplateClickHandler(View view) {
        // Loads the comment templates of kind "chk_vstd"; if there are none, only a toast is
        // shown.
        String[] templates = DbHelper.getTemplates(this, "chk_vstd");
        if(templates.length == 0) {
            Toast.makeText(this, "Nem található sablon!", Toast.LENGTH_LONG).show();
        }else{
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            View mView=getLayoutInflater().inflate(R.layout.activity_newincident_template_dialog,null);
            adb.setView(mView);
            adb.setTitle("Kérem válasszon!");

            ListView lv = mView.findViewById(R.id.templateList);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.listview_item, templates);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each picked template is appended as its own line, so earlier text and
                    // earlier picks are kept.
                    patrolVisitComment.append(adapterView.getItemAtPosition(position).toString()+"\n");
                    ad.dismiss();
                }
            });
            // ad is assigned here, before any list item can be tapped, so the listener's dismiss
            // has a dialog to close.
            ad = adb.show();
        }
    }

    public void patrolVisitPhotoClickHandler(View view){

        // Without all permissions the photo button does nothing.
        if (mPermissionHelper == null || mPermissionHelper.getAllGranted() == false) {
            return;
        }
        // ask before replacing the previous photo
        if(photoTaken){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
            builder.create();
            builder.show();
        }else{
            startPhotoActivity();
        }
    }

    public void patrolVisitScrollDownClickHandler(View view){
        patrolVisitMainScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * A save needs a current patrol, a checkpoint and a photo. If there is no patrol or no
     * checkpoint, the click does nothing at all.
     */
    public void patrolVistitSaveClickHandler(View view){
        if(sHP.getIntValue("appstatus.currentPatrolId") > 0 && CPDet.checkPointId > 0 && photoTaken) {
            // The stored coordinates are the latest GPS fix at the moment of saving; distance and
            // tolerance are not checked here and only affect the colours.
            int patrollogId = DbHelper.addPatrolLogEntry(
                    this,
                    "chkVisit", //type
                    patrolVisitComment.getText().toString(), //msg
                    sHP.getIntValue("appstatus.currentPatrolId"), //patrolId
                    CPDet.checkPointId, //checkPointId
                    GPSHelper.lastLocation.getLatitude(), //gps lat
                    GPSHelper.lastLocation.getLongitude() //gps lng
                    );
            // A positive id means the log entry was written. The button is disabled at once so a
            // second tap cannot save again while the screen closes.
            if (patrollogId > 0) {
                patrolVisitSaveBtn.setEnabled(false);
                if(currentPhotoFilePath != null && !currentPhotoFilePath.equals("")){
                    // Only the small, resized file is attached.
                    DbHelper.addPatrollogAttachment(this,"image/jpg",patrollogId,currentPhotoFilePathSmall);

                    if(doDebug){
                        Log.e(TAG,"Saved attachment to db: image/jpg | "+patrollogId+" | "+currentPhotoFilePathSmall);
                    }
                    // The static paths are cleared here, and the stored preference paths just
                    // below, before finish(). Without that, the finishing onPause would delete the
                    // attached file.
                    currentPhotoFilePath = null;
                    currentPhotoFilePathSmall = null;
                }
                DbHelper.setCheckPointVisited(this,sHP.getIntValue("appstatus.currentPatrolId"),CPDet);
                Toast.makeText(this, "Az megjelenést rögzítettük.", Toast.LENGTH_LONG).show();
                sHP.setValue("patrolVisitPhotoPath","");
                sHP.setValue("patrolVisitPhotoPathSmall","");
                photoTaken = false;
                photoPreview.setImageBitmap(null);
                photoPreview.setVisibility(View.GONE);
                patrolVisitPhotoPreviewCnt.setVisibility(View.GONE);
                patrolVisitPhotoScrollDown.setVisibility(View.GONE);
                patrolVisitComment.setText("");
                // Lets the caller know a visit was recorded.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, "Hiba a mentés során.", Toast.LENGTH_LONG).show();
            }
        } else if (sHP.getIntValue("appstatus.currentPatrolId") > 0 && CPDet.checkPointId > 0){
            Toast.makeText(this,"A megjelenés rögzítéséhez Önnek fotót kell készítenie!", Toast.LENGTH_LONG).show();
        }
    }

    public void BackClickHandler(View view){
        // Going back also reports RESULT_OK, the same result as a successful save.
        setResult(RESULT_OK);
        finish();
    }

    public void SOSClickHandler(View view){
        Intent intent=new Intent(this,SOSActivity.class);
        startActivity(intent);
    }

    private void startPhotoActivity() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        // Any previous photo and its preview are discarded before the new capture, both in the
        // view and on disk.
        photoTaken = false;
        photoPreview.setImageBitmap(null);
        patrolVisitPhotoPreviewCnt.setVisibility(View.GONE);
        patrolVisitPhotoScrollDown.setVisibility(View.GONE);
        photoPreview.setVisibility(View.GONE);
        if(currentPhotoFilePath != null && !currentPhotoFilePath.equals("")){
            File delPhoto = new File(currentPhotoFilePath);
            delPhoto.delete();
        }
        if(currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")){
            File delPhoto = new File(currentPhotoFilePathSmall);
            delPhoto.delete();
        }
        currentPhotoFilePath = "";
        currentPhotoFilePathSmall = "";

        if (currentPhotoFile != null) {

            currentPhotoFile.delete();
            currentPhotoFile = null;
        }

        // Both files go into a "patrol/patrolVisit" folder under the public Pictures directory,
        // which is created when it is missing.
        String saveFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/patrol/patrolVisit";
        File persistentFile = new File(saveFolder);
        if (!persistentFile.exists()) {
            persistentFile.mkdirs();
        }

        // The two names come from two separate clock reads, so their numbers can differ by a
        // millisecond. An example pair is 12345_orig.jpg for the full image and 12346.jpg for the
        // small copy.
        String currentPhotoFileName = System.currentTimeMillis()+"_orig"+".jpg";
        String currentPhotoFileNameSmall = System.currentTimeMillis()+".jpg";

        currentPhotoFilePath = saveFolder + "/" + currentPhotoFileName;
        currentPhotoFilePathSmall = saveFolder + "/" + currentPhotoFileNameSmall;

        currentPhotoFile = new File(currentPhotoFilePath);
        // The paths are also saved to preferences so onActivityResult can recover them if the
        // static fields are empty when the camera returns.
        sHP.setValue("patrolVisitPhotoPath",currentPhotoFilePath);
        sHP.setValue("patrolVisitPhotoPathSmall",currentPhotoFilePathSmall);
        StrictMode.setVmPolicy(builder.build());
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
                currentPhotoFile)), PHOTO_REQUEST);
        System.err.println(" currentPhotoFile: "+currentPhotoFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Cleared first, so a cancelled capture or a failed resize leaves the visit without a
        // photo. resultCode is never read; success is decided only by ImageResizer.resize
        // returning true.
        photoTaken = false;
        if (requestCode == PHOTO_REQUEST) {
            if(currentPhotoFilePath == null || currentPhotoFilePath.equals("")){
                // If the static fields were lost while the camera was open, the paths are taken
                // from preferences.
                currentPhotoFilePath = sHP.getValue("patrolVisitPhotoPath");
            }
            if(currentPhotoFilePathSmall == null || currentPhotoFilePathSmall.equals("")){
                currentPhotoFilePathSmall = sHP.getValue("patrolVisitPhotoPathSmall");
            }

            if (currentPhotoFilePath != null) {
                // Target width and height come from stored settings and are parsed at each call;
                // the key name is used exactly as written.
                if (ImageResizer.resize(currentPhotoFilePath, currentPhotoFilePathSmall, Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_WIDHT")), Integer.parseInt(sHP.getValue("PATROLLOG_PHOTO_HEIGHT")))) {
                    photoPreview.setImageBitmap(BitmapFactory
                            .decodeFile(currentPhotoFilePathSmall));
                    photoPreview.setVisibility(View.VISIBLE);
                    patrolVisitPhotoPreviewCnt.setVisibility(View.VISIBLE);
                    patrolVisitPhotoScrollDown.setVisibility(View.VISIBLE);
                    photoTaken = true;
                }else{
                    // On failure, only the full-size path is cleared and its file deleted; the
                    // small path keeps its value.
                    currentPhotoFilePath = null;
                    if(currentPhotoFile != null){
                        currentPhotoFile.delete();
                        currentPhotoFile = null;
                    }
                }

            } else {
                // Reached only when no full-size path is known, even after the preference
                // fallback.
                photoPreview.setImageBitmap(null);
                photoPreview.setVisibility(View.GONE);
                patrolVisitPhotoPreviewCnt.setVisibility(View.GONE);
                patrolVisitPhotoScrollDown.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // processResults returning true gives the ready colour; otherwise the photo button turns
        // grey and any preview is hidden.
        if(mPermissionHelper.processResults(this, requestCode, permissions, grantResults)){
            patrolVisitPhotoBtnCnt.setBackgroundColor(0xFF129793);
        }else{
            patrolVisitPhotoBtnCnt.setBackgroundColor(0xFF515151);
            photoPreview.setVisibility(View.GONE);
            patrolVisitPhotoPreviewCnt.setVisibility(View.GONE);
            patrolVisitPhotoScrollDown.setVisibility(View.GONE);
        }

        // GPS and the flashlight are set up again, because the permissions they need may have just
        // been granted.
        GPSHelper.stopGPS(this);
        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);
        updateFlashUI();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause(){
        super.onPause();

        //Timer stop
        hartBeat.cancel();

        // The flashlight is released while paused. The button colour is reset to the one the
        // toggle shows for result 0.
        FlashLightHelper.destroy();
        lights_button.setBackgroundColor(0xFF129793);

        GPSHelper.stopGPS(this);

        // Only a closing screen removes its unsaved photo: a pause for the camera, another screen
        // or the display turning off keeps it, and its stored paths, for the save.
        if(!isFinishing()) return;
        // The preference paths and the static paths usually name the same two files; both sets are
        // deleted in case only one of them is still filled.
        if(!sHP.getValue("patrolVisitPhotoPath").equals("")){
            File delPhoto = new File(sHP.getValue("patrolVisitPhotoPath"));
            delPhoto.delete();
        }
        if(!sHP.getValue("patrolVisitPhotoPathSmall").equals("")){
            File delPhoto = new File(sHP.getValue("patrolVisitPhotoPathSmall"));
            delPhoto.delete();
        }
        sHP.setValue("patrolVisitPhotoPath","");
        sHP.setValue("patrolVisitPhotoPathSmall","");
        if(currentPhotoFilePath != null && !currentPhotoFilePath.equals("")){
            File delPhoto = new File(currentPhotoFilePath);
            delPhoto.delete();
        }
        if(currentPhotoFilePathSmall != null && !currentPhotoFilePathSmall.equals("")){
            File delPhoto = new File(currentPhotoFilePathSmall);
            delPhoto.delete();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // reloadData already starts GPS when a checkpoint exists; the two calls below start it
        // again either way.
        reloadData();

        GPSHelper.initGPS(msgHndlr);
        GPSHelper.startGPS(this);

        //Timer start
        hartBeat = new Timer();
        // The first tick comes at once (delay 0), and then one every 1000 ms. The task runs on the
        // timer's own thread, so it only posts a message and leaves all view work to msgHndlr on
        // the main thread.
        hartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = msgHndlr.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("from","hartBeat");
                bundle.putString("type","tick");
                msg.setData(bundle);
                msgHndlr.sendMessage(msg);
            }
        }, 0, 1000);
    }


}
