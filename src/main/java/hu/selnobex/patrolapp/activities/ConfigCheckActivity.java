/*
 * Decides at launch whether to refresh the server configuration and the patrol plan, and keeps the
 * activity open, waking the screen over the lock screen, until both are settled. A logged-in user
 * whose last config check is older than CONFIG_CHECK_INTERVAL seconds, and who has a connection,
 * gets a getConf request and, when no patrol is running, a getPatrolPlan request.
 * onAsyncTaskComplete parses each XML reply, stores parameters, templates, checkpoints, SOS
 * numbers, the patrol plan and awake tests through DbHelper and SharedPref, and schedules the next
 * patrol-start and awake-test alarms. Two flags track the steps, and requestsDone closes the
 * activity once both are set. The request queue runs only between onResume and onPause.
 */
package hu.selnobex.patrolapp.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.config.TemplateTypeMap;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.dao.AwakeTestDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.AsyncTaskCompleteListener;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.network.RequestQueue;
import hu.selnobex.patrolapp.tools.AwakeTestAlarmReceiver;
import hu.selnobex.patrolapp.tools.StartPatrolAlarmReceiver;
import hu.topcop.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Acts as the listener for its own requests, so every reply, successful or not, comes back through
 * onAsyncTaskComplete on this instance.
 */
public class ConfigCheckActivity extends AppCompatActivity implements AsyncTaskCompleteListener {
    /**
     * Fixed request codes give each alarm its own PendingIntent identity. Reusing a code with the
     * same intent lets a later schedule find and cancel the earlier alarm, and two distinct codes
     * keep the awake-test and patrol-start alarms independent.
     */
    private static final int AWT_ALARM_REQ = 192837;
    private static final int START_PATROL_ALARM_REQ = 192838;

