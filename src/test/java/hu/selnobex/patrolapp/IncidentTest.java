/*
 * Drives the incident screens under Robolectric. The tests cover a new incident built from a title
 * template with attachments, video capture, the incident list with delete and open, and a reopened
 * draft that keeps its own attachments. Data is seeded with DbHelper and read back through
 * DbHelper and the preference helper sHP, whose "appstatus.incidentId" holds the id of the draft
 * the new-incident screen works on. The tests share no state of their own; each seeds what it
 * needs first.
 */
package hu.selnobex.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hu.selnobex.patrolapp.activities.incidentListActivity;
import hu.selnobex.patrolapp.activities.newIncidentActivity;
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.topcop.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IncidentTest extends PatrolTestBase {

    @Test
    public void newIncidentWithTemplateTitleAndAttachmentsIsSaved() throws Exception {
        // The template is stored before the screen opens, so the template dialog lists it as its
        // first item.
        DbHelper.configAddTemplate(app, "inc_ttl", "Tűzjelzés");
        // Extra "incidentId" 0 asks for a new draft, and the id is read from
        // "appstatus.incidentId" right after launch, so later checks look up that same draft.
        Activity incident = launch(newIncidentActivity.class, new Intent().putExtra("incidentId", 0)).get();
        int id = sHP.getIntValue("appstatus.incidentId");

        // Saving with no attachment yet must leave the screen open.
        click(incident, R.id.newIncSaveBtn);
        assertFalse("an attachment is needed", incident.isFinishing());

        click(incident, R.id.newIncTitleTplBtn);
        ListView templates = ShadowDialog.getLatestDialog().findViewById(R.id.templateList);
        // Picking position 0 selects the only stored template, which must land in the title field.
        templates.performItemClick(templates.getAdapter().getView(0, null, templates), 0, 0);
        assertEquals("Tűzjelzés", ((EditText) incident.findViewById(R.id.newIncTitleInp)).getText().toString());

        click(incident, R.id.newIncidentPhotoBtn);
        takePhoto(incident);
        // The audio button is clicked twice, and with the photo this yields the two media rows
        // checked below.
        click(incident, R.id.newIncidentAudioBtn);
        click(incident, R.id.newIncidentAudioBtn);
        TableLayout media = incident.findViewById(R.id.newIncMediaTable);
        assertEquals(2, media.getChildCount());
        // Row 0 is the photo, and tapping its media icon must show the photo playback view.
        media.getChildAt(0).findViewById(R.id.newIncidentRowMediaIcon).performClick();
        assertEquals(View.VISIBLE, incident.findViewById(R.id.photoPlayback).getVisibility());
        // Deleting row 1 removes the audio, so only the photo is left to be saved.
        media.getChildAt(1).findViewById(R.id.newIncidentRowDelIcon).performClick();
        assertEquals(1, media.getChildCount());

        // With a title and one attachment the save succeeds: the screen finishes, the incident
        // gets status 1, and only the photo remains, with its file on disk.
        click(incident, R.id.newIncSaveBtn);
        assertTrue(incident.isFinishing());
        assertEquals(1, DbHelper.getIncidentDetails(app, id).status);
        assertEquals("Tűzjelzés", DbHelper.getIncidentDetails(app, id).title);
        IncidentAttachmentDAO[] attachments = DbHelper.getIncidentAttachments(app, id);
        assertEquals("photo", attachments[0].type);
        assertTrue(new File(attachments[0].filename).isFile());
        assertEquals(1, attachments.length);
        // The draft pointer goes back to 0 after saving, so the next new incident starts fresh.
        assertEquals(0, sHP.getIntValue("appstatus.incidentId"));
    }

    @Test
    public void videoAttachmentIsListed() throws Exception {
        Activity incident = launch(newIncidentActivity.class, new Intent().putExtra("incidentId", 0)).get();
        click(incident, R.id.newIncidentVideoBtn);
        // A capture that returns RESULT_CANCELED must add no media row.
        ShadowActivity.IntentForResult cancelled = shadowOf(incident).getNextStartedActivityForResult();
        shadowOf(incident).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled capture adds nothing", 0, ((TableLayout) incident.findViewById(R.id.newIncMediaTable)).getChildCount());

        click(incident, R.id.newIncidentVideoBtn);
        ShadowActivity.IntentForResult capture = shadowOf(incident).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The size limit is 400 MiB, or 400 × 1024 × 1024 = 419,430,400 bytes.
        assertEquals(400L * 1024 * 1024, capture.intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        // The file named by EXTRA_OUTPUT gets a few bytes before RESULT_OK is sent, so it exists
        // as if the camera had recorded it.
        File video = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        shadowOf(incident).receiveResult(capture.intent, Activity.RESULT_OK, null);

        TableLayout media = incident.findViewById(R.id.newIncMediaTable);
        assertEquals(1, media.getChildCount());
        // The video is stored under the current draft id, with the same absolute path the capture
        // intent named.
        IncidentAttachmentDAO attachment = DbHelper.getIncidentAttachments(app, sHP.getIntValue("appstatus.incidentId"))[0];
        assertEquals("video", attachment.type);
        assertEquals(video.getAbsolutePath(), attachment.filename);
    }

    @Test
    public void listShowsDeletesAndOpensIncidents() throws Exception {
        // Times are in epoch seconds, the unit DbHelper takes here.
        int time = (int) (System.currentTimeMillis() / 1000);
        int saved = incident(time - 100, "Betörési kísérlet");
        // Only this incident is saved with place and description, so it opens read-only later.
        DbHelper.saveIncident(app, saved, "Betörési kísérlet", "Raktár", "Ablak betörve");
        int pending = incident(time - 50, "Vízszivárgás");
        // This incident becomes the current draft.
        sHP.setIntValue("appstatus.incidentId", pending);
        int draft = incident(time, "Tűzjelzés");
        File draftFile = new File(DbHelper.getIncidentAttachments(app, draft)[0].filename);

        Activity list = open(incidentListActivity.class);
        TableLayout table = list.findViewById(R.id.IncidentListTable);
        // Rows are newest first: time, then time − 50, then time − 100.
        assertEquals("Tűzjelzés", title(table, 0));
        assertEquals("Vízszivárgás", title(table, 1));
        assertEquals("Betörési kísérlet", title(table, 2));

        // Deleting the newest draft removes its row, its record (lookup gives id 0) and its photo
        // file.
        table.getChildAt(0).findViewById(R.id.incidentDelIcon).performClick();
        assertEquals(2, table.getChildCount());
        assertEquals(0, DbHelper.getIncidentDetails(app, draft).id);
        assertFalse(draftFile.exists());

        // After that delete, row 1 is the saved incident, and tapping it starts the details screen
        // with its id.
        table.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(saved, opened.getIntExtra("incidentId", 0));
        // A saved incident opens read-only: the title is disabled, the save button is gone, and
        // its one photo is listed.
        Activity details = launch(newIncidentActivity.class, opened).get();
        EditText title = details.findViewById(R.id.newIncTitleInp);
        assertEquals("Betörési kísérlet", title.getText().toString());
        assertFalse(title.isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.newIncSaveBtn).getVisibility());
        assertEquals(1, ((TableLayout) details.findViewById(R.id.newIncMediaTable)).getChildCount());
    }

    @Test
    public void draftOpenedFromListKeepsItsOwnAttachments() throws Exception {
        int time = (int) (System.currentTimeMillis() / 1000);
        int pending = incident(time - 50, "Vízszivárgás");
        sHP.setIntValue("appstatus.incidentId", pending);
        int other = incident(time, "Tűzjelzés");

        // The screen is opened for the older draft "other", while "appstatus.incidentId" points at
        // "pending".
        Activity incident = launch(newIncidentActivity.class, new Intent().putExtra("incidentId", other)).get();
        click(incident, R.id.newIncidentPhotoBtn);
        takePhoto(incident);

        // The new photo must go to the opened incident, giving it two attachments, while "pending"
        // keeps its single one.
        assertEquals(2, DbHelper.getIncidentAttachments(app, other).length);
        assertEquals(1, DbHelper.getIncidentAttachments(app, pending).length);
        assertEquals(2, ((TableLayout) incident.findViewById(R.id.newIncMediaTable)).getChildCount());
    }

    /** A draft incident with one photo attachment. */
    private int incident(int time, String title) throws Exception {
        int id = DbHelper.createIncident(app, time, title);
        // The file name holds the incident id, so photos of different incidents never share a
        // file.
        File photo = new File(app.getFilesDir(), "incident" + id + ".jpg");
        writeJpeg(photo);
        DbHelper.createIncidentAttachment(app, id, "photo", photo.getAbsolutePath(), time);
        return id;
    }

    private static String title(TableLayout table, int row) {
        // Reads the title text of the given list row, with rows counted from 0.
        return ((TextView) ((TableRow) table.getChildAt(row)).findViewById(R.id.IncidentListRowTitle)).getText().toString();
    }
}
