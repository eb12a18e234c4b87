/*
 * Mutable record that ties one typed attachment filename to a patrollog entry through local and
 * vir ids.
 */
package hu.selnobex.patrolapp.dao;

public class PatrollogAttachmentDAO {
    public int id = 0;
    public int vir_id = 0;
    public int patrollog_id = 0;
    public int patrollog_vir_id = 0;
    public String type = "";
    public String filename = "";
}
