/*
 * Immutable record of an id, a name and double lat and lng, all set once by the constructor.
 */
package hu.selnobex.patrolapp.dao;

public class CPDetailsDAO {
    public final int vir_id;
    public final String name;
    public final double lat;
    public final double lng;

    public CPDetailsDAO(int vir_id, String name, double lat, double lng){
        this.vir_id = vir_id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }
}
