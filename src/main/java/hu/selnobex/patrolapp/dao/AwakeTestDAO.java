/*
 * Mutable holder of id, status and long time, all starting at zero.
 */
package hu.selnobex.patrolapp.dao;

public class AwakeTestDAO {
    public int     vir_id    = 0;
    public int     status    = 0;
    public long    time      = 0;
}
