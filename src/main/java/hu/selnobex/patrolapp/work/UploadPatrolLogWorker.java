/*
 * Runs as a WorkManager job that builds an UploadPatrolLogRequest from the application context and
 * sends it, returning success with the finish time as output. A send exception is only logged;
 * only an exception outside the send leads to retry, then failure from the attempt count of 3.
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

public class UploadPatrolLogWorker extends Worker {
    public static final String TAG = "UploadPatrolLogWorker";
    public UploadPatrolLogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.e(TAG, "Starting doWork...");


        Context context = getApplicationContext();
        // WorkManager counts runs from 0, so attempts 0, 1 and 2 retry and attempt 3 fails.
        int retryAttemptCount = this.getRunAttemptCount();
        try {
            UploadPatrolLogRequest uploadPatrolLog = new UploadPatrolLogRequest(context);
            try {
                uploadPatrolLog.sendRequest();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Log.e(TAG, "Exception1: \n" + sw);
            }
            // refreshTime is the current epoch milliseconds as a decimal string.
            Data outputData = new Data.Builder()
                    .putString("refreshTime", System.currentTimeMillis() + "")
                    .build();
            Log.e(TAG, "Result Success");
            return Result.success(outputData);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e(TAG, "Exception2: \n" + sw);

            // Give up once the run attempt count reaches 3
            if(retryAttemptCount >= 3) {
                Log.e(TAG, "Result Failure");
                return Result.failure();
            }
            Log.e(TAG, "Result Retry");
            return Result.retry();
        }
    }
}
