/*
 * Runs FileCleanerRequest.doCleanup as a WorkManager job and returns success with the current time
 * in milliseconds under refreshTime. doCleanup catches failures of the cleanup call itself, but
 * its credential lookup runs outside that try. An exception from the lookup is caught here, logged
 * and still reported as success.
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

public class FileCleanerWorker extends Worker {

    public static final String TAG = "FileCleanerWorker";

    public FileCleanerWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.e(TAG, "Starting doWork...");

        Context applicationContext = getApplicationContext();
        int numRetries = getRunAttemptCount();

        try {

            FileCleanerRequest fileCleanerRequest = new FileCleanerRequest(applicationContext);

            try {
                fileCleanerRequest.doCleanup();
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

            // Only a failure in the FileCleanerRequest constructor or in building the output data
            // ends up here.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(TAG, "Exception2: " + "\n" + errors);

            // The first run has attempt count 0, so counts 0 to 2 return retry, and the run with
            // count 3 or more returns failure.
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
