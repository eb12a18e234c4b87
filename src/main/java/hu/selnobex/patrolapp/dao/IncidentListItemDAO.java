/*
 * Mutable incident list row with ids, time, status and title.
 */
package hu.selnobex.patrolapp.dao;

public class IncidentListItemDAO {
    public int id = 0;
    public int vir_id = 0;
    public int time = 0;
    public int status = 0;
    public String title = "";
}
