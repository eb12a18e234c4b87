/*
 * Mutable patrollog entry with its ids, linked checkpoint and patrol vir ids, time, type, comment,
 * double coordinates and status, all starting at zero or empty.
 */
package hu.selnobex.patrolapp.dao;

public class PatrollogDetailsDAO {
    public int id = 0;
    public int vir_id = 0;
    public int checkpoint_vir_id = 0;
    public int patrol_vir_id = 0;
    public int time = 0;
    public String type = "";
    public String comment = "";
    public double lat = 0.0;
    public double lng = 0.0;
    public int status = 0;
}
