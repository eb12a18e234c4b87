package hu.selnobex.patrolapp.work;

import static hu.selnobex.patrolapp.work.UploadPatrolLogRequest.accepted;
import static hu.selnobex.patrolapp.work.UploadPatrolLogRequest.xmlInt;
import static hu.selnobex.patrolapp.work.UploadPatrolLogRequest.xmlValue;

import android.content.Context;
import android.util.Log;

import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.dao.incidentDetailsDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.NetworkTask;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.tools.LogToFile;

/**
 * Uploads saved incidents, then the attachments of incidents the server already holds. A refused
 * attachment counts an upload attempt; DbHelper drops it after too many.
 */
public class UploadIncidentRequest {

    private final String TAG = "UploadIncidentRequest";
    private final Context context;

    public UploadIncidentRequest(Context c) {
        context = c;
    }

    public void sendRequest() {
        for (incidentDetailsDAO incident : DbHelper.getUnSynchronizedIncidents(context)) {
            Request req = new Request(context, null, URLConfig.creatIncident, "create_incident");
            req.addParam("id", incident.id + "");
            req.addParam("vir_id", incident.vir_id + "");
            req.addParam("time", incident.time + "");
            req.addParam("title", incident.title);
            req.addParam("place_name", incident.place);
            req.addParam("description", incident.description);
            req.addParam("status", incident.status + "");
            String reply = NetworkTask.post(req);
            int virId = xmlInt(reply, "INCIDENT_ID");
            int phoneId = xmlInt(reply, "INCIDENT_ID_PHONE");
            if (accepted(reply) && virId > 0 && phoneId > 0) {
                DbHelper.setIncidentSynchronized(context, phoneId, virId);
            } else {
                logRefusal("incident #" + incident.id, reply);
            }
        }

        for (IncidentAttachmentDAO attachment : DbHelper.getSyncedIncidentUnSyncedAttachments(context)) {
            Request req = new Request(context, null, URLConfig.uploadIncidentAttachment, "upload_incident_attachment");
            req.addParam("id", attachment.id + "");
            req.addParam("incident_vir_id", attachment.incident_vir_id + "");
            req.addParam("incident_id", attachment.incident_id + "");
            req.addParam("type", attachment.type);
            req.addParam("filename", attachment.filename);
            String reply = NetworkTask.post(req);
            int virId = xmlInt(reply, "INCIDENT_ATTACHMENT_ID");
            int phoneId = xmlInt(reply, "INCIDENT_ATTACHMENT_ID_PHONE");
            if (accepted(reply) && virId > 0 && phoneId > 0) {
                DbHelper.setIncidentAttachmentSynchronized(context, phoneId, virId);
            } else {
                logRefusal("attachment #" + attachment.id, reply);
                DbHelper.setIncidentAttachmentSyncFailed(context, attachment.id);
            }
        }
    }

    private void logRefusal(String what, String reply) {
        Log.e(TAG, "Upload failed, " + what + ": " + reply);
        LogToFile.write(TAG + " - Upload failed, " + what + " s:" + xmlValue(reply, "SUCCESS") + " m:" + xmlValue(reply, "MESSAGE"), "error");
    }
}
