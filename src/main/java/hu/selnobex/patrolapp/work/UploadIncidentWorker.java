/*
 * Runs an UploadIncidentRequest as a WorkManager job. doWork builds the request with the
 * application context, calls sendRequest once, and returns success carrying the current time in
 * milliseconds under refreshTime. Whatever sendRequest throws is logged and ignored, so an upload
 * error still yields success and is not retried by WorkManager.
 */
package hu.selnobex.patrolapp.work;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UploadIncidentWorker extends Worker {

    public static final String TAG = "UploadIncidentWorker";

    public UploadIncidentWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.e(TAG, "Starting doWork...");

        Context applicationContext = getApplicationContext();
        int numRetries = getRunAttemptCount();

        try {

            UploadIncidentRequest UploadIncident = new UploadIncidentRequest(applicationContext);

            try {
                UploadIncident.sendRequest();
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Log.e(TAG, "Exception1: " + "\n" + errors);
            }

            //Mutatja az idejét
            Data outputData = new Data.Builder().putString("refreshTime", "" + System.currentTimeMillis()).build();

            Log.e(TAG, "Result Success");

            return Result.success(outputData);

        } catch (Exception e) {

            // This path is taken only if creating the request or building the output data throws.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "Exception2: " + "\n" + errors);

            // The first run has attempt count 0; counts 0 through 2 request a retry, and count 3
            // or more gives up with failure.
            if (numRetries >= 3) {
                Log.e(TAG, "Result Failure");
                return Result.failure();
            } else {
                Log.e(TAG, "Result Retry");
                return Result.retry();
            }

        }

    }

}
