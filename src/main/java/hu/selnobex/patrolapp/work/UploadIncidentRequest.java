/*
 * Pushes incidents and then their attachments to the server, waiting for each reply on the
 * caller's thread, through the upload helper shared with the patrol log. Each accepted post yields
 * {server id, phone id}, which DbHelper records. The attachment list is read only after the
 * incident pass, so attachments of an incident accepted in this run can go out in the same run.
 */
package hu.selnobex.patrolapp.work;

import static hu.selnobex.patrolapp.work.UploadPatrolLogRequest.upload;

import android.content.Context;

import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.dao.incidentDetailsDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.Request;

/**
 * Uploads saved incidents, then the attachments of incidents the server already holds. A refused
 * attachment counts an upload attempt; DbHelper drops it after too many.
 */
public class UploadIncidentRequest {

    private final Context context;

    public UploadIncidentRequest(Context c) {
        context = c;
    }

    public void sendRequest() {
        for (incidentDetailsDAO incident : DbHelper.getUnSynchronizedIncidents(context)) {
            // No listener: the reply is read right here by upload.
            Request req = new Request(context, null, URLConfig.creatIncident, "create_incident");
            req.addParam("id", incident.id + "");
            req.addParam("vir_id", incident.vir_id + "");
            req.addParam("time", incident.time + "");
            req.addParam("title", incident.title);
            req.addParam("place_name", incident.place);
            req.addParam("description", incident.description);
            req.addParam("status", incident.status + "");
            int[] ids = upload(req, "INCIDENT_ID");
            if (ids != null) {
                // Phone id first, then server id, the reverse of the order upload returns them.
                DbHelper.setIncidentSynchronized(context, ids[1], ids[0]);
            }
        }

        for (IncidentAttachmentDAO attachment : DbHelper.getSyncedIncidentUnSyncedAttachments(context)) {
            Request req = new Request(context, null, URLConfig.uploadIncidentAttachment, "upload_incident_attachment");
            req.addParam("id", attachment.id + "");
            req.addParam("incident_vir_id", attachment.incident_vir_id + "");
            req.addParam("incident_id", attachment.incident_id + "");
            req.addParam("type", attachment.type);
            req.addParam("filename", attachment.filename);
            int[] ids = upload(req, "INCIDENT_ATTACHMENT_ID");
            if (ids != null) {
                DbHelper.setIncidentAttachmentSynchronized(context, ids[1], ids[0]);
            } else {
                // A refused incident is left as it was, while a refused attachment is reported so
                // its attempt counter grows.
                DbHelper.setIncidentAttachmentSyncFailed(context, attachment.id);
            }
        }
    }
}
