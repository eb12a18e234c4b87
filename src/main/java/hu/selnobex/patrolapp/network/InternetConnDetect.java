/*
 * Reads the current network once per checkConn call and keeps the outcome in two public fields for
 * callers to read afterwards.
 */
package hu.selnobex.patrolapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network. The fields keep the state of the last checkConn call.
 */
public class InternetConnDetect {
    public boolean connected = false;
    public boolean hasActiveWifiConn = false;
    private final Context context;

    public InternetConnDetect(Context context) {
        // The application context avoids holding on to the calling activity.
        this.context = context.getApplicationContext();
    }

    public boolean checkConn() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        connected = info != null && info.isConnected();
        // Wi-Fi counts only when connected. Mobile data gives connected true and hasActiveWifiConn
        // false.
        hasActiveWifiConn = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
        return connected;
    }
}
