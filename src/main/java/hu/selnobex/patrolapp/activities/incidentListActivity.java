/*
 * Shows the locally stored incidents as a table and uploads the pending ones to the server.
 * redrawIncidentList builds the rows from DbHelper and records in foundUnsynced whether any row
 * still awaits upload. A one-second Timer started in onResume posts ticks through msgHndlr, so
 * updateUI can refresh the connection header and the sync button on the UI thread. Pressing sync
 * queues one create_incident request per pending incident. onAsyncTaskComplete parses each XML
 * reply, marks the incident synchronized, queues its attachment uploads and redraws; it also
 * handles attachment, token-renew and logout replies. onResume and onPause start and stop the
 * RequestQueue and the timer as a pair.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.dao.IncidentListItemDAO;
import hu.selnobex.patrolapp.dao.incidentDetailsDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.AsyncTaskCompleteListener;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.network.RequestQueue;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.topcop.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The class implements AsyncTaskCompleteListener and hands this activity to each Request it
 * builds, so replies routed to this listener arrive in onAsyncTaskComplete.
 */
public class incidentListActivity extends AppCompatActivity implements AsyncTaskCompleteListener {
    private SharedPref sHP;
    private ImageView onlineIcon;
    private TextView onlineText;
    private WifiManager wifiManager;
    private InternetConnDetect netDetect;
    private TextView objDispName;
    /**
     * A new timer is created in each onResume and cancelled in onPause; a cancelled
     * java.util.Timer cannot schedule new tasks, so it is never reused.
     */
    private Timer hartBeat;
    private TableLayout IncidentListTable;
    private Button IncidentListStartSync;
    /**
     * Set by redrawIncidentList when any listed incident has status 1, and read by updateUI on
     * every tick. It keeps its value until the next redraw.
     */
    private boolean foundUnsynced;

    /**
     * Timer tasks run on the timer's own thread, which must not touch views. This Handler is
     * created with the activity on the UI thread, so its messages are handled there and updateUI
     * may change views safely. Messages are routed by their from and type bundle strings; anything
     * other than hartBeat/tick is ignored.
     */
    private final Handler msgHndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String msg_from = b.getString("from");
            String msg_type = b.getString("type");

            // getString returns null for a missing key, and switching on a null String throws,
            // hence this guard.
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
        setContentView(R.layout.activity_incidentlist);

        sHP = new SharedPref(this);


