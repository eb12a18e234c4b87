package hu.selnobex.patrolapp.network;

import android.content.Context;

import hu.selnobex.patrolapp.database.DbHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One POST to the patrol server. Every request carries the installation id, the stored token, the
 * device time in seconds and a random request id; callers add their own parameters.
 */
public class Request {
    public final String URL;
    public final String reqType;
    private final AsyncTaskCompleteListener listener;
    private final Map<String, String> params = new LinkedHashMap<>();

    public Request(Context context, AsyncTaskCompleteListener listener, String url, String reqType) {
        this.listener = listener;
        this.URL = url;
        this.reqType = reqType;
        addParam("imei", DbHelper.getInstallationId(context));
        addParam("token", DbHelper.getToken(context));
        addParam("device_time", Long.toString(System.currentTimeMillis() / 1000));
        addParam("reqId", new BigInteger(130, new SecureRandom()).toString(32));
    }

    public void addParam(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    /**
     * Returns "" for a parameter that was never added.
     */
    public String getParam(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    public String getParameterStr() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) {
            // UTF-8 is always supported
        }
        return sb.toString();
    }

    public AsyncTaskCompleteListener getListener() {
        return listener;
    }
}
