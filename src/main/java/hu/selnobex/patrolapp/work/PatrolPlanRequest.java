/*
 * Refreshes the stored patrol plan and awake tests from the server, and rearms the two wake-up
 * alarms that depend on them. sendRequest first closes the current patrol through DbHelper if it
 * has expired. It then POSTs the installation id, token, device clock and a random request id, and
 * parses the XML reply. Only a reply whose SUCCESS is "true" and MESSAGE is "OK" replaces the
 * stored data: the patrol plan and awake-test tables are cleared and refilled from PATROLPLAN and
 * AWAKE_TESTS, and only then are the next alert times read back from DbHelper to schedule the
 * alarms. The doDebug flag, taken from the login name, gates much of the logcat output, while
 * conversion errors go to LogToFile either way.
 */
package hu.selnobex.patrolapp.work;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.dao.AwakeTestDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.AwakeTestAlarmReceiver;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.selnobex.patrolapp.tools.LogToFile;
import hu.selnobex.patrolapp.tools.StartPatrolAlarmReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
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

public class PatrolPlanRequest {

    /**
     * Passed to every DbHelper call and used to reach the AlarmManager and to build the receiver
     * intents.
     */
    private final Context context;
    private final String TAG = "PatrolPlanRequest";
    /**
     * Only ever set to true, by sendRequest when the stored login name is "debuguser". Once set,
     * it stays on for the life of this object, including the extra fixed awake test it causes.
     */
    private boolean doDebug;
    /**
     * Request codes of the two broadcast PendingIntents. Cancelling with the same code and
     * receiver class matches the alarm set by an earlier call, so each successful run replaces
     * rather than adds alarms.
     */
    private static final int AWT_ALARM_REQ = 192837;
    private static final int SPT_ALARM_REQ = 192838;

    /**
     * Keeps the context only; no work happens until sendRequest.
     */
    public PatrolPlanRequest(Context ctx) {
        this.context = ctx;
    }

