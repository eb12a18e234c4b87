/*
 * Runs RenewTokenRequest.sendRequest as a WorkManager job and returns success with the current
 * time in milliseconds under refreshTime. Unlike the other workers here, an exception from
 * sendRequest ends the job as failed at once, with no retry. sendRequest already logs and absorbs
 * its own network, URL and XML parser errors, so only other runtime exceptions reach that catch.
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

public class RenewTokenWorker extends Worker {

    public static final String TAG = "RenewTokenWorker";

    public RenewTokenWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.e(TAG, "Starting doWork...");

        Context applicationContext = getApplicationContext();
        int numRetries = getRunAttemptCount();

        try {

            RenewTokenRequest renewTokenReques = new RenewTokenRequest(applicationContext);

            try {
                renewTokenReques.sendRequest();
            } catch (Exception e1) {
                StringWriter errors = new StringWriter();
                e1.printStackTrace(new PrintWriter(errors));
                Log.e(TAG, "Exception1: " + "\n" + errors);
                // Returning here bypasses the retry branch below, so WorkManager does not rerun
                // the job for this error.
                return Result.failure();
            }

            //Mutatja az idejét
            Data outputData = new Data.Builder().putString("refreshTime", "" + System.currentTimeMillis()).build();

            Log.e(TAG, "Result Success");

            return Result.success(outputData);

        } catch (Exception e) {

            // Only a failure in the RenewTokenRequest constructor or in building the output data
            // is handled here.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "Exception2: " + "\n" + errors);

            // Attempt counts start at 0, so the first three runs return retry and a count of 3 or
            // more returns failure.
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
