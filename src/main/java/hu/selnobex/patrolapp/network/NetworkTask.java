/*
 * Sends one queued request. doInBackground takes RequestQueue's current request and POSTs it.
 * onPostExecute then marks it ready and hands the answer to the listener on the main thread. Every
 * failure comes back as the FAILED text rather than an exception, so listeners must tell it apart
 * from a real answer.
 */
package hu.selnobex.patrolapp.network;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Sends the request RequestQueue is processing and hands the answer to the listener on the main
 * thread. A request with a "filename" parameter also carries that file, Base64 encoded, as "file".
 */
public class NetworkTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "CUSTOM_NetworkTask";
    /**
     * Returned for every failure; loginActivity shows it as the message.
     */
    private static final String FAILED = "Unable to retrieve web page.";
    private final AsyncTaskCompleteListener listener;
    /**
     * Kept from the background step so onPostExecute marks the same request ready.
     */
    private Request req;

    public NetworkTask(AsyncTaskCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        req = RequestQueue.getCurrProcReq();
        return post(req);
    }

    @Override
    protected void onPostExecute(String result) {
        RequestQueue.setReqReady(req);
        if (listener != null) listener.onAsyncTaskComplete(req, result);
    }

    /**
     * Blocking POST; returns the body lines joined, or FAILED on any error.
     */
    public static String post(Request req) {
        try {
            String body = req.getParameterStr();
            File file = new File(req.getParam("filename"));
            // An empty filename, or a path that is not a regular file, sends only the parameters.
            if (!req.getParam("filename").equals("") && file.isFile()) {
                // The whole file is read into memory. It is Base64 encoded without line breaks and
                // then URL-encoded, so "+", "/" and "=" survive the form encoding.
                body += "&file=" + URLEncoder.encode(Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP), "UTF-8");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(req.URL).openConnection();
            // Allows 45 s for the connection and 45 s for each read.
            conn.setReadTimeout(45000);
            conn.setConnectTimeout(45000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(body);
            wr.flush();
            // Any status other than 200 returns FAILED without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return FAILED;
            StringBuilder response = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined with no separator.
                response.append(line);
            }
            rd.close();
            return response.toString();
        } catch (Exception e) {
            // The log names the request type; the caller only sees FAILED.
            Log.e(TAG, req.reqType + " failed: " + e);
            return FAILED;
        }
    }
}
