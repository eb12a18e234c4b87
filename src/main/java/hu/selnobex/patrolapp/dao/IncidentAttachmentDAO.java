/*
 * Mutable record that links one attachment, by type and filename, to an incident through both
 * local and vir ids.
 */
package hu.selnobex.patrolapp.dao;

public class IncidentAttachmentDAO {
    public int id = 0;
    public int vir_id = 0;
    public int incident_id = 0;
    public int incident_vir_id = 0;
    public int time = 0;
    public int status = 0;
    public int upload_attempts = 0;
    public String type = "";
    public String filename = "";
}
