package hu.selnobex.patrolapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import hu.selnobex.patrolapp.audio.CustomAudioRec;
import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.gps.GPSHelper;
import hu.selnobex.patrolapp.network.NetworkTask;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.network.RequestQueue;

import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.PatrolServer;

/**
 * Fresh database and preferences for every test, all runtime permissions granted, and helpers
 * that stand in for the camera and for the passing of time.
 */
public abstract class PatrolTestBase {
    /** One stand-in server for the whole run; the app reaches it through patrol.baseurl. */
    protected static PatrolServer server;
    protected static int serverPort;
    protected Application app;
    protected SharedPref sHP;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    protected static synchronized void startServer() throws Exception {
        if (server == null) {
            server = new PatrolServer(new File("stubs/patrol-server-data.properties"), new File("target/patrol-server"));
            serverPort = server.start(0);
            System.setProperty("patrol.baseurl", "http://127.0.0.1:" + serverPort);
        }
    }

    @Before
    public void setUpApp() throws Exception {
        startServer();
        RequestQueue.clearQueue();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DbHelper keeps one database for the process; each test gets its own, in its own app.
        for (String singleton : new String[]{"sHelperInstance", "sDBInstance"}) {
            Field field = DbHelper.class.getDeclaredField(singleton);
            field.setAccessible(true);
            field.set(null, null);
        }
        sHP = new SharedPref(app);
        sHP.clearValues();
        GPSHelper.initGPS(null);
        GPSHelper.stopGPS(app);
        GPSHelper.lastLocation = new Location("");
        Robolectric.buildContentProvider(MediaScanner.class).create("media");
        // The phone's alarm sound, which the alert screens play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * The device's media scanner: Android converts the camera's file:// output for apps targeting
     * SDK 28 by asking it, and it answers with the scanned file's URI.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens an activity as the host does, up to resumed; the test's end closes it again. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.add(controller);
        return controller;
    }

    protected <T extends Activity> T open(Class<T> activityClass) {
        return launch(activityClass, null).get();
    }

    /** Closes the test's screens, so their timers and queues stop before the next test. */
    @After
    public void closeActivities() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // closed by the test
            }
        }
        RequestQueue.stop();
    }

    /** Logs in at the stand-in server and stores the login as the login screen does. */
    protected String login(String user, String password) {
        Request req = new Request(app, null, URLConfig.login, "login");
        req.addParam("username", user);
        req.addParam("p6ss", password);
        String token = NetworkTask.post(req).replaceAll(".*<TOKEN>(.*)</TOKEN>.*", "$1");
        assertTrue(token, token.length() == 32);
        DbHelper.storeLoginResult(app, "true", "OK", user, token);
        sHP.setValue("username", user);
        sHP.setValue("token", token);
        sHP.setValue("installationId", DbHelper.getInstallationId(app));
        return token;
    }

    /**
     * WorkManager as the host sets it up, once per process; the tests run workers themselves, so
     * its executor runs none of the enqueued ones.
     */
    protected void initWorkManager() {
        try {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(work -> { }).build());
        } catch (IllegalStateException alreadyInitialized) {
            // initialised by an earlier test
        }
    }

    /** Runs a worker once, the way WorkManager calls it. */
    protected void runWorker(Class<? extends Worker> workerClass) throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        workerClass.getConstructor(Context.class, WorkerParameters.class).newInstance(app, params).doWork();
    }

    protected interface Action {
        void run() throws Exception;
    }

    /** Runs the action while the stand-in server is down. */
    protected static void withServerDown(Action action) throws Exception {
        server.stop();
        try {
            action.run();
        } finally {
            server.start(serverPort);
        }
    }

    /**
     * Puts a server that answers every request with the given XML in the stand-in's place while
     * the action runs: a reply the stand-in, which follows the protocol, never gives.
     */
    protected static void withReply(String xml, Action action) throws Exception {
        withServerDown(() -> {
            HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort), 0);
            other.createContext("/", exchange -> {
                byte[] reply = xml.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            });
            other.start();
            try {
                action.run();
            } finally {
                other.stop(0);
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The recorder CustomAudioRec holds, null when none is held. */
    protected static Object recorder() throws Exception {
        Field field = CustomAudioRec.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xFF0000);
        ImageIO.write(image, "jpg", file);
    }

    /** Answers the camera intent the activity started: writes a JPEG where it asked for one. */
    protected static void takePhoto(Activity activity) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }
}
