/*
 * Robolectric tests of the work that talks to the server: the configuration and token workers, the
 * request queue, patrol log and incident uploads, file cleanup and the SOS screen. Most start with
 * login and then read results back on both ends, through DbHelper on the phone and through
 * server.stored records, which hold what each request sent plus a server_id. Failure cases replace
 * the reply or take the server down and check that local data stays for a later run.
 */
package hu.selnobex.patrolapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import hu.selnobex.patrolapp.activities.SOSActivity;
import hu.selnobex.patrolapp.activities.incidentListActivity;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.AsyncTaskCompleteListener;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.network.RequestQueue;
import hu.selnobex.patrolapp.work.ConfigCheckWorker;
import hu.selnobex.patrolapp.work.FileCleanerWorker;
import hu.selnobex.patrolapp.work.RenewTokenWorker;
import hu.selnobex.patrolapp.work.UploadIncidentWorker;
import hu.selnobex.patrolapp.work.UploadPatrolLogWorker;
import hu.topcop.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends PatrolTestBase {

    @Test
    public void configCheckWorkerStoresServerConfiguration() throws Exception {
        login("guard1", "titok123");
        runWorker(ConfigCheckWorker.class);
        assertEquals("Minta Irodaház", DbHelper.getConfigItem(app, "OBJECT_DISPLAY_NAME"));
        assertEquals("30", DbHelper.getConfigItem(app, "GPS_TOLERANCE_M"));
        // The SOS numbers are stored under the keys soscall1 and soscall2.
        assertEquals("+3612345678", DbHelper.getConfigItem(app, "soscall1"));
        assertEquals("+3687654321", DbHelper.getConfigItem(app, "soscall2"));
        // Incident title templates come back in this order under the key inc_ttl.
        assertArrayEquals(new String[]{"Betörési kísérlet", "Tűzjelzés", "Vízszivárgás"}, DbHelper.getTemplates(app, "inc_ttl"));
        assertEquals("Raktár", DbHelper.getCPDetails(app, 12).name);
        assertEquals(47.4985, DbHelper.getCPDetails(app, 12).lat, 0.0001);
        // After a stored configuration the reloadSHP status reads "1".
        assertEquals("1", DbHelper.getAppstatus(app, "reloadSHP"));
    }

    @Test
    public void renewTokenWorkerReplacesStoredToken() throws Exception {
        String old = login("guard1", "titok123");
        runWorker(RenewTokenWorker.class);
        String renewed = DbHelper.getToken(app);
        // A renewed token is 32 characters and differs from the one login stored.
        assertEquals(32, renewed.length());
        assertNotEquals(old, renewed);
        // Every line captured by ShadowLog is searched, so the token must not appear in any log
        // message.
        assertTrue("token kept out of the log", ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(renewed)));
    }

    @Test
    public void configCheckWithEmptyOrBadValuesStoresTheRest() throws Exception {
        // A tester's login, whose checks show conversion errors as toasts; WorkManager runs the
        // worker on a thread of its own.
        DbHelper.storeLoginResult(app, "true", "OK", "tester", "0123456789abcdef0123456789abcdef");
        // The reply leaves TOKEN_EXPIRATION empty and gives checkpoint 12 a latitude that is not a
        // number, while GPS_TOLERANCE_M and checkpoint 13 are valid.
        withReply("<GETCONF_RESPONSE><SUCCESS>true</SUCCESS><MESSAGE>OK</MESSAGE><PARAMETERS_CHANGED>true</PARAMETERS_CHANGED>"
                + "<PARAMETERS><TOKEN_EXPIRATION></TOKEN_EXPIRATION><CHECKPOINTS>"
                + "<CHECKPOINT><ID>12</ID><NAME>Raktár</NAME><GPS_LAT>észak</GPS_LAT><GPS_LNG>19.041</GPS_LNG></CHECKPOINT>"
                + "<CHECKPOINT><ID>13</ID><NAME>Parkoló</NAME><GPS_LAT>47.499</GPS_LAT><GPS_LNG>19.0395</GPS_LNG></CHECKPOINT>"
                + "</CHECKPOINTS><GPS_TOLERANCE_M>30</GPS_TOLERANCE_M></PARAMETERS></GETCONF_RESPONSE>", () -> {
            Thread worker = new Thread(() -> {
                try {
                    runWorker(ConfigCheckWorker.class);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            // join makes the assertions below wait until the worker thread has finished.
            worker.join();
        });

        // An empty TOKEN_EXPIRATION ends up stored as "5".
        assertEquals("5", DbHelper.getConfigItem(app, "TOKEN_EXPIRATION"));
        // The bad checkpoint does not stop the valid one from being stored.
        assertEquals("Parkoló", DbHelper.getCPDetails(app, 13).name);
        assertEquals("30", DbHelper.getConfigItem(app, "GPS_TOLERANCE_M"));
    }

    @Test
    public void requestQueueGoesOnPastClearedAndRemovedRequests() throws Exception {
        login("guard1", "titok123");
        List<String> done = new ArrayList<>();
        AsyncTaskCompleteListener listener = (req, result) -> done.add(req.reqType);
        // Counting SOS records first lets the loop below see when "old" has reached the server.
        int before = server.stored("sos").size();
        RequestQueue.addRequest(new Request(app, listener, URLConfig.sendSOS, "old"));
        RequestQueue.start();
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 s.
        while (server.stored("sos").size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // cleared while "old" still runs, then a plan request taken out between two others
        RequestQueue.clearQueue();
        RequestQueue.addRequest(new Request(app, listener, URLConfig.getConf, "first"));
        RequestQueue.addRequest(new Request(app, listener, URLConfig.getPatrolPlan, "getPatrolPlan"));
        RequestQueue.addRequest(new Request(app, listener, URLConfig.getConf, "last"));
        // Of the three queued requests only the plan request is removed.
        RequestQueue.clearGetPatrolPlanRequests(false);

        // Waiting for "last" shows the queue kept going after the clear and the removal; "old",
        // already running, must still report back, and the removed plan request never does.
        waitFor(() -> done.contains("last"));
        assertTrue(done.toString(), done.containsAll(Arrays.asList("old", "first")));
        assertFalse(done.contains("getPatrolPlan"));
    }

    @Test
    public void uploadPatrolLogWorkerSendsEntriesAndFiles() throws Exception {
        login("guard1", "titok123");
        int before = server.stored("patrollog_attachment").size();
        File photo = new File(app.getFilesDir(), "visit.jpg");
        writeJpeg(photo);
        // A checkpoint visit with a photo attachment, then an end entry with no checkpoint and
        // zero coordinates.
        int entry = DbHelper.addPatrolLogEntry(app, "chkVisit", "Rendben", 501, 11, 47.4979, 19.0402);
        DbHelper.addPatrollogAttachment(app, "image/jpg", entry, photo.getAbsolutePath());
        DbHelper.addPatrolLogEntry(app, "patEnd", "", 501, 0, 0.0, 0.0);

        runWorker(UploadPatrolLogWorker.class);

        List<Map<String, String>> entries = server.stored("patrollog");
        // The two entries reach the server in the order they were added.
        assertEquals("patEnd", entries.get(entries.size() - 1).get("type"));
        assertEquals("chkVisit", entries.get(entries.size() - 2).get("type"));
        assertEquals("11", entries.get(entries.size() - 2).get("checkpoint_vir_id"));
        List<Map<String, String>> files = server.stored("patrollog_attachment");
        assertEquals(before + 1, files.size());
        // The attachment is tied to the server id the visit entry received, so entries are sent
        // before their attachments.
        assertEquals(entries.get(entries.size() - 2).get("server_id"), files.get(before).get("patrollog_vir_id"));
        assertEquals(0, DbHelper.getPatrollogDetailsToSync(app).length);
        assertTrue("synced entries are cleared", DbHelper.checkEverythingIsSynchronized(app));
    }

    @Test
    public void uploadIncidentWorkerSendsIncidentAndFile() throws Exception {
        login("guard1", "titok123");
        int incident = savedIncidentWithPhoto("Tűzjelzés");

        runWorker(UploadIncidentWorker.class);

        List<Map<String, String>> incidents = server.stored("incident");
        Map<String, String> sent = incidents.get(incidents.size() - 1);
        assertEquals("Tűzjelzés", sent.get("title"));
        // The phone keeps the server id that the server reported for the incident.
        assertEquals(Integer.parseInt(sent.get("server_id")), DbHelper.getIncidentDetails(app, incident).vir_id);
        // Status 2 marks a synced incident, against 1 for one saved but not sent, as the failure
        // tests below show.
        assertEquals(2, DbHelper.getIncidentDetails(app, incident).status);
        IncidentAttachmentDAO attachment = DbHelper.getIncidentAttachments(app, incident)[0];
        // The attachment is marked with status 1 and has a server id.
        assertEquals(1, attachment.status);
        assertTrue(attachment.vir_id > 0);
    }

    @Test
    public void fileCleanerWorkerRemovesOnlyOldFilesOutsideLogs() throws Exception {
        File patrol = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "patrol");
        // Ages of 13, 15 and 30 days: the photo cut-off lies between 13 and 15 days, and the logs
        // folder is kept whatever its age.
        File old = file(patrol, "incidents/photos/old.jpg", 15);
        File fresh = file(patrol, "incidents/photos/fresh.jpg", 13);
        File oldLog = file(patrol, "logs/patrol.log", 30);

        runWorker(FileCleanerWorker.class);

        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(oldLog.exists());
    }

    @Test
    public void sosScreenNotifiesServerAndCallsPrimaryNumber() throws Exception {
        login("guard1", "titok123");
        int before = server.stored("sos").size();
        SOSActivity sos = open(SOSActivity.class);
        waitFor(() -> sos.findViewById(R.id.callCenterNotifiedTxt).getVisibility() == View.VISIBLE);
        List<Map<String, String>> calls = server.stored("sos");
        assertEquals(before + 1, calls.size());
        // The server records the installation id under the key im.
        assertEquals(DbHelper.getInstallationId(app), calls.get(before).get("im"));
        assertEquals(View.GONE, sos.findViewById(R.id.callCenterNotifyingTxt).getVisibility());

        sHP.setValue("PRIMARY_SOS_NUMBER", "+3612345678");
        // The click handler is called directly with a null view, after the number was set.
        sos.SOSCallClickHandler(null);
        Intent call = shadowOf(sos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL dials at once with the stored primary number.
        assertEquals("tel:+3612345678", call.getData().toString());
    }

    @Test
    public void sosScreenShowsErrorWhenServerIsDownOrAnswersGarbage() throws Exception {
        login("guard1", "titok123");
        // Both no connection and a non-XML reply must end in the error text.
        withServerDown(this::sosShowsError);
        withReply("Service Unavailable", this::sosShowsError);
    }

    @Test
    public void incidentListSyncButtonSendsIncidentAndFileBytes() throws Exception {
        login("guard1", "titok123");
        int incident = savedIncidentWithPhoto("Vízszivárgás");
        IncidentAttachmentDAO attachment = DbHelper.getIncidentAttachments(app, incident)[0];
        int before = server.stored("incident_attachment").size();
        Activity list = open(incidentListActivity.class);

        click(list, R.id.IncidentListStartSync);
        waitFor(() -> DbHelper.getIncidentAttachments(app, incident)[0].status == 1);

        assertEquals(2, DbHelper.getIncidentDetails(app, incident).status);
        Map<String, String> sent = server.stored("incident_attachment").get(before);
        File arrived = new File("target/patrol-server/incident", sent.get("server_id") + "_" + new File(attachment.filename).getName());
        assertArrayEquals(Files.readAllBytes(new File(attachment.filename).toPath()), Files.readAllBytes(arrived.toPath()));
    }

    @Test
    public void incidentListSyncSurvivesReplyWithoutSuccess() throws Exception {
        login("guard1", "titok123");
        int incident = savedIncidentWithPhoto("Vízszivárgás");
        // A reply with an incident id but no SUCCESS or MESSAGE must leave the incident unsynced,
        // at status 1, without breaking the queue.
        withReply("<CREATEINCIDENT_RESPONSE><INCIDENT_ID>77</INCIDENT_ID></CREATEINCIDENT_RESPONSE>", () -> {
            Activity list = open(incidentListActivity.class);
            click(list, R.id.IncidentListStartSync);
            // The queue emptying marks the end of the sync.
            waitFor(() -> RequestQueue.getReqCount() == 0);
        });
        assertEquals(1, DbHelper.getIncidentDetails(app, incident).status);
    }

    @Test
    public void wrongTokenIsRefusedAndNothingStored() throws Exception {
        login("guard1", "titok123");
        // A well-formed but different token, so the server refuses every request.
        DbHelper.updateToken(app, "0123456789abcdef0123456789abcdef");
        int before = server.stored("incident").size();
        int incident = savedIncidentWithPhoto("Betörési kísérlet");

        runWorker(UploadIncidentWorker.class);

        // Nothing reached the server's store and the incident stays at status 1.
        assertEquals(before, server.stored("incident").size());
        assertEquals(1, DbHelper.getIncidentDetails(app, incident).status);
    }

    @Test
    public void serverDownLeavesPatrolLogForNextRun() throws Exception {
        login("guard1", "titok123");
        DbHelper.addPatrolLogEntry(app, "patStart", "", 501, 0, 0.0, 0.0);
        // The failed run leaves the entry in place; the next run, with the server back, sends it.
        withServerDown(() -> runWorker(UploadPatrolLogWorker.class));
        assertEquals(1, DbHelper.getPatrollogDetailsToSync(app).length);

        runWorker(UploadPatrolLogWorker.class);
        assertEquals(0, DbHelper.getPatrollogDetailsToSync(app).length);
    }

    /**
     * Opens a fresh SOS screen and waits for its error text; the pending text must then be hidden.
     */
    private void sosShowsError() {
        SOSActivity sos = open(SOSActivity.class);
        waitFor(() -> sos.findViewById(R.id.callCenterNotifyErrorTxt).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sos.findViewById(R.id.callCenterNotifyingTxt).getVisibility());
    }

    /**
     * Builds an incident with one real JPEG attachment and saves it under the given title, which
     * leaves it at status 1 ready for sync.
     */
    private int savedIncidentWithPhoto(String title) throws Exception {
        int incident = DbHelper.createIncident(app, (int) (System.currentTimeMillis() / 1000), "Új incidens");
        File photo = new File(app.getFilesDir(), "incident" + incident + ".jpg");
        writeJpeg(photo);
        DbHelper.createIncidentAttachment(app, incident, "photo", photo.getAbsolutePath(), (int) (System.currentTimeMillis() / 1000));
        DbHelper.saveIncident(app, incident, title, "Raktár", "Leírás");
        return incident;
    }

    /**
     * Writes a three-byte file at base/path, creating its folders, and backdates its modification
     * time by ageDays.
     */
    private static File file(File base, String path, int ageDays) throws Exception {
        File f = new File(base, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        // The L suffix keeps the product in long: 30 days is 2,592,000,000 ms, beyond the int
        // range.
        f.setLastModified(System.currentTimeMillis() - ageDays * 86400000L);
        return f;
    }
}
