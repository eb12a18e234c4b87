package hu.selnobex.patrolapp;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShiftChangeCheckInTest extends PatrolTestBase {

    @Test
    public void shiftChangeWithReportSavesEntryPhotoAndAudio() throws Exception {
        Activity a = open(shiftChangeActivity.class);
        click(a, R.id.shiftChangeExtraOrdYesBtn);
        click(a, R.id.shiftChangeTextBtn);
        ((EditText) a.findViewById(R.id.shiftChangeComment)).setText("Minden rendben");
        fillAndSave(a, R.id.shiftChangePhotoBtn, R.id.shiftChangeAudioBtn, R.id.shiftChangeSaveBtn);
        assertSaved("shiftChgWithReport", "Minden rendben");
    }

    @Test
    public void checkInWithoutReportSavesEntryPhotoAndAudio() throws Exception {
        Activity a = open(checkInActivity.class);
        click(a, R.id.checkInExtraOrdNoBtn);
        fillAndSave(a, R.id.checkInPhotoBtn, R.id.checkInAudioBtn, R.id.checkInSaveBtn);
        assertSaved("checkIn", "");
    }

    @Test
    public void checkInSaveRefusesWithoutRecording() throws Exception {
        Activity a = open(checkInActivity.class);
        click(a, R.id.checkInExtraOrdNoBtn);
        click(a, R.id.checkInPhotoBtn);
        takePhoto(a);
        click(a, R.id.checkInSaveBtn);
        assertEquals(0, DbHelper.getPatrollogDetailsToSync(app).length);
        assertTrue(!a.isFinishing());
    }

    private void fillAndSave(Activity a, int photoBtn, int audioBtn, int saveBtn) throws Exception {
        click(a, photoBtn);
        takePhoto(a);
        click(a, audioBtn);
        click(a, audioBtn);
        click(a, saveBtn);
        assertTrue(a.isFinishing());
    }

    private void assertSaved(String type, String comment) {
        PatrollogDetailsDAO[] entries = DbHelper.getPatrollogDetailsToSync(app);
        assertEquals(1, entries.length);
        assertEquals(type, entries[0].type);
        assertEquals(comment, entries[0].comment);
        PatrollogAttachmentDAO[] attachments = DbHelper.getPatrollogAttachments(app, entries[0].id);
        assertEquals(2, attachments.length);
        assertEquals("image/jpg", attachments[0].type);
        assertTrue(new File(attachments[0].filename).isFile());
        assertEquals("audio", attachments[1].type);
        assertTrue(attachments[1].filename.endsWith(".mp4"));
    }
}
