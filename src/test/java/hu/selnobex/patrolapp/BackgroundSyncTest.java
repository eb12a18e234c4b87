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
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.work.ConfigCheckWorker;
import hu.selnobex.patrolapp.work.FileCleanerWorker;
import hu.selnobex.patrolapp.work.RenewTokenWorker;
import hu.selnobex.patrolapp.work.UploadIncidentWorker;
import hu.selnobex.patrolapp.work.UploadPatrolLogWorker;
import hu.topcop.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends PatrolTestBase {

    @Test
    public void configCheckWorkerStoresServerConfiguration() throws Exception {
        login("guard1", "titok123");
        runWorker(ConfigCheckWorker.class);
        assertEquals("Minta Irodaház", DbHelper.getConfigItem(app, "OBJECT_DISPLAY_NAME"));
        assertEquals("30", DbHelper.getConfigItem(app, "GPS_TOLERANCE_M"));
        assertEquals("+3612345678", DbHelper.getConfigItem(app, "soscall1"));
        assertEquals("+3687654321", DbHelper.getConfigItem(app, "soscall2"));
        assertArrayEquals(new String[]{"Betörési kísérlet", "Tűzjelzés", "Vízszivárgás"}, DbHelper.getTemplates(app, "inc_ttl"));
        assertEquals("Raktár", DbHelper.getCPDetails(app, 12).name);
        assertEquals(47.4985, DbHelper.getCPDetails(app, 12).lat, 0.0001);
        assertEquals("1", DbHelper.getAppstatus(app, "reloadSHP"));
    }

    @Test
    public void renewTokenWorkerReplacesStoredToken() throws Exception {
        String old = login("guard1", "titok123");
        runWorker(RenewTokenWorker.class);
        String renewed = DbHelper.getToken(app);
        assertEquals(32, renewed.length());
        assertNotEquals(old, renewed);
    }

    @Test
    public void uploadPatrolLogWorkerSendsEntriesAndFiles() throws Exception {
        login("guard1", "titok123");
        int before = server.stored("patrollog_attachment").size();
        File photo = new File(app.getFilesDir(), "visit.jpg");
        writeJpeg(photo);
        int entry = DbHelper.addPatrolLogEntry(app, "chkVisit", "Rendben", 501, 11, 47.4979, 19.0402);
        DbHelper.addPatrollogAttachment(app, "image/jpg", entry, photo.getAbsolutePath());
        DbHelper.addPatrolLogEntry(app, "patEnd", "", 501, 0, 0.0, 0.0);

        runWorker(UploadPatrolLogWorker.class);

        List<Map<String, String>> entries = server.stored("patrollog");
        assertEquals("patEnd", entries.get(entries.size() - 1).get("type"));
        assertEquals("chkVisit", entries.get(entries.size() - 2).get("type"));
        assertEquals("11", entries.get(entries.size() - 2).get("checkpoint_vir_id"));
        List<Map<String, String>> files = server.stored("patrollog_attachment");
        assertEquals(before + 1, files.size());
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
        assertEquals(Integer.parseInt(sent.get("server_id")), DbHelper.getIncidentDetails(app, incident).vir_id);
        assertEquals(2, DbHelper.getIncidentDetails(app, incident).status);
        IncidentAttachmentDAO attachment = DbHelper.getIncidentAttachments(app, incident)[0];
        assertEquals(1, attachment.status);
        assertTrue(attachment.vir_id > 0);
    }

    @Test
    public void fileCleanerWorkerRemovesOnlyOldFilesOutsideLogs() throws Exception {
        File patrol = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "patrol");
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
        assertEquals(DbHelper.getInstallationId(app), calls.get(before).get("im"));
        assertEquals(View.GONE, sos.findViewById(R.id.callCenterNotifyingTxt).getVisibility());

        sHP.setValue("PRIMARY_SOS_NUMBER", "+3612345678");
        sos.SOSCallClickHandler(null);
        Intent call = shadowOf(sos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+3612345678", call.getData().toString());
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
    public void wrongTokenIsRefusedAndNothingStored() throws Exception {
        login("guard1", "titok123");
        DbHelper.updateToken(app, "0123456789abcdef0123456789abcdef");
        int before = server.stored("incident").size();
        int incident = savedIncidentWithPhoto("Betörési kísérlet");

        runWorker(UploadIncidentWorker.class);

        assertEquals(before, server.stored("incident").size());
        assertEquals(1, DbHelper.getIncidentDetails(app, incident).status);
    }

    @Test
    public void serverDownLeavesPatrolLogForNextRun() throws Exception {
        login("guard1", "titok123");
        DbHelper.addPatrolLogEntry(app, "patStart", "", 501, 0, 0.0, 0.0);
        server.stop();
        try {
            runWorker(UploadPatrolLogWorker.class);
        } finally {
            server.start(serverPort);
        }
        assertEquals(1, DbHelper.getPatrollogDetailsToSync(app).length);

        runWorker(UploadPatrolLogWorker.class);
        assertEquals(0, DbHelper.getPatrollogDetailsToSync(app).length);
    }

    private int savedIncidentWithPhoto(String title) throws Exception {
        int incident = DbHelper.createIncident(app, (int) (System.currentTimeMillis() / 1000), "Új incidens");
        File photo = new File(app.getFilesDir(), "incident" + incident + ".jpg");
        writeJpeg(photo);
        DbHelper.createIncidentAttachment(app, incident, "photo", photo.getAbsolutePath(), (int) (System.currentTimeMillis() / 1000));
        DbHelper.saveIncident(app, incident, title, "Raktár", "Leírás");
        return incident;
    }

    private static File file(File base, String path, int ageDays) throws Exception {
        File f = new File(base, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        f.setLastModified(System.currentTimeMillis() - ageDays * 86400000L);
        return f;
    }
}
