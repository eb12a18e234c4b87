package hu.selnobex.patrolapp.work;

import android.content.Context;
import android.util.Log;

import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.dao.PatrollogAttachmentDAO;
import hu.selnobex.patrolapp.dao.PatrollogDetailsDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.NetworkTask;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.tools.LogToFile;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Uploads the unsynced patrol log entries, then the attachments of entries the server already
 * holds, and removes synced entries with no attachment left. Whatever the server refuses or
 * cannot take stays for the next run.
 */
public class UploadPatrolLogRequest {

    private static final String TAG = "UploadPatrolLogRequest";
    private final Context context;

    public UploadPatrolLogRequest(Context c) {
        context = c;
    }

    public void sendRequest() {
        for (PatrollogDetailsDAO entry : DbHelper.getPatrollogDetailsToSync(context)) {
            Request req = new Request(context, null, URLConfig.createPatrollogEntry, "create_patrollog_entry");
            req.addParam("id", entry.id + "");
            req.addParam("vir_id", entry.vir_id + "");
            req.addParam("patrol_vir_id", entry.patrol_vir_id + "");
            req.addParam("checkpoint_vir_id", entry.checkpoint_vir_id + "");
            req.addParam("time", entry.time + "");
            req.addParam("type", entry.type);
            req.addParam("comment", entry.comment);
            req.addParam("gps_lat", entry.lat + "");
            req.addParam("gps_lng", entry.lng + "");
            req.addParam("status", entry.status + "");
            int[] ids = upload(req, "PATROLLOG_ID");
            if (ids != null) {
                DbHelper.setPatrollogSynchronized(context, ids[1], ids[0]);
            }
        }

        for (PatrollogAttachmentDAO attachment : DbHelper.getPatrollogUSAttachments(context)) {
            Request req = new Request(context, null, URLConfig.uploadPatrollogAttachment, "upload_patrollog_attachment");
            req.addParam("id", attachment.id + "");
            req.addParam("patrollog_id", attachment.patrollog_id + "");
            req.addParam("patrollog_vir_id", attachment.patrollog_vir_id + "");
            req.addParam("type", attachment.type);
            req.addParam("filename", attachment.filename);
            int[] ids = upload(req, "PATROLLOG_ATTACHMENT_ID");
            if (ids != null) {
                DbHelper.setPatrollogAttachmentSynchronized(context, ids[1], ids[0]);
            }
        }

        DbHelper.clearPatrollog(context, true);
    }

    /**
     * Posts the request. A reply with SUCCESS "true", MESSAGE "OK", a server id under idTag and
     * the phone's id under idTag_PHONE gives {server id, phone id}; anything else is logged and
     * gives null.
     */
    static int[] upload(Request req, String idTag) {
        String reply = NetworkTask.post(req);
        Document dom = parse(reply);
        int virId = xmlInt(dom, idTag);
        int phoneId = xmlInt(dom, idTag + "_PHONE");
        if (xmlValue(dom, "SUCCESS").equals("true") && xmlValue(dom, "MESSAGE").equals("OK") && virId > 0 && phoneId > 0) {
            return new int[]{virId, phoneId};
        }
        Log.e(TAG, req.reqType + " #" + req.getParam("id") + " failed: " + reply);
        LogToFile.write(TAG + " - " + req.reqType + " #" + req.getParam("id") + " failed s:" + xmlValue(dom, "SUCCESS") + " m:" + xmlValue(dom, "MESSAGE"), "error");
        return null;
    }

    /**
     * 0 when the element is missing or not a number.
     */
    private static int xmlInt(Document dom, String tag) {
        try {
            return Integer.parseInt(xmlValue(dom, tag));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The reply as XML, or null when it is not XML.
     */
    private static Document parse(String reply) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(reply)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text of the first element with this name, or "" when it is missing or the reply is not XML.
     */
    private static String xmlValue(Document dom, String tag) {
        Node node = dom == null ? null : dom.getElementsByTagName(tag).item(0);
        return node == null ? "" : node.getTextContent();
    }
}
