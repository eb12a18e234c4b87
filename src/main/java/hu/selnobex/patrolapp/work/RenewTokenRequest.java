/*
 * Asks the server for a fresh session token and stores it. sendRequest reads the saved username,
 * installation id and current token through DbHelper. It posts them, with the device time and a
 * random request id, as a form to URLConfig.renew and parses the XML reply. Only a reply with
 * SUCCESS true, MESSAGE OK and a 32-character TOKEN replaces the stored token. Network, URL and
 * parsing failures are logged rather than returned. The patrol id and last config check are read
 * only for debug output.
 */
package hu.selnobex.patrolapp.work;

import android.content.Context;
import android.util.Log;

import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.LogToFile;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RenewTokenRequest {

    private final String TAG = "RenewTokenRequest";
    private final Context context;
    /**
     * Set by sendRequest when the username is testuser; it gates the verbose logcat lines and the
     * lastConfigCheck and patrolID log entry.
     */
    private boolean doDebug = false;

    public RenewTokenRequest(Context c) {
        context = c;
    }

    public void sendRequest() {

        String[] creds = DbHelper.getLoginCredentials(context);
        // creds[0] is the username; the null check means a missing username just leaves debug off.
        if(creds[0]!=null && creds[0].equals("testuser")) doDebug = true;

        //patrolID
        int patrolID;
        String tmp = DbHelper.getAppstatus(context, "currentPatrolId");
        try
        {
            // An empty status gives 0. A null status throws on equals and a non-numeric one throws
            // in parseInt; both land in the catch, which also sets 0 and logs the raw value.
            patrolID = !tmp.equals("") ? Integer.parseInt(tmp) : 0;
        }
        catch (Exception e2) {
            patrolID = 0;
            StringWriter errors = new StringWriter();
            e2.printStackTrace(new PrintWriter(errors));
            if(doDebug) Log.e(TAG, "Convert ERROR: " + "\n" + errors + "\n" + tmp + "\n");
            LogToFile.write("RenewTokenRequest - Convert ERROR: " + "\n" + errors + "\n"+ tmp + "\n", "error");
        }

        //lastConfigCheck
        int lastConfigCheck;
        String tmp1 = DbHelper.getAppstatus(context, "lastConfigCheck");
        try
        {
            // The stored value is reduced by 20, so "1000" gives 980; empty, null and unparseable
            // values are handled as for patrolID.
            lastConfigCheck = !tmp1.equals("") ? Integer.parseInt(tmp1) - 20 : 0;
        }
        catch (Exception e2) {
            lastConfigCheck = 0;
            StringWriter errors = new StringWriter();
            e2.printStackTrace(new PrintWriter(errors));
            if(doDebug) Log.e(TAG, "Convert ERROR: " + "\n" + errors + "\n" + tmp1 + "\n");
            LogToFile.write("RenewTokenRequest - Convert ERROR: " + "\n" + errors + "\n"+ tmp1 + "\n", "error");
        }

        if(doDebug) {
            // Prints the current time in seconds minus lastConfigCheck; with now at 1000 and a
            // stored 900 it prints 120, since 900 became 880.
            Log.e(TAG, ((int)(System.currentTimeMillis()/1000)-lastConfigCheck) + " patrolID:" + patrolID);
            LogToFile.write("RenewTokenRequest - lastConfigCheck: " + lastConfigCheck + " patrolID:" + patrolID, "info");
        }

        //API request
        StringBuilder response = new StringBuilder();

        try {

            URL url = new URL(URLConfig.renew);
            HttpURLConnection conn = null;
            try {

                conn = (HttpURLConnection) url.openConnection();
                // Both limits are 45,000 ms, 45 seconds each, and a timeout surfaces as an
                // IOException caught below.
                conn.setReadTimeout(45000);
                conn.setConnectTimeout(45000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                StringBuilder param = new StringBuilder();

                try {
                    // The separator check adds & only when the builder already holds a field. Each
                    // field sits in its own try, so an encoding error, such as a null value passed
                    // to URLEncoder.encode, drops just that field. A full body looks like
                    // imei=A&token=B&device_time=1000&reqId=x&username=C.
                    param.append(param.toString().equals("") ? "" : "&")
                            .append(URLEncoder.encode("imei", "UTF-8"))
                            .append("=").append(URLEncoder.encode(DbHelper.getInstallationId(context), "UTF-8"));
                } catch (Exception e2) {
                    StringWriter errors = new StringWriter();
                    e2.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception imei: " + "\n" + errors);
                }

                Log.e(TAG, "Sending token.");

                try {
                    param.append(param.toString().equals("") ? "" : "&")
                            .append(URLEncoder.encode("token", "UTF-8"))
                            .append("=").append(URLEncoder.encode(DbHelper.getToken(context), "UTF-8"));
                } catch (Exception e2) {
                    StringWriter errors = new StringWriter();
                    e2.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception token: " + "\n" + errors);
                }

                try {
                    // device_time is in whole seconds, unlike the millisecond refreshTime the
                    // workers report.
                    param.append(param.toString().equals("") ? "" : "&")
                            .append(URLEncoder.encode("device_time", "UTF-8"))
                            .append("=").append(URLEncoder.encode(Long.toString(System.currentTimeMillis()/1000), "UTF-8"));
                } catch (Exception e2) {
                    StringWriter errors = new StringWriter();
                    e2.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception device_time: " + "\n" + errors);
                }

                try {
                    SecureRandom random = new SecureRandom();
                    // new BigInteger(130, random) lies in 0 to 2^130-1; each base-32 digit holds 5
                    // bits, so the id has at most 26 characters.
                    param.append(param.toString().equals("") ? "" : "&")
                            .append(URLEncoder.encode("reqId", "UTF-8"))
                            .append("=").append(URLEncoder.encode(new BigInteger(130, random).toString(32), "UTF-8"));
                } catch (Exception e2) {
                    StringWriter errors = new StringWriter();
                    e2.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception reqId: " + "\n" + errors);
                }

                try {
                    param.append(param.toString().equals("") ? "" : "&")
                            .append(URLEncoder.encode("username", "UTF-8"))
                            .append("=").append(URLEncoder.encode(creds[0], "UTF-8"));
                } catch (Exception e2) {
                    StringWriter errors = new StringWriter();
                    e2.printStackTrace(new PrintWriter(errors));
                    Log.e(TAG, "Exception username: " + "\n" + errors);
                }

                // The body is written and flushed here; getResponseCode below sends it if needed
                // and waits for the reply.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(param.toString());
                wr.flush();

                // Only HTTP 200 is read and parsed; any other status leaves the stored token
                // untouched.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Read Server Response
                    String line;
                    // readLine strips line breaks, so a multi-line XML reply is joined into one
                    // string before parsing.
                    while ((line = rd.readLine()) != null) {
                        // Append server response in string
                        response.append(line);
                    }

                    if(doDebug) Log.e(TAG, "Response: " + response);

                    //XML parsing
                    try { //response DocumentBuilder
                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder;
                        builder = builderFactory.newDocumentBuilder();
                        try
                        {
                            //parse using builder to get DOM representation of the XML file
                            Document dom = builder.parse(new InputSource(new StringReader(response.toString())));
                            Element root = dom.getDocumentElement();

                            String sSuccess = "";
                            String sMessage = "";
                            String sToken = "";

                            // SUCCESS and MESSAGE keep their empty default when the element has no
                            // text. TOKEN may also be absent as an element, leaving sToken empty
                            // so it fails the length check below.
                            if (root.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0) != null) {
                                sSuccess = root.getElementsByTagName("SUCCESS").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if (root.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0) != null) {
                                sMessage = root.getElementsByTagName("MESSAGE").item(0).getChildNodes().item(0).getNodeValue();
                            }
                            if (root.getElementsByTagName("TOKEN").item(0) != null && root.getElementsByTagName("TOKEN").item(0).getChildNodes().item(0) != null) {
                                sToken = root.getElementsByTagName("TOKEN").item(0).getChildNodes().item(0).getNodeValue();
                            }

                            // All three must hold; for example, SUCCESS true and MESSAGE OK with a
                            // 31-character token is rejected and logged as an XML error.
                            if (sSuccess.equals("true") && sMessage.equals("OK") && sToken.length() == 32) {

                                // A return value of 0 from updateToken is treated as a failed
                                // database write, which is logged to logcat and the error file
                                // before returning.
                                if (DbHelper.updateToken(context, sToken) == 0) {
                                    Log.e(TAG, "Adatbázis hiba a bejelentkezés megújításánál!");
                                    LogToFile.write("RenewTokenRequest - Adatbázis hiba a bejelentkezés megújításánál!", "error");
                                    return;
                                } else {
                                    if(doDebug) Log.e(TAG, "Token renewed successfully.");
                                }

                            } else {
                                if(doDebug) Log.e(TAG, "TOKEN_RENEW_RESPONSE XML error s: " + sSuccess + " m:" + sMessage);
                                LogToFile.write("RenewTokenRequest - TOKEN_RENEW_RESPONSE - XML error s:" + sSuccess + " m:" + sMessage, "error");
                            }

                        } catch (SAXException se) {
                            // Parse errors here and parser setup errors below return quietly; the
                            // finally block still disconnects.
                            if(doDebug) Log.e(TAG, "XML PARSING SAX error: " + conn.getResponseMessage());
                            return;
                        }

                    } catch (ParserConfigurationException pce) {
                        if(doDebug) Log.e(TAG, "XML PARSING error: " + conn.getResponseMessage());
                        return;
                    }

                } else {
                    if(doDebug) Log.e(TAG, "GETCONF request error: " + conn.getResponseMessage());
                    response.append("Unable to retrieve web page.");
                }

            } catch (IOException e1) {
                // IOException covers failures to connect, write or read, including timeouts; it is
                // logged and the method ends normally.
                StringWriter errors = new StringWriter();
                e1.printStackTrace(new PrintWriter(errors));
                Log.e(TAG, "IOException: " + "\n" + errors);
            } finally {
                // Runs on every exit, including the early returns above, so the connection is
                // always released.
                if (conn != null) conn.disconnect();
            }

        } catch (MalformedURLException e){
            // Thrown only by new URL when URLConfig.renew is not a valid URL.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "MalformedURLException: " + "\n" + errors);
        }

    }

}
