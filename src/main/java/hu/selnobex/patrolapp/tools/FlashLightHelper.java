package hu.selnobex.patrolapp.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static state shared app-wide. init must have returned 0 before toggle works; until then toggle
 * returns 2.
 */
public class FlashLightHelper {

    private static boolean flashON = false;
    private static CameraManager camManager = null;
    private static String cameraId = null;
    private final static int CAMERA_PERMISSION_REQUEST_CODE = 101;

    /**
     * @param activity          Activity, the running activity to which this code reports permission state
     *
     * @return                  int, the result of the initialization, values are the following:
     *                          0 - torch is ready and OFF
     *                          1 - permission rationale should be shown
     *                          2 - permission requested, or torch error
     *                          3 - camera id could not be read
     *                          4 - device does not have flash or camera service
     */
    public static int init(Activity activity) {

        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                // True when the user denied the permission before; the caller is expected to show
                // an explanation.
                boolean r = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
                if (r) {

                    return 1;

                } else {

                    // The answer arrives in the activity's onRequestPermissionsResult with request
                    // code 101.
                    ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                    return 2;

                }

            } else {
                camManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                if (camManager != null) {
                    try {
                        // The first listed camera is used. An empty list throws and yields 3.
                        cameraId = camManager.getCameraIdList()[0];
                    } catch (Exception e) {
                        return 3;
                    }
                    try {
                        // Forces the torch off and clears flashON, so the two agree.
                        camManager.setTorchMode(cameraId, false);
                        flashON = false;
                    } catch (Exception e) {
                        return 2;
                    }
                } else {
                    return 4;
                }
            }
        } else return 4;

        return 0;
    }

    /**
     * Returns 0 when turned off, 1 when turned on, and 2 on error. flashON changes only after
     * setTorchMode succeeds.
     */
    public static int toggle() {
        if (camManager != null) {
            if (flashON) {
                try {
                    camManager.setTorchMode(cameraId,false);
                } catch (Exception e) {
                    return 2;
                }
                flashON = false;
                return 0;

            } else {

                try {
                    camManager.setTorchMode(cameraId,true);
                } catch (Exception e) {
                    return 2;
                }
                flashON = true;
                return 1;
            }
        }
        return 2;
    }

    /**
     * camManager is kept, so toggle still works after this call.
     */
    public static void destroy() {
        if (camManager != null) {
            try {
                camManager.setTorchMode(cameraId, false);
            } catch (Exception ignored) { }
        }
        flashON = false;
    }
}