    private SharedPref sHP;
    private TemplateTypeMap mTemplateTypeMap;
    private static final String TAG = "CUSTOM_ConfigCheckA";
    private TextView ConfigCheckConf;
    private TextView ConfigCheckPatrol;
    private AlarmManager alarmMgr;
    private Intent AWTIntent;
    private Intent StartPatrolAlarmIntent;
    /**
     * One flag per step. Each is set when its reply is handled, when its request fails, or up
     * front when the step is skipped, and requestsDone checks both.
     */
    private boolean configReady = false;
    private boolean patrolPlanReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_check);
        sHP = new SharedPref(this);
        mTemplateTypeMap = new TemplateTypeMap();
        InternetConnDetect iCD = new InternetConnDetect(this);

        // Debug log of the elapsed seconds since the last config check next to the configured
        // interval. Both timestamps are epoch seconds cast to int.
        Log.e(TAG, "ConfTimes: "+((int)(System.currentTimeMillis()/1000)-sHP.getIntValue("appstatus.lastConfigCheck"))+" >= "+sHP.getValue("CONFIG_CHECK_INTERVAL"));

        // Without a stored token nothing is fetched and the activity closes at once.
        if (!sHP.getValue("token").equals("")) {

            // Skips the refresh when an interval is set and has not yet passed. With interval
            // "3600", last check 1000 and now 2000, the elapsed 1000 is below 3600, so both flags
            // are set and the activity closes. An empty interval always leads to a refresh.
            if (!sHP.getValue("CONFIG_CHECK_INTERVAL").equals("") && ((int)(System.currentTimeMillis()/1000)-sHP.getIntValue("appstatus.lastConfigCheck"))<Integer.parseInt(sHP.getValue("CONFIG_CHECK_INTERVAL"))) {
                configReady = true;
                patrolPlanReady = true;
                requestsDone();
            } else {
                if (iCD.checkConn()) {
                    // These fields are assigned only on this branch, and the reply handler below
                    // reads them to colour the indicators and schedule alarms.
                    ConfigCheckConf = findViewById(R.id.ConfigCheckConf);
                    ConfigCheckPatrol = findViewById(R.id.ConfigCheckPatrol);
                    alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    AWTIntent = new Intent(this, AwakeTestAlarmReceiver.class);
                    StartPatrolAlarmIntent = new Intent(this, StartPatrolAlarmReceiver.class);
                    RequestQueue.addRequest(new Request(this, this, URLConfig.getConf, "getConf"));
                    // A positive current patrol id means a patrol is in progress. The plan is then
                    // not requested, so this activity leaves the stored plan alone, and that step
                    // is marked done at once.
                    if (sHP.getIntValue("appstatus.currentPatrolId")<=0) {
                        RequestQueue.addRequest(new Request(this, this, URLConfig.getPatrolPlan, "getPatrolPlan"));
                        Log.e(TAG, "STARTED GETPATROLPLAN");
                    } else {
                        patrolPlanReady = true;
                        // 0xff509739 is an opaque ARGB colour, the same one each indicator gets
                        // when its step finishes.
                        ConfigCheckPatrol.setBackgroundColor(0xff509739);
                    }

                    // Lets the activity turn the screen on, stay on and show over the keyguard
                    // while the requests run. It sets both the window flags and the activity-level
                    // setters added in API 27.
                    Window w = getWindow();
                    w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setShowWhenLocked(true);
                    setTurnScreenOn(true);
                } else {
                    // Offline: both steps count as done so the activity closes and the previously
                    // stored config stays in use.
                    configReady = true;
                    patrolPlanReady = true;
                    requestsDone();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Called after every finished or skipped step, so whichever of the two steps ends last is the
     * one that closes the activity. A lone finished step leaves it open.
     */
    private void requestsDone() {
        if (configReady && patrolPlanReady) {
            finish();
        }
    }

    @Override
    public void onAsyncTaskComplete(Request req, String result) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Forbids DOCTYPE declarations in the replies. A parser that lacks this feature
            // throws, which is ignored, and parsing continues with the factory defaults.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser does not support this feature
        }
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            // Logs the whole raw reply at error level.
            Log.e(TAG, result);
            // This literal and "" are treated as a failed request, which still ends its step.
            if (!result.equals("Unable to retrieve web page.") && !result.equals("")) {
                try {
                    Document doc = db.parse(new InputSource(new StringReader(result)));
                    Element rootElement = doc.getDocumentElement();
                    Log.w(TAG, "parsed RootNode:" + rootElement.getNodeName() + ".");
                    Element children;
                    switch (rootElement.getNodeName()) {
                        case "GETCONF_RESPONSE":
                            // SUCCESS and MESSAGE are looked up anywhere under the root and must
                            // exist with a text child. Only SAX and IO exceptions are caught
                            // further down.
                            children = (Element) rootElement.getElementsByTagName("SUCCESS").item(0);
                            String SUCCESS = children.getChildNodes().item(0).getNodeValue();
                            children = (Element) rootElement.getElementsByTagName("MESSAGE").item(0);
                            String MESSAGE = children.getChildNodes().item(0).getNodeValue();
                            String PARAMETERS_CHANGED = "";
                            // PARAMETERS_CHANGED is optional. When the element or its text is
                            // missing the value stays "", so no parameters are applied even on
                            // success.
                            if (rootElement.getElementsByTagName("PARAMETERS_CHANGED")!=null && rootElement.getElementsByTagName("PARAMETERS_CHANGED").item(0)!=null && rootElement.getElementsByTagName("PARAMETERS_CHANGED").item(0).getChildNodes().item(0)!=null) {
                                children = (Element) rootElement.getElementsByTagName("PARAMETERS_CHANGED").item(0);
                                PARAMETERS_CHANGED = children.getChildNodes().item(0).getNodeValue();
                            }
                            // Only a reply with SUCCESS "true" and MESSAGE "OK" updates the
                            // timestamps and stored settings. The step is still marked done below
                            // either way.
                            if (SUCCESS.equals("true") && MESSAGE.equals("OK")) {
                                // This epoch-seconds timestamp is what onCreate compares against
                                // CONFIG_CHECK_INTERVAL on the next launch.
                                sHP.setIntValue("appstatus.lastConfigCheck", (int) (System.currentTimeMillis() / 1000));
                                sHP.setIntValue("appstatus.lastOnlineStatusReport", (int) (System.currentTimeMillis() / 1000));
                                if (PARAMETERS_CHANGED.equals("true")) {
                                    // Walks the children of the first PARAMETERS element.
                                    // Whitespace text nodes fail the element check and are
                                    // skipped, and element names not listed in the switch are
                                    // ignored.
                                    NodeList parameters = rootElement.getElementsByTagName("PARAMETERS").item(0).getChildNodes();
                                    for (int i = 0; i < parameters.getLength(); i++) {
                                        if (parameters.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                            switch (parameters.item(i).getNodeName()) {
                                                case "OBJECT_DISPLAY_NAME":
                                                case "ATTACHMENT_UPLOAD":
                                                case "INCIDETS_KEEP_TIME":
                                                case "CONFIG_CHECK_INTERVAL":
                                                case "REPORT_ONLINE_INTERVAL":
                                                case "TOKEN_EXPIRATION":
                                                case "CLOCK_CHECK_INTERVAL":
                                                case "GPS_TOLERANCE_M":
                                                case "GPS_TOLERANCE_LAT":
                                                case "GPS_TOLERANCE_LNG":
                                                case "PATROLLOG_PHOTO_WIDHT":
                                                case "PATROLLOG_PHOTO_HEIGHT":
                                                case "INCIDENTS_KEEP_TIME":
                                                case "INCIDENT_VOICE_RECORD_NUM":
                                                case "INCIDENT_VOICE_MAX_LENGTH":
                                                case "INCIDENT_VOICE_QUALITY":
                                                case "INCIDENT_PHOTO_NUM":
                                                case "INCIDENT_PHOTO_WIDTH":
                                                case "INCIDENT_PHOTO_HEIGHT":
                                                case "INCIDENT_VIDEO_NUM":
                                                case "INCIDENT_VIDEO_MAX_SIZE":
                                                case "INCIDENT_VIDEO_LENGTH":
                                                case "INCIDENT_VIDEO_WIDTH":
                                                case "INCIDENT_VIDEO_HEIGHT":
                                                case "AWT_TIMEOUT":
                                                    // Each simple parameter is written under its element
                                                    // name to both the database and SharedPref. The
                                                    // CONFIG_CHECK_INTERVAL read in onCreate therefore
                                                    // comes from here. Each element needs a text child,
                                                    // since getFirstChild is dereferenced.
                                                    DbHelper.updateSimpleConfigParam(this, parameters.item(i).getNodeName(), parameters.item(i).getFirstChild().getNodeValue());
                                                    sHP.setValue(parameters.item(i).getNodeName(), parameters.item(i).getFirstChild().getNodeValue());
                                                    break;

                                                case "SOS_CALL_CENTER_NUMBERS":
                                                    // The SOS list is emptied and rebuilt in document
                                                    // order with ids counting from 1. Either spelling of
                                                    // the number tag counts. For children number A and
                                                    // NUMBER B, A gets id 1 and becomes
                                                    // PRIMARY_SOS_NUMBER, and B gets id 2. With no
                                                    // number children the list ends up empty, while
                                                    // PRIMARY_SOS_NUMBER keeps its old value.
                                                    int id = 1;
                                                    boolean first = true;
                                                    DbHelper.clearSOSCallNumbers(this);
                                                    NodeList numbers = parameters.item(i).getChildNodes();
                                                    for (int j = 0; j < numbers.getLength(); j++) {
                                                        if (numbers.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                                            if (numbers.item(j).getNodeName().equals("number") || numbers.item(j).getNodeName().equals("NUMBER")) {
                                                                if (first) {
                                                                    sHP.setValue("PRIMARY_SOS_NUMBER",numbers.item(j).getFirstChild().getNodeValue());
                                                                    first = false;
                                                                }
                                                                DbHelper.configAddSOSCallNumber(this, id, numbers.item(j).getFirstChild().getNodeValue());
                                                                id++;
                                                            } else {
                                                                // Unexpected child elements are only logged, and
                                                                // only when the debug flag of
                                                                // StartPatrolAlertActivity is on.
                                                                if (StartPatrolAlertActivity.doDebug)
                                                                    Log.e(TAG, "    INVALID Childnode: " + numbers.item(j).getNodeName());
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case "CHECKPOINT_VISITED_TEMPLATES":
                                                case "BREAK_PATROL_TEMPLATES":
                                                case "INCIDENT_TITLE_TEMPLATES":
                                                case "INCIDENT_PLACE_TEMPLATES":
                                                case "INCIDENT_DESCRIPTION_TEMPLATES":
                                                case "SHIFTCHANGE_TEMPLATES":
                                                case "CUSTOM_PATROL_CHECKPOINT_VISITED_TEMPLATES":
                                                case "CHECKIN_TEMPLATES":
                                                case "SKIPCP_TEMPLATES":
                                                    // The value that mTemplateTypeMap.get returns for
                                                    // the element name picks which template set is
                                                    // cleared and then refilled. Only TEMPLATE children
                                                    // are added, each from its first child's text.
                                                    DbHelper.clearTemplates(this, mTemplateTypeMap.get(parameters.item(i).getNodeName()));
                                                    NodeList templates = parameters.item(i).getChildNodes();
                                                    for (int j = 0; j < templates.getLength(); j++) {
                                                        if (templates.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                                            if (templates.item(j).getNodeName().equals("TEMPLATE")) {
                                                                DbHelper.configAddTemplate(this, mTemplateTypeMap.get(parameters.item(i).getNodeName()), templates.item(j).getFirstChild().getNodeValue());
                                                            } else {
                                                                if (StartPatrolAlertActivity.doDebug)
                                                                    Log.e(TAG, "    INVALID Childnode: " + templates.item(j).getNodeName());
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case "CHECKPOINTS":
                                                    // Replaces all stored checkpoints. Unlike the patrol
                                                    // plan, each CHECKPOINT is read by the tag names ID,
                                                    // NAME, GPS_LAT and GPS_LNG, so child order and
                                                    // whitespace do not matter. ID must be integer text
                                                    // and the coordinates float text.
                                                    DbHelper.clearCheckPoints(this);
                                                    NodeList checkpoints = parameters.item(i).getChildNodes();
                                                    for (int j = 0; j < checkpoints.getLength(); j++) {
                                                        if (checkpoints.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                                            Element checkpoint = (Element) checkpoints.item(j);
                                                            if (checkpoint.getNodeName().equals("CHECKPOINT")) {
                                                                int checkpointid = Integer.parseInt(checkpoint.getElementsByTagName("ID").item(0).getTextContent());
                                                                String checkpointname = checkpoint.getElementsByTagName("NAME").item(0).getTextContent();
                                                                float checkpointlat = Float.parseFloat(checkpoint.getElementsByTagName("GPS_LAT").item(0).getTextContent());
                                                                float checkpointlng = Float.parseFloat(checkpoint.getElementsByTagName("GPS_LNG").item(0).getTextContent());
                                                                DbHelper.addCheckPoint(this, checkpointid, checkpointname, checkpointlat, checkpointlng);
                                                            } else {
                                                                if (StartPatrolAlertActivity.doDebug)
                                                                    Log.e(TAG, "    INVALID Childnode: " + checkpoint.getNodeName());
                                                            }
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Set whatever SUCCESS said, so a rejected getConf reply still ends
                            // the config step and turns its indicator green.
                            configReady = true;
                            ConfigCheckConf.setBackgroundColor(0xff509739);
                            requestsDone();
                            break;
                        case "GETPATROLPLAN_RESPONSE":
                            // Reuses the SUCCESS and MESSAGE variables from the config case, and
                            // both elements must again be present with text.
                            children = (Element) rootElement.getElementsByTagName("SUCCESS").item(0);
                            SUCCESS = children.getChildNodes().item(0).getNodeValue();
                            children = (Element) rootElement.getElementsByTagName("MESSAGE").item(0);
                            MESSAGE = children.getChildNodes().item(0).getNodeValue();
                            if (SUCCESS.equals("true") && MESSAGE.equals("OK")) {
                                sHP.setIntValue("appstatus.lastPatrolPlanCheck", (int) (System.currentTimeMillis() / 1000));
                                sHP.setIntValue("appstatus.lastOnlineStatusReport", (int) (System.currentTimeMillis() / 1000));
                                // The old plan is deleted only after a successful reply. If the
                                // reply has no PATROLPLAN element, the stored plan stays empty.
                                DbHelper.clearPatrolplan(this);
                                if (rootElement.getElementsByTagName("PATROLPLAN")!=null && rootElement.getElementsByTagName("PATROLPLAN").item(0)!=null) {
                                    NodeList patrols = rootElement.getElementsByTagName("PATROLPLAN").item(0).getChildNodes();
                                    for (int i = 0; i < patrols.getLength(); i++) {
                                        if (patrols.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                            switch (patrols.item(i).getNodeName()) {
                                                case "PATROL":
                                                    NodeList patrol = patrols.item(i).getChildNodes();
                                                    // Children are read by position, not by name:
                                                    // item(0) is the patrol id, item(1) its start,
                                                    // item(2) holds the checkpoint list and item(3),
                                                    // when present, its end. Positions count text nodes
                                                    // too, so the response must have no whitespace
                                                    // between these child elements.
                                                    if (patrol.item(0)!=null && patrol.item(1)!=null && patrol.item(2)!=null) {
                                                        // A patrol or checkpoint whose id or time is empty or not a
                                                        // number is skipped, and the rest of the plan is still stored.
                                                        try {
                                                            String patrolid = patrol.item(0).getTextContent();
                                                            // As in PatrolPlanRequest: a missing or earlier end
                                                            // gives one hour, and a snoozed alert stays snoozed.
                                                            int patrolstart = Integer.parseInt(patrol.item(1).getTextContent());
                                                            // A missing fourth child gives 0. With start 1000
                                                            // and no end, 0 < 1000, so the stored end is 4600.
                                                            // With a snooze-until of 1500, the fourth argument
                                                            // is max(1000, 1500) = 1500.
                                                            int patrolend = patrol.item(3) == null ? 0 : Integer.parseInt(patrol.item(3).getTextContent());
                                                            DbHelper.addPatrolplan(this, Integer.parseInt(patrolid), patrolstart, patrolend < patrolstart ? patrolstart + 3600 : patrolend, Math.max(patrolstart, sHP.getIntValue("appstatus.startPatrolAlertSleepUntil")));
                                                            // Position 2 holds the checkpoint list. Only its
                                                            // CHECKPOINT elements are read, each linked to this
                                                            // patrol through the re-parsed patrol id.
                                                            NodeList checkpoints = patrol.item(2).getChildNodes();
                                                            for (int j = 0; j < checkpoints.getLength(); j++) {
                                                                if (checkpoints.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                                                    if (checkpoints.item(j).getNodeName().equals("CHECKPOINT")) {
                                                                        NodeList checkpoint = checkpoints.item(j).getChildNodes();
                                                                        // Inside a CHECKPOINT, position 0 is the time and
                                                                        // position 1 the checkpoint id. Both must be integer
                                                                        // text, or the checkpoint is skipped.
                                                                        try {
                                                                            int checkpointtime = Integer.parseInt(checkpoint.item(0).getTextContent());
                                                                            int checkpointid = Integer.parseInt(checkpoint.item(1).getTextContent());
                                                                            DbHelper.addCheckpointToPatrolplan(this, checkpointtime, Integer.parseInt(patrolid), checkpointid);
                                                                        } catch (NumberFormatException e) {
                                                                            Log.e(TAG, "    INVALID CHECKPOINT: " + e);
                                                                        }
                                                                    } else {
                                                                        if (StartPatrolAlertActivity.doDebug)
                                                                            Log.e(TAG, "    INVALID Childnode: " + checkpoints.item(j).getNodeName());
                                                                    }
                                                                }
                                                            }
                                                        } catch (NumberFormatException e) {
                                                            Log.e(TAG, "    INVALID PATROL: " + e);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // Awake tests are rebuilt only on a successful plan reply. Each
                                // AWAKE_TEST is read by position, with child 0 as the id and child
                                // 1 as the time, so the same no-whitespace rule applies.
                                // Non-integer pairs are logged and skipped.
                                DbHelper.clearAwakeTest(this);
                                if (rootElement.getElementsByTagName("AWAKE_TESTS")!=null && rootElement.getElementsByTagName("AWAKE_TESTS").item(0)!=null) {
                                    NodeList awTests = rootElement.getElementsByTagName("AWAKE_TESTS").item(0).getChildNodes();
                                    for (int i = 0; i < awTests.getLength(); i++) {
                                        if (awTests.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                            switch (awTests.item(i).getNodeName()) {
                                                case "AWAKE_TEST":
                                                    NodeList awTest = awTests.item(i).getChildNodes();
                                                    if (awTest.item(0)!=null && awTest.item(1)!=null) {
                                                        String awakeid = awTest.item(0).getTextContent();
                                                        String awaketime = awTest.item(1).getTextContent();
                                                        try {
                                                            DbHelper.addAwakeTest(this, Integer.parseInt(awakeid), Integer.parseInt(awaketime));
                                                        } catch (NumberFormatException e) {
                                                            Log.e(TAG, "    INVALID AWAKE_TEST: " + awakeid + " " + awaketime);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // After a successful plan refresh the cached next patrol start is
                                // reset to -1.
                                sHP.setIntValue("appstatus.nextPatrolStart",-1);
                            }
                            // Runs whether or not the refresh succeeded, so alarms always follow
                            // the plan now stored. The 1000L makes the seconds-to-milliseconds
                            // product a long. Around 1,700,000,000 seconds times 1000 would
                            // overflow an int.
                            long np = DbHelper.getNextPatrolAlert(this)*1000L;

                            // A value of 0 or less means no upcoming patrol alert, so any pending
                            // start alarm is cancelled instead.
                            if (np>0) {
                                // schedule the start patrol alarm

                                Calendar alertcalendar = Calendar.getInstance();
                                // With np = 1,700,000,000,000 ms the alarm is set for
                                // 1,699,999,990,000 ms.
                                alertcalendar.setTimeInMillis(np-10000); // run alarm 10 sec before start of patrol

                                // FLAG_CANCEL_CURRENT drops any existing PendingIntent with this
                                // code and intent, and alarmMgr.cancel removes an alarm already
                                // set with it. A fresh PendingIntent then carries the new exact
                                // time. setExactAndAllowWhileIdle with RTC_WAKEUP fires on
                                // wall-clock time even in Doze.
                                PendingIntent StartPatrolpendingIntent = PendingIntent.getBroadcast(this, START_PATROL_ALARM_REQ, StartPatrolAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                alarmMgr.cancel(StartPatrolpendingIntent);
                                PendingIntent StartPatrolalarmIntent = PendingIntent.getBroadcast(this, START_PATROL_ALARM_REQ, StartPatrolAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertcalendar.getTimeInMillis(), StartPatrolalarmIntent);

                            } else {
                                PendingIntent StartPatrolpendingIntent = PendingIntent.getBroadcast(this, START_PATROL_ALARM_REQ, StartPatrolAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                alarmMgr.cancel(StartPatrolpendingIntent);
                            }

                            // The next awake test is scheduled only if it has a positive id and
                            // its time, in epoch seconds, is still in the future. Otherwise any
                            // pending awake-test alarm is cancelled the same way as the patrol
                            // alarm.
                            AwakeTestDAO at = DbHelper.getNextAWT(this);

                            if (at.vir_id>0 && at.time>(System.currentTimeMillis()/1000)) {
                                // schedule the awake test alarm
                                Calendar alertcalendar = Calendar.getInstance();
                                alertcalendar.setTimeInMillis(at.time*1000);

                                PendingIntent AWTpendingIntent = PendingIntent.getBroadcast(this, AWT_ALARM_REQ, AWTIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                alarmMgr.cancel(AWTpendingIntent);
                                PendingIntent AWTalarmIntent = PendingIntent.getBroadcast(this, AWT_ALARM_REQ, AWTIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertcalendar.getTimeInMillis(), AWTalarmIntent);
                            } else {
                                PendingIntent AWTpendingIntent = PendingIntent.getBroadcast(this, AWT_ALARM_REQ, AWTIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                alarmMgr.cancel(AWTpendingIntent);
                            }
                            // Like the config step, the plan step ends here even when the reply
                            // reported failure.
                            patrolPlanReady = true;
                            ConfigCheckPatrol.setBackgroundColor(0xff509739);
                            requestsDone();
                            break;
                    }
                } catch (SAXException e) {
                    // A reply that is not well-formed XML ends both steps, not just the one it
                    // belonged to, so the activity closes.
                    configReady = true;
                    patrolPlanReady = true;
                    requestsDone();
                } catch (IOException e) {
                    configReady = true;
                    patrolPlanReady = true;
                    requestsDone();
                }
            } else {
                // Non-empty failure text is shown to the user as a toast, while an empty reply is
                // not.
                if (!result.equals("")) Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                // A failed incident attachment upload whose id param is a positive integer is
                // marked in the database as not synced.
                if (req.reqType.equals("upload_incident_attachment") && !req.getParam("id").equals("") && Integer.parseInt(req.getParam("id"))>0) {
                    DbHelper.setIncidentAttachmentSyncFailed(this,Integer.parseInt(req.getParam("id")));
                }
                // Only the step that belongs to the failed request is marked done. If getConf
                // fails, configReady becomes true and patrolPlanReady waits for its own reply.
                configReady |= req.reqType.equals("getConf");
                patrolPlanReady |= req.reqType.equals("getPatrolPlan");
                requestsDone();
            }
        } catch (ParserConfigurationException e) {
            // A failure to create the parser ends both steps so the activity still closes. The
            // stack trace is written into a string.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            configReady = true;
            patrolPlanReady = true;
            requestsDone();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The request queue is stopped while the activity is paused.
        RequestQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The queue is started here, which runs after onCreate has queued its requests and again
        // after every pause.
        RequestQueue.start();
    }
}
