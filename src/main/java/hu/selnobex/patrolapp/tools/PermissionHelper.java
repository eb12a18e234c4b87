package hu.selnobex.patrolapp.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the capture and GPS screens need. While one request is waiting
 * for the user's answer, further checks do not ask again.
 */
public class PermissionHelper {
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private Context context;
    private boolean requestPending = false;

    /**
     * Returns true when everything is granted; otherwise requests what is missing.
     */
    public boolean checkPermissions(Activity activity) {
        context = activity.getApplicationContext();
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty() && !requestPending) {
            requestPending = true;
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
        return missing.isEmpty();
    }

    public boolean getAllGranted() {
        if (context == null) return false;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the pending request and returns whether everything is granted now.
     */
    public boolean processResults(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            requestPending = false;
        }
        context = activity.getApplicationContext();
        return getAllGranted();
    }
}
