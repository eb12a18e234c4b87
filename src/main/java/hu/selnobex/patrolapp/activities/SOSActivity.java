/*
 * Android screen that raises an SOS alert with a server as soon as it opens, and also lets the
 * user call a stored emergency number, switch Wi-Fi or go back. onCreate reads stored values, sets
 * the header's Wi-Fi, mobile or offline indicator and, only when a connection is found, shows the
 * "notifying" text and queues a request carrying the installation id. onAsyncTaskComplete receives
 * the reply text, parses it as XML and picks a branch by root element name. onPause stops and
 * onResume restarts the static RequestQueue, and onResume also refreshes the header.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.AsyncTaskCompleteListener;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.network.RequestQueue;
import hu.topcop.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SOSActivity extends AppCompatActivity implements AsyncTaskCompleteListener {
    private static final String TAG = "CUSTOM_SOSA";
    /**
     * Static, so every instance in the process shares it; it is only ever set to true here, so
     * once a debug login is seen it stays on for later instances too.
     */
    private static boolean doDebug = false;
    private SharedPref sHP;
    private InternetConnDetect netDetect;
    private WifiManager wifiManager;
    private TextView objDispName;
    private ImageView onlineIcon;
    private TextView onlineText;
    private TextView callCenterNotifyingTxt;
    private TextView callCenterNotifyErrorTxt;
    private TextView callCenterNotifiedTxt;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);
        sHP = new SharedPref(this);
        netDetect = new InternetConnDetect(this);
        String[] cred = DbHelper.getLoginCredentials(this);
        // Only the first credential element is compared, and the null check keeps equals from
        // throwing on a null value.
        if (cred[0] != null && (cred[0].equals("debug1") || cred[0].equals("debug2"))) {
            doDebug = true;
        }
        onlineIcon = (ImageView) findViewById(R.id.header_online_icon);
        onlineText = (TextView) findViewById(R.id.header_online_text);
        FrameLayout gpsHeaderCnt = (FrameLayout) findViewById(R.id.gpsHeaderCnt);
        if (gpsHeaderCnt != null) {
            gpsHeaderCnt.setVisibility(View.GONE);
        }
        wifiManager = (WifiManager) getApplicationContext().getSystemService( WIFI_SERVICE );
        objDispName = (TextView) findViewById(R.id.header_object_display_name);
        callCenterNotifyingTxt = (TextView) findViewById(R.id.callCenterNotifyingTxt);
        callCenterNotifyErrorTxt = (TextView) findViewById(R.id.callCenterNotifyErrorTxt);
        callCenterNotifiedTxt = (TextView) findViewById(R.id.callCenterNotifiedTxt);

        // Read again in onResume, so a changed display name appears when the screen comes back.
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        // hasActiveWifiConn is read right after checkConn, so the Wi-Fi versus mobile choice
        // relies on that call having refreshed the field.
        if(netDetect.checkConn()) {
            if(netDetect.hasActiveWifiConn) {
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
            // Until the reply arrives only the "notifying" text shows; onAsyncTaskComplete later
            // swaps it for the notified or error text. Each status view is null-checked, so a
            // layout without it is tolerated.
            if(callCenterNotifyingTxt != null) callCenterNotifyingTxt.setVisibility(View.VISIBLE);
            if(callCenterNotifyErrorTxt != null) callCenterNotifyErrorTxt.setVisibility(View.GONE);
            if(callCenterNotifiedTxt != null) callCenterNotifiedTxt.setVisibility(View.GONE);
            /* Send the SOS request to the server */
            Request req = new Request(this, this, URLConfig.sendSOS, "SOS");
            // The activity is passed both as context and as the AsyncTaskCompleteListener. The
            // request is tagged "SOS" and carries the stored installation id as parameter "im".
            req.addParam("im", sHP.getValue("installationId"));
            RequestQueue.addRequest(req);
        } else {
            // With no connection nothing is sent and nothing retries here; the error text shows at
            // once.
            if(callCenterNotifyingTxt != null) callCenterNotifyingTxt.setVisibility(View.GONE);
            if(callCenterNotifyErrorTxt != null) callCenterNotifyErrorTxt.setVisibility(View.VISIBLE);
            if(callCenterNotifiedTxt != null) callCenterNotifiedTxt.setVisibility(View.GONE);
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

    }

    /**
     * The state is refreshed first so the choice uses current data: active Wi-Fi is switched off,
     * otherwise Wi-Fi is switched on, including when only mobile data is up. The header icon is
     * not redrawn here; onResume does that.
     */
    public void toggleWifi(View v) {
        netDetect.checkConn();
        if(netDetect.hasActiveWifiConn) {
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
        netDetect.checkConn();
    }

    public void SOSCallClickHandler(View v) {
        // An empty stored number skips the call and shows an error toast instead.
        String primaryPhoneNum = sHP.getValue("PRIMARY_SOS_NUMBER");
        if(!primaryPhoneNum.equals("")) {
            try {
                // ACTION_CALL dials at once rather than opening the dialer; without the call
                // permission Android throws SecurityException, which becomes a toast.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + primaryPhoneNum));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (SecurityException se) {
                Toast.makeText(this, "Hiba a hívás során.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "!!! Hiba !!!\nNincs hívható szám !", Toast.LENGTH_LONG).show();
        }

    }

    public void BackClickHandler(View v) {
        // Hands RESULT_OK back to the activity that started this one, then closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onAsyncTaskComplete(Request req, String result) {
        Document document;
        Element rootElement;
        String success = "false";
        String msg = "";
        String token = "";

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // The literal failure text is checked before parsing; this path hides "notifying" and
            // shows the error text but leaves the notified text alone.
            if(result.equals("Unable to retrieve web page.")) {
                Toast.makeText(this, "Unable to retrieve web page.", Toast.LENGTH_LONG).show();
                if(callCenterNotifyingTxt != null) callCenterNotifyingTxt.setVisibility(View.GONE);
                if(callCenterNotifyErrorTxt != null) callCenterNotifyErrorTxt.setVisibility(View.VISIBLE);
            } else {
                try {
                    InputSource is = new InputSource(new StringReader(result));
                    document = builder.parse(is);
                    rootElement = document.getDocumentElement();
                    Element t;
                    switch (rootElement.getNodeName()) {
                        case "SOS_RESPONSE":
                            t = (Element) rootElement.getElementsByTagName("SUCCESS").item(0);
                            // Guards against an empty element such as an empty SUCCESS tag, whose
                            // first child is null.
                            if (t.getChildNodes().item(0) != null) {
                                success = rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            t = (Element) rootElement.getElementsByTagName("MESSAGE").item(0);
                            if (t.getChildNodes().item(0) != null) {
                                msg = rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            // Both values must match exactly and with case. For example, SUCCESS
                            // "true" with MESSAGE "OK" shows the notified text, while MESSAGE
                            // "Busy" toasts "Busy" and shows the error text.
                            if (success.equals("true") && msg.equals("OK")) {
                                if(callCenterNotifyingTxt != null) callCenterNotifyingTxt.setVisibility(View.GONE);
                                if(callCenterNotifyErrorTxt != null) callCenterNotifyErrorTxt.setVisibility(View.GONE);
                                if(callCenterNotifiedTxt != null) callCenterNotifiedTxt.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                if(callCenterNotifyingTxt != null) callCenterNotifyingTxt.setVisibility(View.GONE);
                                if(callCenterNotifyErrorTxt != null) callCenterNotifyErrorTxt.setVisibility(View.VISIBLE);
                                if(callCenterNotifiedTxt != null) callCenterNotifiedTxt.setVisibility(View.GONE);
                            }
                            break;

                        case "TOKEN_RENEW_RESPONSE":
                            t = (Element) rootElement.getElementsByTagName("SUCCESS").item(0);
                            if (t.getChildNodes().item(0) != null) {
                                success = rootElement.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            t = (Element) rootElement.getElementsByTagName("MESSAGE").item(0);
                            if (t.getChildNodes().item(0) != null) {
                                msg = rootElement.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            t = (Element) rootElement.getElementsByTagName("TOKEN").item(0);
                            // TOKEN may be absent entirely, so the element itself is null-checked
                            // here, unlike SUCCESS and MESSAGE.
                            if (t != null && t.getChildNodes().item(0) != null) {
                                token = rootElement.getElementsByTagName("TOKEN").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            // The use counter is reset to 0 whatever the outcome, before success
                            // is checked.
                            sHP.setIntValue("appstatus.tokenUseCounter", 0);
                            // A token is kept only if it is exactly 32 characters; a 31-character
                            // token with MESSAGE "OK" is dropped silently, since the toast below
                            // skips "OK".
                            if (success.equals("true") && msg.equals("OK") && token.length() == 32) {

                                // The database is updated first and the preference only when at
                                // least one row changed, so the stored token is never newer than
                                // the database copy.
                                long updatedRows = DbHelper.updateToken(this, token);
                                if (updatedRows == 0) {
                                    Toast.makeText(this, "Adatbázis hiba a bejelentkezés megújításánál!", Toast.LENGTH_LONG).show();
                                } else {
                                    sHP.setValue("token", token);
                                }
                            } else {
                                // Only a non-empty message other than "OK" is worth showing to the
                                // user.
                                if (!msg.equals("") && !msg.equals("OK")) {
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;

                        case "LOGOUT_RESPONSE":
                            // All stored values are cleared before the screen closes.
                            sHP.clearValues();
                            finish();
                            break;
                    }
                } catch (SAXException e) {
                    // A reply that cannot be parsed shows the error text; the exception is shown
                    // and logged only for the debug logins.
                    if(callCenterNotifyingTxt != null) callCenterNotifyingTxt.setVisibility(View.GONE);
                    // A reply that is not well-formed XML lands here and ends on the error text,
                    // the same as a failed request.
                    if(callCenterNotifyErrorTxt != null) callCenterNotifyErrorTxt.setVisibility(View.VISIBLE);
                    if (SOSActivity.doDebug) {
                        Toast.makeText(this, "SOSActivity SAXException", Toast.LENGTH_SHORT).show();
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        Log.e(TAG, "SOSActivity SAXException: \n" + sw.toString() + "\n");
                    }
                } catch (IOException e) {
                    // An IOException changes no view, so the "notifying" text stays visible.
                    if (SOSActivity.doDebug) {
                        Toast.makeText(this, "SOSActivity Exception", Toast.LENGTH_SHORT).show();
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        Log.e(TAG, "SOSActivity Exception: \n" + sw.toString() + "\n");
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // Only a parser set-up failure reaches here; it is printed and the reply is ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with start in onResume, so the shared queue is stopped whenever this screen is
        // paused.
        RequestQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        RequestQueue.start();

        // Repeats the header part of onCreate so that Wi-Fi changes made elsewhere show on return.
        // It neither resends the SOS nor touches the status texts.
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        if(netDetect.checkConn()) {
            if(netDetect.hasActiveWifiConn) {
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
    }
}
