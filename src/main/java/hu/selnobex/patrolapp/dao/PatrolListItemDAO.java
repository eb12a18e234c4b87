/*
 * Mutable list row of patrol id, start and status, all ints.
 */
package hu.selnobex.patrolapp.dao;

public class PatrolListItemDAO {
    public int patrolId;
    public int start;
    public int status;
}
