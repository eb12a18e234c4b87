/*
 * Robolectric tests that drive the shift-change and check-in screens by clicking their buttons,
 * answering their camera intent and writing the recording's bytes by hand, then reading back what
 * was saved for sync through DbHelper. They rely on PatrolTestBase giving each test an empty
 * database and preferences.
 */
package hu.selnobex.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import hu.selnobex.patrolapp.activities.checkInActivity;
import hu.selnobex.patrolapp.activities.shiftChangeActivity;
import hu.selnobex.patrolapp.dao.PatrollogAttachmentDAO;
import hu.selnobex.patrolapp.dao.PatrollogDetailsDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.topcop.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShiftChangeCheckInTest extends PatrolTestBase {

    @Test
    public void shiftChangeWithReportSavesEntryPhotoAndAudio() throws Exception {
        ActivityController<shiftChangeActivity> screen = launch(shiftChangeActivity.class, null);
        Activity a = screen.get();
        // The comment field is filled only after these two clicks, and assertSaved later expects
        // its text in the stored entry.
        click(a, R.id.shiftChangeExtraOrdYesBtn);
        click(a, R.id.shiftChangeTextBtn);
        ((EditText) a.findViewById(R.id.shiftChangeComment)).setText("Minden rendben");
        // The last argument is the preference key under which this screen keeps its recording
        // path; fillAndSave reads it to write the audio file.
        fillAndSave(screen, R.id.shiftChangePhotoBtn, R.id.shiftChangeAudioBtn, R.id.shiftChangeSaveBtn, "shiftChangeAudioFilePath");
        assertSaved("shiftChgWithReport", "Minden rendben");
    }

    @Test
    public void checkInWithoutReportSavesEntryPhotoAndAudio() throws Exception {
        // Unlike the shift-change test, no text is entered here, so the entry is expected with an
        // empty comment.
        ActivityController<checkInActivity> screen = launch(checkInActivity.class, null);
        click(screen.get(), R.id.checkInExtraOrdNoBtn);
        fillAndSave(screen, R.id.checkInPhotoBtn, R.id.checkInAudioBtn, R.id.checkInSaveBtn, "checkInAudioFilePath");
        assertSaved("checkIn", "");
    }

    /**
     * A photo is taken but nothing is recorded, so the save must store no entry and leave the
     * screen open.
     */
    @Test
    public void checkInSaveRefusesWithoutRecording() throws Exception {
        Activity a = open(checkInActivity.class);
        click(a, R.id.checkInExtraOrdNoBtn);
        click(a, R.id.checkInPhotoBtn);
        takePhoto(a);
        click(a, R.id.checkInSaveBtn);
        // Zero entries waiting for sync means the save stored nothing.
        assertEquals(0, DbHelper.getPatrollogDetailsToSync(app).length);
        assertTrue(!a.isFinishing());
    }

    @Test
    public void leavingWhileRecordingReleasesTheRecorder() throws Exception {
        // Both screens are checked in one test; launch registers each controller, so the base
        // class closes both afterwards.
        leaveWhileRecording(checkInActivity.class, R.id.checkInAudioBtn);
        leaveWhileRecording(shiftChangeActivity.class, R.id.shiftChangeAudioBtn);
    }

    /**
     * Records first, and a new recording is offered and dismissed twice; then takes the photo,
     * and the display turns off and on before the save.
     */
    private void fillAndSave(ActivityController<?> screen, int photoBtn, int audioBtn, int saveBtn, String audioPath) throws Exception {
        Activity a = screen.get();
        click(a, audioBtn);
        click(a, audioBtn);
        // what the recorder wrote
        Files.write(new File(sHP.getValue(audioPath)).toPath(), new byte[]{0, 0, 0, 24});
        // Each further click brings up a dialog offering a new recording, and cancelling it must
        // keep the first one, which assertSaved still expects as the only audio attachment.
        for (int i = 0; i < 2; i++) {
            click(a, audioBtn);
            ShadowDialog.getLatestDialog().cancel();
        }
        click(a, photoBtn);
        takePhoto(a);
        // Pausing and resuming stands for the display going off and on; the save afterwards shows
        // that the photo and recording survive it.
        screen.pause().resume();
        click(a, saveBtn);
        // A finishing screen means the save was accepted.
        assertTrue(a.isFinishing());
    }

    private void leaveWhileRecording(Class<? extends Activity> screenClass, int audioBtn) throws Exception {
        ActivityController<? extends Activity> screen = launch(screenClass, null);
        click(screen.get(), audioBtn);
        // finish comes before pause, so the screen is paused while finishing, as when it is left
        // rather than only hidden.
        screen.get().finish();
        screen.pause();
        // The class name as the message tells which of the two screens still holds a recorder.
        assertNull(screenClass.getSimpleName(), recorder());
    }

    /**
     * Expects the photo at index 0 and the audio at index 1, even though the recording was made
     * before the photo.
     */
    private void assertSaved(String type, String comment) {
        PatrollogDetailsDAO[] entries = DbHelper.getPatrollogDetailsToSync(app);
        assertEquals(1, entries.length);
        assertEquals(type, entries[0].type);
        assertEquals(comment, entries[0].comment);
        PatrollogAttachmentDAO[] attachments = DbHelper.getPatrollogAttachments(app, entries[0].id);
        assertEquals(2, attachments.length);
        assertEquals("image/jpg", attachments[0].type);
        // The attachment rows must point to files that exist on disk, not only carry names.
        assertTrue(new File(attachments[0].filename).isFile());
        assertEquals("audio", attachments[1].type);
        assertTrue(attachments[1].filename.endsWith(".mp4"));
        assertTrue(new File(attachments[1].filename).isFile());
    }
}
