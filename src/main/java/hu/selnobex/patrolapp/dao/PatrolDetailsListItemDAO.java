/*
 * Mutable list row holding checkpoint id and name, time and float GPS coordinates.
 */
package hu.selnobex.patrolapp.dao;

public class PatrolDetailsListItemDAO {
    public int pcId;
    public int checkPointId;
    public int time;
    public String checkPointName;
    public float gpsLat;
    public float gpsLng;
}
