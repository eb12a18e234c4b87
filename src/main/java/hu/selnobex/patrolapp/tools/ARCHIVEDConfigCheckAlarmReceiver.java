/*
 * Declares an empty class, with no fields or methods.
 */
package hu.selnobex.patrolapp.tools;

public class ARCHIVEDConfigCheckAlarmReceiver {
}