        onlineIcon = (ImageView) findViewById(R.id.header_online_icon);
        onlineText = (TextView) findViewById(R.id.header_online_text);
        // The GPS part of the shared header is hidden on this screen; the null check lets a layout
        // omit it.
        FrameLayout gpsHeaderCnt = (FrameLayout) findViewById(R.id.gpsHeaderCnt);
        if (gpsHeaderCnt != null) {
            gpsHeaderCnt.setVisibility(View.GONE);
        }
        // The Wi-Fi service is taken from the application context, because asking an activity
        // context for WIFI_SERVICE can leak the activity on older Android versions.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        objDispName = findViewById(R.id.header_object_display_name);
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));


        // Same three-way header choice as updateUI, done once here so the header is right before
        // the first tick. As everywhere in this class, hasActiveWifiConn is read only after
        // checkConn has run.
        netDetect = new InternetConnDetect(this);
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

        IncidentListTable = findViewById(R.id.IncidentListTable);

        IncidentListStartSync = findViewById(R.id.IncidentListStartSync);
        // The list is drawn here and again in onResume, which always follows onCreate.
        redrawIncidentList();
    }

    /**
     * Rebuilds the whole table from DbHelper.getIncidentList on every call and recomputes
     * foundUnsynced from scratch, so it can follow any database change. It is called from
     * onCreate, onResume, after a delete and after accepted upload replies.
     */
    private void redrawIncidentList()
    {
        IncidentListTable.removeAllViews();
        IncidentListItemDAO[] incidents = DbHelper.getIncidentList(this);
        foundUnsynced = false;

        for (final IncidentListItemDAO incident : incidents) {
            // Inflating with a null parent drops the layout params of the XML root;
            // TableLayout.addView then applies its own defaults.
            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.activity_incident_list_row, null);

            TableRow rowItem = row.findViewById(R.id.IncidentListRow);
            // The id travels in the view tag so the click handler can read it back from the
            // clicked view; the (int) cast unboxes the stored Integer.
            rowItem.setTag(incident.id);
            rowItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(incidentListActivity.this, newIncidentActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("incidentId", (int) v.getTag());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });

            TextView rowItemTitle = row.findViewById(R.id.IncidentListRowTitle);
            rowItemTitle.setText(incident.title);

            TextView rowItemDate = row.findViewById(R.id.IncidentListRowDate);
            // time is stored in seconds. The long cast comes before the multiply so the product is
            // computed in 64 bits. In int arithmetic, anything above 2,147,483 seconds times 1000
            // would pass 2,147,483,647 and wrap negative.
            rowItemDate.setText(CustomFormatter.millisToDate(((long) incident.time) * 1000) + " " + CustomFormatter.millisToTime(((long) incident.time) * 1000));

            ImageView rowItemDel = row.findViewById(R.id.incidentDelIcon);
            rowItemDel.setTag(incident.id);

            // Status sets the row's look. 0 gets a working delete icon. 1 and 2 get coloured
            // backgrounds and a tick in place of the icon, with no click handler. Any other value
            // keeps the layout defaults.
            switch (incident.status) {
                case 0:

                    rowItemDel.setVisibility(View.VISIBLE);
                    rowItemDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes from disk and database first, then rebuilds the table, so
                            // the removed row vanishes and foundUnsynced is recalculated.
                            removeIncComplete((int) v.getTag());
                            redrawIncidentList();
                        }
                    });

                    break;

                case 1:
                    // Only status 1 sets the flag, so only these rows can make the sync button
                    // reappear.
                    foundUnsynced = true;
                    rowItemTitle.setBackgroundColor(0xFFFF9900);
                    rowItemTitle.setTextColor(0xFFFFFFFF);

                    rowItemDate.setBackgroundColor(0xFFFF9900);
                    rowItemDate.setTextColor(0xFFFFFFFF);

                    rowItem.setBackgroundColor(0xFFFF9900);

                    rowItemDel.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tick));

                    // narancs
                    break;

                case 2:
                    rowItemTitle.setBackgroundColor(0xFF4F9739);
                    rowItemTitle.setTextColor(0xFFFFFFFF);

                    rowItemDate.setBackgroundColor(0xFF4F9739);
                    rowItemDate.setTextColor(0xFFFFFFFF);

                    rowItem.setBackgroundColor(0xFF4F9739);

                    rowItemDel.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tick));

                    // zöld
                    break;

            }
            IncidentListTable.addView(row);
        }

        // The button is only ever hidden here, never shown. updateUI shows it on the next tick, at
        // most one second later, if the device is online and foundUnsynced is true.
        if (!foundUnsynced) {
            IncidentListStartSync.setVisibility(View.GONE);
        }

        // With no incidents, the table gets one placeholder row with the message text and no date,
        // icon, tag or click listener.
        if (incidents.length == 0) {
            // nem volt egy bejegyzés sem a táblázatban
            IncidentListTable.removeAllViews();

            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.activity_incident_list_row, null);

            TextView rowItemTitle = row.findViewById(R.id.IncidentListRowTitle);
            rowItemTitle.setText("Nincs rögzített incidens.");

            TextView rowItemDate = row.findViewById(R.id.IncidentListRowDate);
            rowItemDate.setVisibility(View.GONE);

            ImageView rowItemDel = row.findViewById(R.id.incidentDelIcon);
            rowItemDel.setVisibility(View.GONE);

            IncidentListTable.addView(row);
        }

    }

    /**
     * Runs once per second via msgHndlr. The sync button is shown only when a connection exists
     * and an unsynced row was found, and hidden whenever offline. Going offline therefore hides
     * it, and coming back restores it on the next tick.
     */
    private void updateUI()
    {
        if (netDetect.checkConn()) {
            if (foundUnsynced) {
                IncidentListStartSync.setVisibility(View.VISIBLE);
            }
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

            IncidentListStartSync.setVisibility(View.GONE);
        }
    }

    /**
     * Removes an incident and everything attached to it. Each attachment file is deleted from disk
     * and its database row removed. The incident row goes last, so the attachments are still
     * looked up by incident id before it disappears.
     */
    private void removeIncComplete(int incidentId)
    {
        IncidentAttachmentDAO[] incAtt = DbHelper.getIncidentAttachments(this, incidentId);

        for (IncidentAttachmentDAO incAttItem : incAtt) {
            File delFile = new File(incAttItem.filename);
            delFile.delete();

            DbHelper.removeIncidentAttachment(this, incAttItem.id);

        }

        DbHelper.removeIncident(this, incidentId);

        // Resets the stored appstatus.incidentId to 0, whichever incident was stored there.
        sHP.setIntValue("appstatus.incidentId", 0);
    }

    /**
     * Flips Wi-Fi based on a fresh connection check: with an active Wi-Fi link it turns Wi-Fi off,
     * otherwise on. The result of the second checkConn is not read here; the header catches up on
     * the next tick.
     */
    public void toggleWifi(View v)
    {
        netDetect.checkConn();
        if (netDetect.hasActiveWifiConn) {
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
        netDetect.checkConn();
    }


    /**
     * Sends each pending incident as its own create_incident request through RequestQueue. Nothing
     * is marked synchronized here; that happens only when onAsyncTaskComplete receives an accepted
     * CREATEINCIDENT_RESPONSE. Pressing again before replies arrive queues the same incidents
     * again.
     */
    public void IncidentListStartSync (View v)
    {
        incidentDetailsDAO[] incidentDets = DbHelper.getUnSynchronizedIncidents(this);
        for (incidentDetailsDAO incidentDetItem : incidentDets) {
            Request req = new Request(this, this, URLConfig.creatIncident, "create_incident");
            // Numeric fields are sent as decimal strings. The reply's INCIDENT_ID_PHONE is later
            // used as this local id when the row is marked.
            req.addParam("id", incidentDetItem.id + "");
            req.addParam("vir_id", incidentDetItem.vir_id + "");
            req.addParam("time", incidentDetItem.time + "");
            req.addParam("title", incidentDetItem.title);
            req.addParam("place_name", incidentDetItem.place);
            req.addParam("description", incidentDetItem.description);
            req.addParam("status", incidentDetItem.status+"");
            RequestQueue.addRequest(req);
        }
    }

    public void BackClickHandler(View v)
    {
        // RESULT_OK tells the calling activity that this screen was left through its back button.
        setResult(RESULT_OK);
        finish();
    }

    public void SOSClickHandler(View v)
    {
        Intent intent = new Intent(this, SOSActivity.class);
        startActivity(intent);
    }

    /**
     * Handles server replies. A fixed failure string shows a toast; anything else is parsed as XML
     * and dispatched on the root element name. Unknown root names fall through the switch and are
     * ignored.
     */
    @Override
    public void onAsyncTaskComplete(Request req, String result) {
        RequestQueue.getInstance();
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // This exact text is compared before parsing, since it is not XML and would otherwise
            // end in the SAXException toast.
            if (result.equals("Unable to retrieve web page.")) {
                Toast.makeText(this, "Unable to retrieve web page.", Toast.LENGTH_LONG).show();
            } else {
                try {
                    Document document = builder.parse(new InputSource(new StringReader(result)));
                    Element rootElement = document.getDocumentElement();


                    String success;
                    String msg;
                    String vir_token;
                    int incVirId;
                    int incId;
                    int incAttId;
                    int incAttVirId;

                    switch (rootElement.getNodeName()) {
                        case "LOGOUT_RESPONSE":
                            sHP.clearValues();
                            this.finish();
                            break;

                        case "CREATEINCIDENT_RESPONSE":
                            success = "false";
                            msg = "";
                            incVirId = 0;
                            incId = 0;

                            // Each field is the text of the first child of the first element with
                            // that tag. A missing or empty element leaves the default set above,
                            // and those defaults make the acceptance test below fail.
                            if (rootElement.getElementsByTagName("SUCCESS").item(0) != null && rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0) != null) {
                                success = rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if (rootElement.getElementsByTagName("MESSAGE").item(0) != null && rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0) != null) {
                                msg = rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if (rootElement.getElementsByTagName("INCIDENT_ID") != null &&
                                    rootElement.getElementsByTagName("INCIDENT_ID").item(0) != null &&
                                    rootElement.getElementsByTagName("INCIDENT_ID").item(0).getChildNodes().item(0) != null) {
                                incVirId = Integer.parseInt(rootElement.getElementsByTagName("INCIDENT_ID").item(0).getChildNodes().item(0).getNodeValue());
                            }
                            if (rootElement.getElementsByTagName("INCIDENT_ID_PHONE") != null &&
                                    rootElement.getElementsByTagName("INCIDENT_ID_PHONE").item(0) != null &&
                                    rootElement.getElementsByTagName("INCIDENT_ID_PHONE").item(0).getChildNodes().item(0) != null) {
                                incId = Integer.parseInt(rootElement.getElementsByTagName("INCIDENT_ID_PHONE").item(0).getChildNodes().item(0).getNodeValue());
                            }


                            // All four conditions must hold: success text "true", message "OK",
                            // and both ids positive. For example, INCIDENT_ID 57 with
                            // INCIDENT_ID_PHONE 3 marks local incident 3 as server incident 57.
                            if (success.equals("true") && msg.equals("OK") && incVirId > 0 && incId > 0) {
                                long ret = DbHelper.setIncidentSynchronized(this, incId, incVirId);
                                // A return of 0 counts as a database failure; the attachments are
                                // then not uploaded and the list is not redrawn.
                                if (ret == 0) {
                                    Toast.makeText(this, "Adatbázis hiba az incidens feltöltésénél!", Toast.LENGTH_LONG).show();
                                } else {
                                    // az incidens csatolmányainak feltöltése
                                    IncidentAttachmentDAO[] incAtt = DbHelper.getIncidentAttachments(this, incId);
                                    // Attachment uploads start only after the parent incident is
                                    // marked, because each request carries the server-side
                                    // incident_vir_id received here. Their replies return as
                                    // INCIDENT_ATTACHFILE_RESPONSE.
                                    if (incAtt.length > 0) {
                                        for (IncidentAttachmentDAO incAttItem : incAtt) {
                                            Request req1 = new Request(this, this, URLConfig.uploadIncidentAttachment, "upload_incident_attachment");
                                            req1.addParam("id", incAttItem.id + "");
                                            req1.addParam("incident_vir_id", incVirId + "");
                                            req1.addParam("incident_id", incId + "");
                                            req1.addParam("type", incAttItem.type);
                                            req1.addParam("filename", incAttItem.filename);
                                            RequestQueue.addRequest(req1);
                                        }
                                    }

                                    // Redrawn so the table and foundUnsynced reflect the updated
                                    // database.
                                    redrawIncidentList();

                                }

                            } else {
                                // A failure message is shown unless it is empty or the plain OK,
                                // so a reply saying OK but carrying a bad id stays silent.
                                if (!msg.equals("") && !msg.equals("OK")) {
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;

                        case "INCIDENT_ATTACHFILE_RESPONSE":
                            success = "false";
                            msg = "";
                            incAttVirId = 0;
                            incAttId = 0;

                            if (rootElement.getElementsByTagName("SUCCESS").item(0) != null && rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0) != null) {
                                success = rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if (rootElement.getElementsByTagName("MESSAGE").item(0) != null && rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0) != null) {
                                msg = rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if (rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID") != null &&
                                    rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID").item(0) != null &&
                                    rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID").item(0).getChildNodes().item(0) != null) {
                                incAttVirId = Integer.parseInt(rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID").item(0).getChildNodes().item(0).getNodeValue());
                            }
                            if (
                                    rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID_PHONE") != null &&
                                            rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID_PHONE").item(0) != null &&
                                            rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID_PHONE").item(0).getChildNodes().item(0) != null) {
                                incAttId = Integer.parseInt(rootElement.getElementsByTagName("INCIDENT_ATTACHMENT_ID_PHONE").item(0).getChildNodes().item(0).getNodeValue());
                            }


                            // Same acceptance rule as for incidents, but here the redraw runs even
                            // when the database update returned 0.
                            if (success.equals("true") && msg.equals("OK") && incAttVirId > 0 && incAttId > 0) {
                                long ret = DbHelper.setIncidentAttachmentSynchronized(this, incAttId, incAttVirId);
                                if (ret == 0) {
                                    Toast.makeText(this, "Adatbázis hiba az incidens csatolmány feltöltésénél!", Toast.LENGTH_LONG).show();
                                }

                                redrawIncidentList();

                            } else {
                                if (!msg.equals("") && !msg.equals("OK")) {
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;

                        case "TOKEN_RENEW_RESPONSE":
                            success = "false";
                            msg = "";
                            vir_token = "";

                            if (rootElement.getElementsByTagName("SUCCESS").item(0) != null && rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0) != null) {
                                success = rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if (rootElement.getElementsByTagName("MESSAGE").item(0) != null && rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0) != null) {
                                msg = rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }

                            if (
                                    rootElement.getElementsByTagName("TOKEN").item(0) != null &&
                                            rootElement.getElementsByTagName("TOKEN").item(0).getChildNodes().item(0) != null) {
                                vir_token = rootElement.getElementsByTagName("TOKEN").item(0).getChildNodes().item(0).getNodeValue();
                            }

                            // The token use counter is reset for every TOKEN_RENEW_RESPONSE,
                            // whether or not the new token is accepted.
                            sHP.setIntValue("appStatus.tokenUseCounter", 0);

                            // Only a token of exactly 32 characters is accepted. It is written to
                            // the database first and copied to SharedPref only if that write
                            // returned non-zero.
                            if (success.equals("true") && msg.equals("OK") && vir_token.length() == 32) {
                                long ret = DbHelper.updateToken(this, vir_token);
                                if (ret == 0) {
                                    Toast.makeText(this, "Adatbázis hiba a bejelentkezés megújításánál!", Toast.LENGTH_LONG).show();
                                } else {
                                    sHP.setValue("token", vir_token);
                                }
                            } else {
                                if (!msg.equals("") && !msg.equals("OK")) {
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                    }

                } catch (SAXException e) {
                    e.printStackTrace();
                    // Malformed XML is reported to the user, while an IOException from reading the
                    // in-memory string is only logged.
                    Toast.makeText(this, "Hibás válasz a szervertől!", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The queue and the timer stop together, so no requests are processed and no ticks are
        // sent while the screen is paused; both restart in onResume.
        RequestQueue.stop();
        hartBeat.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted on every resume, paired with the stop in onPause.
        RequestQueue.start();

        // The display name is reread from SharedPref on each resume, and the list is rebuilt from
        // the database.
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
        redrawIncidentList();

        hartBeat = new Timer();
        // The first tick is immediate (delay 0), then one follows every 1000 ms, so the header and
        // sync button refresh right after resume.
        hartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                Message m = msgHndlr.obtainMessage();
                Bundle b = new Bundle();
                b.putString("from", "hartBeat");
                b.putString("type", "tick");
                m.setData(b);
                msgHndlr.sendMessage(m);
            }

        }, 0, 1000);
    }
}
