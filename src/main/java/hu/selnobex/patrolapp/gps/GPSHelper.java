/*
 * Wraps location updates in static state shared by every screen. One listener is registered on the
 * main looper, and initGPS selects the one Handler that receives events. startGPS registers once
 * and reports a sequence of states, for example startGPS, ready and last_loc. stopGPS unregisters.
 * Every event goes through send and is dropped while no handler is set.
 */
package hu.selnobex.patrolapp.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shared GPS listener. The screen handler set by initGPS gets a Message for every state change,
 * with "from" = "GPSHelper" and "type" naming the event. lastLocation is never null; it holds
 * 0,0 until the first fix.
 */
public class GPSHelper {
    /**
     * Replaced by each fix and by a non-null last known location; before that it reads 0,0.
     */
    public static Location lastLocation = new Location("");
    /**
     * Only the latest initGPS caller gets messages; earlier screens stop hearing from GPSHelper.
     */
    private static Handler handler;
    /**
     * Non-null exactly while the listener is registered.
     */
    private static LocationManager locationManager;

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            send("loc_stat_upd");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // The status number is appended, e.g. 2 gives "status_changed_to_2".
            send("status_changed_to_" + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            send("prov_enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            send("prov_disabled");
        }
    };

    public static void initGPS(Handler h) {
        handler = h;
    }

    /**
     * Starting again while running only reports the state to the current handler.
     */
    public static void startGPS(Context context) {
        send("startGPS");
        // A missing provider or a denied permission leaves locationManager null, so the next
        // startGPS tries to register again.
        if (locationManager == null) {
            LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null || !lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                send("no_gps_provider");
                return;
            }
            try {
                // At most one update per 1000 ms with no distance limit. Callbacks run on the main
                // looper, so lastLocation is written on the main thread.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
            } catch (SecurityException e) {
                send("gps_off");
                return;
            }
            locationManager = lm;
        }
        // A disabled provider stays registered; onProviderEnabled later reports "prov_enabled".
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            send("gps_off");
            return;
        }
        send("ready");
        Location last = null;
        try {
            last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ignored) {
        }
        // Without a last known location the previous lastLocation is kept.
        if (last != null) {
            lastLocation = last;
            send("last_loc");
        } else {
            send("last_loc_null");
        }
    }

    public static void stopGPS(Context context) {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            locationManager = null;
        }
        // Sent even when nothing was running.
        send("stop_gps");
    }

    private static void send(String type) {
        if (handler == null) return;
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("from", "GPSHelper");
        bundle.putString("type", type);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
