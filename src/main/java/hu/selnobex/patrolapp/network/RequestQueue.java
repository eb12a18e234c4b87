package hu.selnobex.patrolapp.network;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static FIFO of requests keyed by insertion index. insIDX is the last key given out and procIDX
 * is the key being processed or waited for. Keys start at 1 because insIDX is incremented before
 * use.
 */
public class RequestQueue {

    private static RequestQueue mInstance;
    private static final String TAG = "CUSTOM_RequestQueue";
    private static int insIDX=0;
    private static int procIDX=1;
    private static ConcurrentHashMap<Integer,Request> queue = null;
    private static Timer hartBeat = null;
    private static boolean isRunning = false;
    private RequestQueue() {
    }
    /**
     * Creates the map lazily; every method that touches the map calls this first.
     */
    public static synchronized void getInstance() {
        if (mInstance == null) {
            mInstance = new RequestQueue();
            queue = new ConcurrentHashMap<>();
        }
    }
    public static void addRequest(Request req) throws NullPointerException {
        if (req==null) throw new NullPointerException();
        getInstance();
        insIDX++;
        queue.put(insIDX, req);
    }
    public static int getReqCount() {
        getInstance();
        return queue.size();
    }
    /**
     * Returns " reqnull " when no request is stored under procIDX.
     */
    static String getCurrProcReqURL() {
        getInstance();
        Request req = queue.get(procIDX);
        if (req!=null) {
            return req.URL;
        }
        else return " reqnull ";
    }
    static String getCurrProcReqParamStr() {
        getInstance();
        Request req = queue.get(procIDX);
        if (req!=null) {
            return req.getParameterStr();
        }
        else return " reqnull ";
    }
    static String getCurrProcType() {
        getInstance();
        Request req = queue.get(procIDX);
        if (req!=null) {
            return req.reqType;
        }
        else return " reqnull ";
    }
    static Request getCurrProcReq() {
        getInstance();
        return queue.get(procIDX);
    }
    /**
     * Must run once per request, with that request. Without it isRunning stays true and the timer
     * only logs "Waiting...". A call for a request that is no longer under procIDX, such as one
     * from before clearQueue, changes nothing.
     */
    static void setReqReady(Request req) {
        getInstance();
        if (queue.get(procIDX) != req) return;
        queue.remove(procIDX);
        // procIDX moves on before isRunning clears, so the timer never takes the removed key for
        // a gap.
        procIDX++;
        isRunning = false;
    }
    public static void start() {
        Log.e(TAG,"Start Queue");
        hartBeat = new Timer();
        // Polls the queue every 100 ms and starts the next request once the previous one is ready
        hartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                getInstance();
                Request req = queue.get(procIDX);
                if (req!=null) {
                    if (!isRunning) {
                        // For example "#3/5" means key 3 is starting and key 5 was the last one
                        // added.
                        Log.e(TAG, "Processing req #" + procIDX + "/" + insIDX);
                        isRunning = true;
                        try {
                            new NetworkTask(req.getListener()).executeOnExecutor(NetworkTask.THREAD_POOL_EXECUTOR);

                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            Log.e(TAG, "NETWORK ERROR: \n" + sw + "\n");
                            // Marks a request that failed to launch as ready, so the queue moves
                            // on instead of stalling.
                            RequestQueue.setReqReady(req);
                        }
                    } else Log.w(TAG, "Waiting...");
                } else if (!isRunning && procIDX < insIDX) {
                    // A key removed by clearGetPatrolPlanRequests: go on with the next one.
                    procIDX++;
                }
            }
        }, 0, 100);
    }
    /**
     * Stops polling only; queued requests, the indexes and isRunning are kept.
     */
    public static void stop() {
        if (hartBeat!=null) {
            hartBeat.cancel();
            hartBeat = null;
        }
    }
    public static void clearQueue() {
        getInstance();
        queue = new ConcurrentHashMap<>();
        insIDX=0;
        // Reset together, so the next added request gets key 1 and matches procIDX. A request
        // still running no longer holds up the new ones.
        procIDX=1;
        isRunning=false;
    }
    public static void clearGetPatrolPlanRequests(boolean doDebug) {
        getInstance();
        for(Map.Entry<Integer, Request> requestMap: queue.entrySet()) {
            int idx = requestMap.getKey();
            Request req = requestMap.getValue();
            // The request under procIDX is kept because it may already be running. Removing
            // entries while iterating is allowed on ConcurrentHashMap.
            if (req.reqType.equals("getPatrolPlan") && idx!=procIDX) {
                queue.remove(idx);
                if (doDebug) Log.e(TAG," REQ: #"+idx+" removed from queue by clearGetPatrolPlanRequests, type: "+req.reqType);
            }
        }
    }
}
