package hu.selnobex.patrolapp.network;

/**
 * Receives the answer of a queued Request on the main thread.
 */
public interface AsyncTaskCompleteListener {
    void onAsyncTaskComplete(Request req, String result);
}