    /**
     * Runs synchronously and blocks on the network for up to the 45 second connect and read
     * timeouts, so it must not run on the main thread, where Android rejects network use. Results
     * show only in the database, the app status keys and the alarms.
     */
    public void sendRequest() {

        // credentails[0] is the login name; a null first entry leaves debug output off.
        String[] credentails = DbHelper.getLoginCredentials(this.context);
        if(credentails[0]!=null) {
            // verbose logging for the debug account
            if (credentails[0].equals("debuguser")) {
                doDebug = true;
            }
        }

        // patrolID stays 0 when the status is empty or not a number. A null status throws from
        // equals inside the try and also lands in the catch, and 0 skips the expiry check below.
        int patrolID = 0;
        String str = DbHelper.getAppstatus(this.context, "currentPatrolId");
        try {
            if (!str.equals(""))
                patrolID = Integer.parseInt(str);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            if (doDebug) {
                Log.e(TAG, "Convert ERROR: \n" + errors + "\n" + str + "\n");
            }
            LogToFile.write(TAG+" - Convert ERROR: \n" + errors + "\n" + str + "\n", "error");
        }
        // lastConfigCheckStamp is the stored check time minus 20 seconds and is used only in the
        // debug line below; e.g. a stored 1000 gives 980, and a bad value leaves it at 0.
        int lastConfigCheckStamp = 0;
        str = DbHelper.getAppstatus(this.context, "lastConfigCheck");
        try {
            if (!str.equals(""))
                lastConfigCheckStamp = Integer.parseInt(str) - 20;
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            if (doDebug) {
                Log.e(TAG, "Convert ERROR: \n" + errors + "\n" + str + "\n");
            }
            LogToFile.write(TAG+" - Convert ERROR: \n" + errors + "\n" + str + "\n", "error");
        }
        if (doDebug) {
            // Prints the seconds elapsed since that adjusted stamp, not the stamp itself.
            Log.e(TAG, (int)(System.currentTimeMillis() / 1000) - lastConfigCheckStamp + " patrolID:" + patrolID);
            LogToFile.write(TAG+" - lastConfigCheck: "+ lastConfigCheckStamp + " patrolID:" + patrolID, "info");
        }
        // The -1 written when a patrol closes also fails this test, so a closed patrol is not
        // checked again.
        if(patrolID > 0) {
            try {
                // Any exception from the expiry check or the close steps is logged and does not
                // stop the plan request that follows.
                if (DbHelper.isPatrolExpired(this.context, patrolID)) {
                    if (doDebug) {
                        Log.e(TAG, "Closing patrol.");
                    }
                    LogToFile.write(TAG+" - Closing patrol.", "info");
                    //add end event
                    int plogaddret = DbHelper.addPatrolLogEntry(this.context,
                            "patEnd", "Patrol Automatic Close - Patrol expired", patrolID, 0, 0.0, 0.0);
                    // The patrol is marked finished and the status keys reset only if the end
                    // entry was stored. On a failed insert the patrol stays current, so the next
                    // call finds it expired again and retries.
                    if (plogaddret > 0) {
                        DbHelper.setPatrolFinished(this.context, patrolID);
                        DbHelper.updateAppstatus(this.context, "nextPatrolStart", "-1");
                        DbHelper.updateAppstatus(this.context, "currentPatrolId", "-1");
                    } else {
                        LogToFile.write(TAG+" - Hiba az őrjárati napló mentésénél: őrjárat véget ért.", "error");
                    }
                    // displayAutoclose is raised whether or not the close succeeded.
                    DbHelper.updateAppstatus(this.context, "displayAutoclose", "1");
                } else {
                    if (doDebug) {
                        Log.e(TAG, "Patrol not expired.");
                    }
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                LogToFile.write(TAG+" - AutoClose ERROR: \n" + errors + "\n", "error");
                if (doDebug) {
                    Log.e(TAG, "AutoClose " + TAG + " ERROR: \n" + errors);
                }
            }
        }

        StringBuilder response = new StringBuilder();
        URL urlObj = null;
        HttpURLConnection hCon = null;
        try {
            // Timeouts and connection failures surface as IOException and end the call in the
            // outer catch without touching stored data.
            urlObj = new URL(URLConfig.getPatrolPlan);
            hCon = (HttpURLConnection) urlObj.openConnection();
            hCon.setReadTimeout(45000);
            hCon.setConnectTimeout(45000);
            hCon.setRequestMethod("POST");
            hCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            hCon.setUseCaches(false);
            hCon.setDoInput(true);
            hCon.setDoOutput(true);
            StringBuilder data = new StringBuilder();
                try {
                    // Each parameter gets a leading "&" unless the buffer is still empty, so the
                    // body reads imei=..&token=..&device_time=..&reqId=.., with names and values
                    // URL-encoded as UTF-8.
                    data.append(data.toString().equals("") ? "" : "&");
                    data.append(URLEncoder.encode("imei", "UTF-8")).append("=").append(URLEncoder.encode(DbHelper.getInstallationId(this.context), "UTF-8"));
                } catch (Exception ex) {
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception1: \n" + errors);
                }
                try {
                    data.append(data.toString().equals("") ? "" : "&");
                    data.append(URLEncoder.encode("token", "UTF-8")).append("=").append(URLEncoder.encode(DbHelper.getToken(this.context), "UTF-8"));
                } catch (Exception ex) {
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception2: \n" + errors);
                }
                try {
                    data.append(data.toString().equals("") ? "" : "&");
                    // device_time is the device clock in whole Unix seconds; e.g. 1000500 ms gives
                    // 1000.
                    data.append(URLEncoder.encode("device_time", "UTF-8")).append("=").append(URLEncoder.encode(Long.toString(System.currentTimeMillis() / 1000), "UTF-8"));
                } catch (Exception ex) {
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception3: \n" + errors);
                }
                try {
                    SecureRandom random = new SecureRandom();
                    data.append(data.toString().equals("") ? "" : "&");
                    // reqId is 130 random bits written in base 32, at most 26 characters since
                    // each base-32 digit carries 5 bits. A fresh value is drawn on every call.
                    data.append(URLEncoder.encode("reqId", "UTF-8")).append("=").append(URLEncoder.encode(new BigInteger(130, random).toString(32), "UTF-8"));
                } catch (Exception ex) {
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception4: \n" + errors);
                }

            // The body must be written before getResponseCode, because asking for the response
            // code sends the request and ends the output phase.
            OutputStreamWriter wr = new OutputStreamWriter(hCon.getOutputStream());
            wr.write(data.toString());
            wr.flush();

            // Any status other than 200 leaves the stored plan, awake tests and alarms as they
            // are.
            if (hCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader((hCon.getInputStream())));

                String line;
                // readLine drops the line breaks, so the whole body becomes one string before
                // parsing.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                if(doDebug) Log.e(TAG, "Response: " + response);

                DocumentBuilderFactory dbFactory;
                DocumentBuilder dBuilder;
                Document doc;
                try {
                    dbFactory = DocumentBuilderFactory.newInstance();
                    dBuilder = dbFactory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    if(doDebug) Log.e(TAG, "XML PARSING error: " + hCon.getResponseMessage());
                    // Returning here still runs the finally block, so the connection is
                    // disconnected.
                    return;
                }

                try {
                    doc = dBuilder.parse(new InputSource(new StringReader(response.toString())));
                    // SUCCESS and MESSAGE below are looked up anywhere beneath the root, not only
                    // among its direct children, and the first match of each is used.
                    Element patrolplan = doc.getDocumentElement();
                    if(doDebug) Log.w(TAG, "XML parsed RootNode:" + patrolplan.getNodeName() + ".");

                    // A missing SUCCESS or MESSAGE element, or one with no text, reads as "" and
                    // fails the check below.
                    String sucess = patrolplan.getElementsByTagName("SUCCESS").item(0) != null ? patrolplan.getElementsByTagName("SUCCESS").item(0).getTextContent() : "";
                    String message = patrolplan.getElementsByTagName("MESSAGE").item(0) != null ? patrolplan.getElementsByTagName("MESSAGE").item(0).getTextContent() : "";

                    if(doDebug) Log.w(TAG, "GETPATROLPLAN_RESPONSE: success:" + sucess + " msg:" + message);

                    // Any other pair, including a missing element, leaves the stored data
                    // untouched and only logs the values.
                    if(sucess.equals("true") && message.equals("OK")) {
                        // The old plan is cleared before the new one is read. A successful reply
                        // without a PATROLPLAN element, or whose patrols are all skipped,
                        // therefore leaves the plan empty.
                        DbHelper.clearPatrolplan(this.context);


                        NodeList orjaratok = null;
                        // Only the first PATROLPLAN element is read; any further ones are ignored.
                        if (patrolplan.getElementsByTagName("PATROLPLAN") != null && patrolplan.getElementsByTagName("PATROLPLAN").item(0)!=null) {
                            orjaratok = patrolplan.getElementsByTagName("PATROLPLAN").item(0).getChildNodes();
                        } else {
                            if (doDebug) Log.e(TAG, "ERROR Response does not contain the right root element, or it contains to children");
                        }


                        // Children other than PATROL elements, such as whitespace text, are
                        // skipped. A continue inside the switch continues this for loop, since a
                        // switch only absorbs break.
                        for (int i = 0; orjaratok != null && i < orjaratok.getLength(); i++) {
                            NodeList n = null;
                            if (orjaratok.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                switch (orjaratok.item(i).getNodeName()) {
                                    case "PATROL":
                                        // Orjarat feldolgozása
                                        n = orjaratok.item(i).getChildNodes();
                                        break;
                                    default:
                                        // continue the loop switching to the next type of node
                                        continue;
                                }
                            } else {
                                continue;
                            }
                            // PATROL fields are read by position: item 0 the id, 1 the start time,
                            // 2 the checkpoint list, 3 the end time. Whitespace text nodes count
                            // as positions too, so these elements must follow one another with
                            // nothing between them. A PATROL with fewer than three children is
                            // skipped, while a missing fourth is allowed.
                            if(n.item(0) != null && n.item(1) != null && n.item(2) != null) {
                                //Orjarat alapadatainak feldolozasa
                                int orjarat_patid = 0;
                                // A non-numeric id is logged and the patrol is still stored, under
                                // id 0.
                                String orjarat_patid_tmp = n.item(0).getTextContent();
                                try {
                                    orjarat_patid = Integer.parseInt(orjarat_patid_tmp);
                                } catch (Exception e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    if (doDebug) {
                                        Log.e(TAG, "Convert ERROR: useing patrolId 0");
                                    }
                                    LogToFile.write(TAG+" - Convert ERROR patrolId: \"" + orjarat_patid_tmp + "\": \n" + errors + "\n", "error");
                                }
                                int orjarat_startAt = 0;
                                try {
                                    // The start time is the first child node's value. An empty
                                    // element has no child, so the resulting null pointer error
                                    // lands in the catch and the start stays 0.
                                    orjarat_startAt = Integer.parseInt(n.item(1).getChildNodes().item(0).getNodeValue());
                                } catch (Exception e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    if (doDebug) {
                                        Log.e(TAG, "Convert ERROR: useing patrolStartAt 0" );
                                    }
                                    LogToFile.write(TAG+" - Convert ERROR patrolStartAt: \"" + orjarat_startAt + "\": \n" + errors + "\n", "error");
                                }
                                int orjarat_endAt = 0;
                                try {
                                    // With no fourth child, item(3) is null and the catch leaves
                                    // endAt at 0, which the check further down turns into a
                                    // one-hour patrol.
                                    orjarat_endAt = Integer.parseInt(n.item(3).getChildNodes().item(0).getNodeValue());
                                } catch (Exception e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    if (doDebug) {
                                        Log.e(TAG, "Convert ERROR: useing patrolEndAt 0");
                                    }
                                    LogToFile.write(TAG+" - Convert ERROR patrolEndAt: \"" + orjarat_endAt + "\": \n" + errors + "\n", "error");
                                }
                                if(doDebug) Log.w(TAG, "    PATROL #" + orjarat_patid + " " + orjarat_startAt + " - " + orjarat_endAt);
                                int orjarat_lastBellCheckStart = 0;
                                // When the stored startPatrolAlertSleepUntil time is later than
                                // the patrol start, it becomes this patrol's alert time below.
                                String orjarat_lastBellCheckStart_tmp = DbHelper.getAppstatus(this.context, "startPatrolAlertSleepUntil");
                                try {
                                    orjarat_lastBellCheckStart = Integer.parseInt(orjarat_lastBellCheckStart_tmp);
                                } catch (Exception e) {
                                    // Writing "0" back repairs the status, so the following
                                    // patrols in this loop and later calls parse it.
                                    DbHelper.updateAppstatus(this.context, "startPatrolAlertSleepUntil", "0");
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    if (doDebug) {
                                        Log.e(TAG, "Convert ERROR: useing lastSleep 0");
                                    }
                                    LogToFile.write(TAG+" - Convert ERROR lastSleep: \"" + orjarat_lastBellCheckStart_tmp + "\": \n" + errors + "\n", "error");
                                }

                                // The alert time is the later of the start and the stored time;
                                // e.g. start 5000 and stored 5600 give 5600, and stored 0 gives
                                // 5000.
                                int patrolStartAlert = orjarat_startAt;
                                if (orjarat_lastBellCheckStart > orjarat_startAt) {
                                    patrolStartAlert = orjarat_lastBellCheckStart;
                                }
                                // A zero end, or one before the start, becomes start plus 3600
                                // seconds; e.g. start 5000 and end 0 give 8600.
                                if(orjarat_endAt == 0 || orjarat_endAt < orjarat_startAt) {
                                    orjarat_endAt = orjarat_startAt + 3600;
                                }
                                // The patrol row is stored before its checkpoints, which are added
                                // under the same id.
                                DbHelper.addPatrolplan(this.context, orjarat_patid, orjarat_startAt, orjarat_endAt, patrolStartAlert);


                                //Ellenorzesi pontok feldolgozása
                                NodeList checkpiontok;
                                try {
                                    // Some failures are not caught per checkpoint, such as a
                                    // CHECKPOINT with no children making item(0) null. These end
                                    // this inner loop through the outer catch, so the patrol keeps
                                    // only the checkpoints stored before the failure.
                                    checkpiontok = n.item(2).getChildNodes();
                                    for (int j = 0; j < checkpiontok.getLength(); j++) {
                                        NodeList checkpioint;
                                        if (checkpiontok.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                            //loop container, so lets process it, else continue loop
                                            if(checkpiontok.item(j).getNodeName().equals("CHECKPOINT")) {
                                                checkpioint = checkpiontok.item(j).getChildNodes();
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }

                                        // a checkpoint whose time or id cannot be converted is skipped
                                        int cp_time;
                                        String cp_id_tmp;
                                        // Checkpoint children are also positional: item 0 holds
                                        // the time as text, item 1 holds the id as its first
                                        // child's value.
                                        String cp_time_tmp = checkpioint.item(0).getTextContent();
                                        try {
                                            cp_time = Integer.parseInt(cp_time_tmp);
                                            // Fetching the id text inside this try means an empty
                                            // id element skips the checkpoint just as a bad time
                                            // does.
                                            cp_id_tmp = checkpioint.item(1).getChildNodes().item(0).getNodeValue();
                                        } catch (Exception e) {
                                            StringWriter errors = new StringWriter();
                                            e.printStackTrace(new PrintWriter(errors));
                                            if (doDebug) {
                                                Log.e(TAG, "Convert ERROR: useing CP Time 0");
                                            }
                                            LogToFile.write(TAG+" - Convert ERROR CP Time: \"" + cp_time_tmp + "\": \n" + errors + "\n", "error");
                                            continue;
                                        }
                                        try {
                                            // A non-numeric id is only logged. Unlike the patrol
                                            // id it is not replaced by 0, and nothing is stored.
                                            int cp_id = Integer.parseInt(cp_id_tmp);
                                            // This logcat line is written whether or not debugging
                                            // is on.
                                            Log.w(TAG, "        Checkpoint patrol#" + orjarat_patid + ", CP#" + cp_id + " at " + cp_time);
                                            DbHelper.addCheckpointToPatrolplan(this.context, cp_time, orjarat_patid, cp_id);
                                        } catch (Exception e) {
                                            StringWriter errors = new StringWriter();
                                            e.printStackTrace(new PrintWriter(errors));
                                            if (doDebug) {
                                                Log.e(TAG, "Convert ERROR: useing CP ID 0");
                                            }
                                            LogToFile.write(TAG+" - Convert ERROR CP ID: \"" + cp_id_tmp + "\": \n" + errors + "\n", "error");
                                        }
                                    }
                                } catch (Exception e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    if (doDebug) {
                                        Log.e(TAG, "Convert ERROR: \n" + errors + "\n\n");
                                    }
                                    LogToFile.write(TAG+" - Convert ERROR Patrolplan Checkpoints: \n" + errors + "\n", "error");
                                }
                            }
                        }

                        NodeList awaketests;
                        // Stored awake tests are cleared even when the reply has no AWAKE_TESTS,
                        // so such a reply removes them all.
                        DbHelper.clearAwakeTest(this.context);
                        if (patrolplan.getElementsByTagName("AWAKE_TESTS") != null && patrolplan.getElementsByTagName("AWAKE_TESTS").item(0)!=null) {
                            awaketests = patrolplan.getElementsByTagName("AWAKE_TESTS").item(0).getChildNodes();
                        } else {
                            Log.w(TAG, "NO AwakeTests");
                            awaketests = null;
                        }
                        if(awaketests != null) {
                        Log.w(TAG, "AWTestCount: " + awaketests.getLength());
                        for (int awt = 0; awt < awaketests.getLength(); awt++) {
                            NodeList awaketest;
                            // As with patrols, only AWAKE_TEST elements with at least two child
                            // nodes are read. A continue inside the switch moves on to the next
                            // child.
                            if (awaketests.item(awt).getNodeType() == Node.ELEMENT_NODE) {
                                //loop container, so lets process it, else continue loop
                                switch (awaketests.item(awt).getNodeName()) {
                                    case "AWAKE_TEST":
                                        awaketest = awaketests.item(awt).getChildNodes();
                                        if(awaketest.item(0) == null || awaketest.item(1) == null) {
                                            continue;
                                        }
                                        break;
                                    default:
                                        // continue the loop switching to the next type of node
                                        continue;
                                }
                            } else {
                                continue;
                            }
                                // an awake test whose id or time cannot be converted is skipped
                                int awake_id;
                                String awake_time_tmp;
                                String awake_id_tmp = awaketest.item(0).getTextContent();
                                // An empty id element reads as 0 and is stored with id 0, while
                                // text made only of whitespace is not empty and fails parsing.
                                if(awake_id_tmp.equals("")) awake_id_tmp = "0";
                                try {
                                    awake_id = Integer.parseInt(awake_id_tmp);
                                    awake_time_tmp = awaketest.item(1).getTextContent();
                                    // Likewise an empty time becomes 0 and is stored as is.
                                    if(awake_time_tmp.equals("")) awake_time_tmp = "0";
                                } catch (Exception e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    if (doDebug) {
                                        Log.e(TAG, "Convert ERROR: \n" + errors + "\n" + awake_id_tmp + "\n");
                                    }
                                    LogToFile.write(TAG + " - Convert ERROR AWAKE ID: \"" + awake_id_tmp + "\"\n" + errors + "\n", "error");
                                    // A bad id skips the test. A bad time below is logged, and
                                    // that test is not stored.
                                    continue;
                                }
                                try {
                                    int awake_time = Integer.parseInt(awake_time_tmp);
                                    DbHelper.addAwakeTest(this.context, awake_id, awake_time);
                                } catch (Exception e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    if (doDebug) {
                                        Log.e(TAG, "Convert ERROR: \n" + errors + "\n" + awake_time_tmp + "\n");
                                    }
                                    LogToFile.write(TAG+" - Convert ERROR AWAKE TIME: \"" + awake_time_tmp + "\"\n" + errors + "\n", "error");
                                }
                            }
                        }
                        // A fixed test awake test, for the debug account only.
                        if (doDebug) {
                            // The debug test uses id 9999 and a time 300 seconds from now, e.g.
                            // now 1000 gives 1300. It goes into the same freshly cleared table as
                            // the server tests.
                            DbHelper.addAwakeTest(this.context, 9999, (int)(System.currentTimeMillis() / 1000)+300);
                            Log.w(TAG, "Added Static AWT to test in 20 sec");
                        }
                        //Reset nextPatrolAlert in next Check
                        DbHelper.updateAppstatus(this.context, "nextPatrolStart", "-1");

                        //Start Patrol Alert an AWT Alert Daemon manager
                        AlarmManager alarmMgr;
                        PendingIntent SPTpendingIntent;
                        PendingIntent AWTpendingIntent;
                        Intent SPTIntent;
                        Intent AWTIntent;
                        Calendar alertCalendar = Calendar.getInstance();

                        // Alarm Manager
                        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        // getNextPatrolAlert gives seconds, and multiplying by 1000L keeps the
                        // product in long arithmetic. A result of 0 or less means no alert, and
                        // only the cancel below takes effect.
                        long nextPatrolAlertMilis = DbHelper.getNextPatrolAlert(context)*1000L;

                        //START PATROL Alarm
                            //set intent and alarm start, if alert is scheduled
                            SPTIntent = new Intent(context, StartPatrolAlarmReceiver.class);
                            // The PendingIntent is rebuilt with the same request code and receiver
                            // and passed to cancel, so any start alarm left from an earlier call
                            // is removed before a new one is set.
                            SPTpendingIntent = PendingIntent.getBroadcast(context, SPT_ALARM_REQ, SPTIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            alarmMgr.cancel(SPTpendingIntent); //cancel old if exists
                            if(nextPatrolAlertMilis > 0) {
                            // The alarm fires 10 seconds before the alert; e.g. an alert at 2000
                            // seconds gives 2,000,000 ms and an alarm at 1,990,000 ms. A time
                            // already past is not filtered here, and AlarmManager delivers such an
                            // alarm right away.
                            alertCalendar.setTimeInMillis(nextPatrolAlertMilis-10000); //10 sec eariler than the actual start
                            SPTpendingIntent = PendingIntent.getBroadcast(context, SPT_ALARM_REQ, SPTIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // RTC_WAKEUP with setExactAndAllowWhileIdle wakes the device at that
                            // wall-clock time even in Doze. The log line shows the alert time, not
                            // the earlier alarm time.
                            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertCalendar.getTimeInMillis(), SPTpendingIntent);
                            Log.e(TAG, "Start Patrol Alert set at: " + CustomFormatter.millisToDate(nextPatrolAlertMilis) + " " + CustomFormatter.millisToTime(nextPatrolAlertMilis));
                            } else {
                                Log.e(TAG, "Start Patrol Alert canceled: nextPatrolAlertMilis " + nextPatrolAlertMilis + " > 0");
                            }

                        //AWAKE TEST ALARM
                            AwakeTestDAO NextAWTTime = DbHelper.getNextAWT(context);
                            //set intent and alarm awake test, if alert is sheduled
                            AWTIntent = new Intent(context, AwakeTestAlarmReceiver.class);
                            // The same cancel-then-set pattern is used for the awake-test alarm,
                            // under its own request code.
                            AWTpendingIntent = PendingIntent.getBroadcast(context, AWT_ALARM_REQ, AWTIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            alarmMgr.cancel(AWTpendingIntent); //cancel old if exists
                            // This alarm is set only for a positive vir_id and a time still in the
                            // future, compared in seconds; otherwise it stays cancelled.
                            if(NextAWTTime.vir_id > 0 && NextAWTTime.time > (System.currentTimeMillis()/1000)) {
                                // Here the alarm fires at the test time itself, with no lead.
                                alertCalendar.setTimeInMillis(NextAWTTime.time*1000L);
                                AWTpendingIntent = PendingIntent.getBroadcast(context, AWT_ALARM_REQ, AWTIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertCalendar.getTimeInMillis(), AWTpendingIntent);
                                Log.e(TAG, "AWT Alert set at: " + CustomFormatter.millisToDate(NextAWTTime.time * 1000L) + " " + CustomFormatter.millisToTime(NextAWTTime.time * 1000L));
                            } else {
                                Log.e(TAG, "AWT Alerts canceled: vir_id " + NextAWTTime.vir_id + " > 0 && Next Awt time > actual time " + NextAWTTime.time + " > " + (System.currentTimeMillis()/1000));
                            }

                    } else {
                        // Mismatched SUCCESS or MESSAGE values always reach the file log, while
                        // the parse and HTTP errors below reach logcat only in debug mode.
                        if(doDebug) { Log.e(TAG, "GETPATROLPLAN_RESPONSE XML error s:" + sucess + " m:" + message); }
                        LogToFile.write(TAG+" - GETPATROLPLAN_RESPONSE - XML error s:" + sucess + " m:" + message, "error");
                    }


                } catch (SAXException e) {
                    // A body that is not well-formed XML ends processing with nothing cleared,
                    // since clearing happens only after SUCCESS and MESSAGE check out.
                    if(doDebug) Log.e(TAG, "XML PARSING SAX error: " + hCon.getResponseMessage());
                }
            } else {
                // Non-200 replies are visible only in logcat, and only in debug mode.
                if(doDebug) { Log.e(TAG, "GETCONF request error: " + hCon.getResponseMessage()); }
            }
        } catch (MalformedURLException e){
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "MalformedURLException: \n" + errors);
        } catch (IOException e) {
            // Covers timeouts and failures while writing the body or reading the reply, including
            // an IOException raised by the XML parse.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "IOException: \n" + errors);
        } finally {
            // disconnect runs on every path, including the early return after a parser
            // configuration error.
            if (hCon != null) hCon.disconnect();
        }

        return;
    }
}
