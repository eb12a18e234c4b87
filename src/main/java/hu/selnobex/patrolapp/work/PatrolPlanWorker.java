/*
 * Runs a PatrolPlanRequest as a WorkManager job. doWork builds the request with the application
 * context and calls sendRequest once. It reports success with the current time in milliseconds, as
 * a string, under refreshTime. Errors thrown by sendRequest are logged and swallowed, so the job
 * succeeds even when the request fails.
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

public class PatrolPlanWorker extends Worker {

    public static final String TAG = "PatrolPlanWorker";

    public PatrolPlanWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.e(TAG, "Starting doWork...");

        Context applicationContext = getApplicationContext();
        int numRetries = getRunAttemptCount();

        try {

            PatrolPlanRequest PatrolPlan = new PatrolPlanRequest(applicationContext);

            try {
                PatrolPlan.sendRequest();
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

            // Only exceptions from creating the request or building the output data arrive at this
            // catch.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "Exception2: " + "\n" + errors);

            // With the first attempt counted as 0, attempts 0, 1 and 2 are retried and attempt 3
            // or later is marked failed.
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
