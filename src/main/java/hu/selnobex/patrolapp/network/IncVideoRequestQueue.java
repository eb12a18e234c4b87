package hu.selnobex.patrolapp.network;

/**
 * Upload queue for incident videos. Videos are sent with the other incident attachments through
 * RequestQueue, so nothing is queued here; the main screen starts and stops it with RequestQueue.
 */
public class IncVideoRequestQueue {
    public static void start() {
    }

    public static void stop() {
    }
}
