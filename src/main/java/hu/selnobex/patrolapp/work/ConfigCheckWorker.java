/*
 * Runs a ConfigCheckRequest as a WorkManager job. doWork builds the request from the application
 * context and calls sendRequest once. It then returns success, carrying the current time in
 * milliseconds as a string under the key refreshTime. An exception from sendRequest is logged and
 * still counts as success, so only errors outside that call reach the retry logic.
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

public class ConfigCheckWorker extends Worker {

    public static final String TAG = "ConfigCheckWorker";

    public ConfigCheckWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.e(TAG, "Starting doWork...");

        Context applicationContext = getApplicationContext();
        int numRetries = getRunAttemptCount();

        try {

            ConfigCheckRequest configCheck = new ConfigCheckRequest(applicationContext);

            try {
                configCheck.sendRequest();
            } catch (Exception e1) {
                StringWriter errors = new StringWriter();
                e1.printStackTrace(new PrintWriter(errors));
                Log.e(TAG, "Exception1: " + "\n" + errors);
            }

            //Mutatja az idejét
            Data outputData = new Data.Builder().putString("refreshTime", "" + System.currentTimeMillis()).build();

            Log.e(TAG, "Result Success");

            return Result.success(outputData);
        
        } catch (Exception e) {

            // Reached only when constructing the request or building the output data throws.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "Exception2: " + "\n" + errors);

            // getRunAttemptCount is 0 on the first run, so counts 0, 1 and 2 ask WorkManager to
            // retry, and a count of 3 or more ends the job as failed.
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
