/*
 * Tests a running patrol. The screens cover the next checkpoint and GPS distance, visit, skip,
 * break, finishing the last checkpoint, and a visit during a custom patrol. Each test starts from
 * the patrol that startPatrol leaves current. Results are checked in the patrol log entries
 * waiting to sync, in their attachments, in the current patrol id in DbHelper and in
 * "appstatus.currentPatrolId" in sHP. Several tests pause and resume a screen before saving, to
 * check that captured media survive it.
 */
package hu.selnobex.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hu.selnobex.patrolapp.activities.breakPatrolActivity;
import hu.selnobex.patrolapp.activities.customPatrolActivity;
import hu.selnobex.patrolapp.activities.patrolActivity;
import hu.selnobex.patrolapp.activities.patrolVisitActivity;
import hu.selnobex.patrolapp.activities.skipCheckpointActivity;
import hu.selnobex.patrolapp.dao.PatrollogAttachmentDAO;
import hu.selnobex.patrolapp.dao.PatrollogDetailsDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.topcop.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PatrolTest extends PatrolTestBase {
    /**
     * Epoch seconds at setup, used to build times and expected values.
     */
    private int now;

    /** A due patrol with two checkpoints, started the way the main screen starts it. */
    @Before
    public void startPatrol() {
        now = (int) (System.currentTimeMillis() / 1000);
        DbHelper.addCheckPoint(app, 11, "Főbejárat", 47.4979f, 19.0402f);
        DbHelper.addCheckPoint(app, 12, "Raktár", 47.4985f, 19.0410f);
        // Plan 601 started a minute ago; its checkpoints are due in 60 and 600 seconds.
        DbHelper.addPatrolplan(app, 601, now - 60, now + 3600, now - 60);
        DbHelper.addCheckpointToPatrolplan(app, now + 60, 601, 11);
        DbHelper.addCheckpointToPatrolplan(app, now + 600, 601, 12);
        DbHelper.startNextPatrol(app);
        // The preference is set to the id DbHelper made current, so both sources agree.
        sHP.setIntValue("appstatus.currentPatrolId", DbHelper.getCurrPatrolId(app));
    }

    @Test
    public void patrolScreenShowsNextCheckpointAndGpsDistance() {
        Activity patrol = open(patrolActivity.class);
        assertEquals("Főbejárat", text(patrol, R.id.patrolCPName));
        // The checkpoint time is stored in seconds and shown through the formatter in
        // milliseconds.
        assertEquals(CustomFormatter.millisToTimeNoSec((now + 60) * 1000L), text(patrol, R.id.patrolCPTime));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix lies 0.0001° of latitude north of checkpoint 11. At about 111 km per degree that
        // is about 11.1 m, shown as "11 m".
        fix.setLatitude(47.4980);
        fix.setLongitude(19.0402);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Distance updates come in asynchronously, so the test waits until the header shows
        // metres.
        waitFor(() -> text(patrol, R.id.gpsDistHeader).endsWith(" m"));
        assertEquals("11 m", text(patrol, R.id.gpsDistHeader));
    }

    @Test
    public void visitWithPhotoMarksCheckpointAndShowsNextOne() throws Exception {
        ActivityController<patrolActivity> patrol = launch(patrolActivity.class, null);
        click(patrol.get(), R.id.patrolVisitBtn);
        // The patrol screen is paused while the visit screen is in front, and resumed at the end
        // to check that it moved on.
        patrol.pause();
        ActivityController<patrolVisitActivity> visitScreen = launch(patrolVisitActivity.class, null);
        Activity visit = visitScreen.get();
        // The text button comes before the comment is typed into the comment field.
        click(visit, R.id.patrolVisitTxtBtn);
        ((EditText) visit.findViewById(R.id.patrolVisitComment)).setText("Ajtó zárva");
        click(visit, R.id.patrolVisitPhotoBtnCnt);
        takePhoto(visit);
        visitScreen.pause().resume(); // the display turns off and on
        click(visit, R.id.patrolVisitSaveBtn);
        assertTrue(visit.isFinishing());

        // The visit is logged as "chkVisit" for checkpoint 11 with the comment, and a JPEG
        // attachment whose file exists.
        PatrollogDetailsDAO entry = lastEntry();
        assertEquals("chkVisit", entry.type);
        assertEquals("Ajtó zárva", entry.comment);
        assertEquals(11, entry.checkpoint_vir_id);
        PatrollogAttachmentDAO[] attachments = DbHelper.getPatrollogAttachments(app, entry.id);
        assertEquals("image/jpg", attachments[0].type);
        assertTrue(new File(attachments[0].filename).isFile());

        patrol.resume();
        // After the visit, the next checkpoint is 12.
        assertEquals("Raktár", text(patrol.get(), R.id.patrolCPName));
    }

    @Test
    public void skipNeedsRecordedReasonThenMarksCheckpointSkipped() {
        Activity skip = open(skipCheckpointActivity.class);
        assertEquals("Főbejárat", text(skip, R.id.skipCheckpointCPName));
        // Saving a skip with no recorded reason keeps the screen open and logs nothing.
        click(skip, R.id.skipCheckpointSaveBtn);
        assertFalse(skip.isFinishing());
        assertEquals(0, DbHelper.getPatrollogDetailsToSync(app).length);

        // Two clicks on the audio button give the recorded reason the save needs.
        click(skip, R.id.skipCheckpointAudioBtn);
        click(skip, R.id.skipCheckpointAudioBtn);
        click(skip, R.id.skipCheckpointSaveBtn);
        assertTrue(skip.isFinishing());

        PatrollogDetailsDAO entry = lastEntry();
        assertEquals("chkSkip", entry.type);
        assertEquals(11, entry.checkpoint_vir_id);
        assertEquals(601, entry.patrol_vir_id);
        PatrollogAttachmentDAO attachment = DbHelper.getPatrollogAttachments(app, entry.id)[0];
        assertEquals("audio", attachment.type);
        // Skip recordings are stored under a patrol/skipCheckpoint/audios path.
        assertTrue(attachment.filename.contains("/patrol/skipCheckpoint/audios/"));
        // After the skip, checkpoint 12 is next for plan 601.
        assertEquals(12, DbHelper.getPatrolNextCPDetails(app, 601).checkPointId);
    }

    @Test
    public void breakWithRecordedReasonEndsPatrol() throws Exception {
        ActivityController<breakPatrolActivity> screen = launch(breakPatrolActivity.class, null);
        Activity brk = screen.get();
        click(brk, R.id.breakPatrolAudioBtn);
        click(brk, R.id.breakPatrolAudioBtn);
        File audio = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "patrol/breakpatrol/audios/breakPatrol.mp4");
        Files.write(audio.toPath(), new byte[]{0, 0, 0, 24}); // what the recorder wrote
        screen.pause().resume(); // the display turns off and on
        click(brk, R.id.breakPatrolSaveBtn);
        assertTrue(brk.isFinishing());

        // The break logs "patBrk" with its audio, then "patEnd". The current patrol becomes 0 in
        // the database and −1 in the preference.
        PatrollogDetailsDAO[] entries = DbHelper.getPatrollogDetailsToSync(app);
        assertEquals("patBrk", entries[0].type);
        assertEquals("audio", DbHelper.getPatrollogAttachments(app, entries[0].id)[0].type);
        assertTrue(new File(DbHelper.getPatrollogAttachments(app, entries[0].id)[0].filename).isFile());
        assertEquals("patEnd", entries[1].type);
        assertEquals(0, DbHelper.getCurrPatrolId(app));
        assertEquals(-1, sHP.getIntValue("appstatus.currentPatrolId"));
    }

    @Test
    public void leavingBreakWhileRecordingReleasesTheRecorder() throws Exception {
        ActivityController<breakPatrolActivity> screen = launch(breakPatrolActivity.class, null);
        click(screen.get(), R.id.breakPatrolAudioBtn);
        // Leaving with the back handler while the recorder runs, then pausing, must leave no
        // recorder behind.
        screen.get().BackClickHandler(null);
        screen.pause();
        assertNull(recorder());
    }

    @Test
    public void lastCheckpointDoneEndsPatrolAndClosesScreen() {
        // Visiting the first checkpoint and skipping the second leaves no checkpoint to do.
        DbHelper.setCheckPointVisited(app, 601, DbHelper.getPatrolNextCPDetails(app, 601));
        DbHelper.setCheckPointSkipped(app, 601, DbHelper.getPatrolNextCPDetails(app, 601));
        // Finishing in onCreate, the screen gets no further lifecycle calls.
        Activity patrol = Robolectric.buildActivity(patrolActivity.class).create().get();
        assertTrue(patrol.isFinishing());
        // With nothing left, creating the patrol screen logs "patEnd" and clears the current
        // patrol in both places.
        assertEquals("patEnd", lastEntry().type);
        assertEquals(0, DbHelper.getCurrPatrolId(app));
        assertEquals(-1, sHP.getIntValue("appstatus.currentPatrolId"));
    }

    @Test
    public void customPatrolVisitWithChosenCheckpointAndPhoto() throws Exception {
        ActivityController<customPatrolActivity> screen = launch(customPatrolActivity.class, null);
        Activity custom = screen.get();
        Spinner checkpoints = custom.findViewById(R.id.customPatrolCP);
        // Spinner position 2 must map to checkpoint 12, as the saved entry shows.
        checkpoints.setSelection(2);
        // The selection is awaited before the photo is taken, so the save uses it.
        waitFor(() -> checkpoints.getSelectedItemPosition() == 2);
        click(custom, R.id.customPatrolPhotoBtn);
        takePhoto(custom);
        screen.pause().resume(); // the display turns off and on
        click(custom, R.id.customPatrolSaveBtn);
        assertTrue(custom.isFinishing());

        PatrollogDetailsDAO entry = lastEntry();
        // A custom patrol visit is logged as "cusPatChkVisit", not "chkVisit".
        assertEquals("cusPatChkVisit", entry.type);
        assertEquals(12, entry.checkpoint_vir_id);
        PatrollogAttachmentDAO attachment = DbHelper.getPatrollogAttachments(app, entry.id)[0];
        assertEquals("image/jpg", attachment.type);
        assertTrue(new File(attachment.filename).isFile());
    }

    private PatrollogDetailsDAO lastEntry() {
        // Entries to sync come oldest first, as the break test's "patBrk" then "patEnd" shows, so
        // the last index is the newest. An empty array makes this throw.
        PatrollogDetailsDAO[] entries = DbHelper.getPatrollogDetailsToSync(app);
        return entries[entries.length - 1];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
