/*
 * Robolectric tests of the scheduling side: storing the patrol plan and awake tests from a server
 * reply, the alarms set from them, and the two alert screens those alarms open. Each test reads
 * the outcome back through DbHelper or finds the scheduled alarm by its receiver class, so the
 * checks cover both what is stored and when it will fire.
 */
package hu.selnobex.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import hu.selnobex.patrolapp.activities.AwakeTestActivity;
import hu.selnobex.patrolapp.activities.ConfigCheckActivity;
import hu.selnobex.patrolapp.activities.StartPatrolAlertActivity;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.tools.AwakeTestAlarmReceiver;
import hu.selnobex.patrolapp.tools.StartPatrolAlarmReceiver;
import hu.selnobex.patrolapp.work.PatrolPlanWorker;
import hu.topcop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends PatrolTestBase {

    @Test
    public void patrolPlanWorkerStoresPlanAndSetsAlarms() throws Exception {
        login("guard1", "titok123");
        runWorker(PatrolPlanWorker.class);

        // Patrol 501 gets three checkpoints and 503 two, out of three patrols in the plan.
        assertEquals(3, DbHelper.getPatrolPlanDetailsList(app, 501).length);
        assertEquals(11, DbHelper.getPatrolPlanDetailsList(app, 501)[0].checkPointId);
        assertEquals(2, DbHelper.getPatrolPlanDetailsList(app, 503).length);
        assertEquals(3, DbHelper.getPatrolPlanListSize(app));
        long startAlert = DbHelper.getNextPatrolAlert(app) * 1000L;
        assertEquals(DbHelper.getPatrolStart(app, 501) * 1000L, startAlert);
        // The start alarm rings 10000 ms, ten seconds, before the next patrol alert, which equals
        // the start of patrol 501.
        assertEquals(startAlert - 10000, alarm(StartPatrolAlarmReceiver.class).getTriggerAtMs());
        assertEquals(DbHelper.getNextAWT(app).time * 1000L, alarm(AwakeTestAlarmReceiver.class).getTriggerAtMs());
        assertEquals("the server's first test, no fixed one", 801, DbHelper.getNextAWT(app).vir_id);
    }

    @Test
    public void patrolPlanWithEmptyElementsKeepsTheRest() throws Exception {
        login("guard1", "titok123");
        int now = (int) (System.currentTimeMillis() / 1000);
        // Empty elements on purpose: a patrol with no ID or END, a checkpoint with no TIME and an
        // awake test with no ID, each next to a complete sibling.
        String plan = "<GETPATROLPLAN_RESPONSE><SUCCESS>true</SUCCESS><MESSAGE>OK</MESSAGE><PATROLPLAN>"
                + "<PATROL><ID></ID><START>" + (now + 60) + "</START><CHECKPOINTS></CHECKPOINTS><END></END></PATROL>"
                + "<PATROL><ID>601</ID><START>" + (now + 120) + "</START><CHECKPOINTS>"
                + "<CHECKPOINT><TIME></TIME><ID>12</ID></CHECKPOINT><CHECKPOINT><TIME>" + (now + 180) + "</TIME><ID>11</ID></CHECKPOINT>"
                + "</CHECKPOINTS><END>" + (now + 3600) + "</END></PATROL></PATROLPLAN><AWAKE_TESTS>"
                + "<AWAKE_TEST><ID></ID><TIME>" + (now + 900) + "</TIME></AWAKE_TEST>"
                + "<AWAKE_TEST><ID>71</ID><TIME>" + (now + 600) + "</TIME></AWAKE_TEST></AWAKE_TESTS></GETPATROLPLAN_RESPONSE>";
        withReply(plan, () -> runWorker(PatrolPlanWorker.class));

        // Only checkpoint 11 of patrol 601 is kept; checkpoint 12 had no time.
        assertEquals(1, DbHelper.getPatrolPlanDetailsList(app, 601).length);
        assertEquals(11, DbHelper.getPatrolPlanDetailsList(app, 601)[0].checkPointId);
        assertEquals(71, DbHelper.getNextAWT(app).vir_id);
        // The complete test due at now + 600 s sets the alarm, not the one without an ID at now +
        // 900 s.
        assertEquals((now + 600) * 1000L, alarm(AwakeTestAlarmReceiver.class).getTriggerAtMs());

        // The config check screen reads the same reply on the main thread.
        DbHelper.clearPatrolplan(app);
        // Emptying both tables first means the checks below can only pass if the screen stored the
        // reply again.
        DbHelper.clearAwakeTest(app);
        withReply(plan, () -> {
            open(ConfigCheckActivity.class);
            waitFor(() -> DbHelper.getNextAWT(app).vir_id == 71);
        });
        assertEquals(11, DbHelper.getPatrolPlanDetailsList(app, 601)[0].checkPointId);
    }

    @Test
    public void configCheckScreenStoresConfigAndPlanThenCloses() throws Exception {
        login("guard1", "titok123");
        Activity check = open(ConfigCheckActivity.class);
        // The screen closes itself once its work is done.
        waitFor(check::isFinishing);

        assertEquals("Minta Irodaház", sHP.getValue("OBJECT_DISPLAY_NAME"));
        assertEquals("+3612345678", sHP.getValue("PRIMARY_SOS_NUMBER"));
        assertEquals(3, DbHelper.getPatrolPlanListSize(app));
        assertEquals(3, DbHelper.getPatrolPlanDetailsList(app, 502).length);
        assertEquals(DbHelper.getNextPatrolAlert(app) * 1000L - 10000, alarm(StartPatrolAlarmReceiver.class).getTriggerAtMs());
        assertEquals(DbHelper.getNextAWT(app).time * 1000L, alarm(AwakeTestAlarmReceiver.class).getTriggerAtMs());
    }

    @Test
    public void configCheckScreenClosesWhenServerIsDown() throws Exception {
        login("guard1", "titok123");
        // Even with no server the screen must finish rather than stay open.
        withServerDown(() -> {
            Activity check = open(ConfigCheckActivity.class);
            waitFor(check::isFinishing);
        });
    }

    @Test
    public void startPatrolAlertShowsTimeLeftAndSnoozes() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // A patrol starting two minutes from now, with one checkpoint a minute after that.
        DbHelper.addPatrolplan(app, 601, now + 120, now + 3600, now + 120);
        DbHelper.addCheckpointToPatrolplan(app, now + 180, 601, 11);

        // onReceive is called directly with an empty intent, since the receiver reads nothing from
        // it; its startActivity call is what getNextStartedActivity records.
        new StartPatrolAlarmReceiver().onReceive(app, new Intent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StartPatrolAlertActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is launched with the keyguard locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Activity alert = launch(StartPatrolAlertActivity.class, opened).get();

        assertEquals("\nŐrjárat kezdődik", text(alert, R.id.StartPatrolAlertTitle));
        assertNotEquals("not painted late", 0xFFFF644B, ((ColorDrawable) alert.findViewById(R.id.StartPatrolAlertBG).getBackground()).getColor());
        // About 120 s remain, so the counter shows 00:02:00 or, a second or more later, 00:01:59
        // and below.
        assertTrue(text(alert, R.id.StartPatrolAlertCounter), text(alert, R.id.StartPatrolAlertCounter).matches("00:0[12]:[0-5][0-9]"));

        click(alert, R.id.StartPatrolAlertBtn);
        // Snoozing moves the next alert 300 s ahead; the 2 s and 2000 ms tolerances absorb the
        // clock ticking between click and check.
        long snoozed = (System.currentTimeMillis() / 1000) + 300;
        assertEquals(snoozed, DbHelper.getNextPatrolAlert(app), 2);
        assertEquals(snoozed * 1000, alarm(StartPatrolAlarmReceiver.class).getTriggerAtMs(), 2000);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void awakeTestStoresReactionAndSetsNextAlarm() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // Test 71 is five seconds overdue when the alarm rings; test 72 is the next one, ten
        // minutes away.
        DbHelper.addAwakeTest(app, 71, now - 5);
        DbHelper.addAwakeTest(app, 72, now + 600);

        // The alarm rings while the screen stays locked, without holding up the main thread.
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        long sent = System.currentTimeMillis();
        // sendBroadcast plus idling the main looper runs the receiver, which must come back within
        // five seconds while the keyguard is still locked.
        app.sendBroadcast(new Intent(app, AwakeTestAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("receiver returned at once", System.currentTimeMillis() - sent < 5000);
        shadowOf(keyguard).setKeyguardLocked(false);
        // The activity start is polled for after unlocking rather than checked at once.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AwakeTestActivity.class.getName(), opened.getComponent().getClassName());
        Activity test = launch(AwakeTestActivity.class, opened).get();
        click(test, R.id.AwakeTestBtn);

        // Reads the results table directly; the reaction time must be at least the five seconds
        // the test was overdue and under a minute.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("PatrolApp.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT reaction_time FROM awake_test_results WHERE vir_id = 71", null)) {
            assertTrue(c.moveToFirst());
            assertTrue("reaction " + c.getInt(0), c.getInt(0) >= 5 && c.getInt(0) < 60);
        }
        // Answering moves on to test 72 and reschedules the alarm for its time.
        assertEquals(72, DbHelper.getNextAWT(app).vir_id);
        assertEquals((now + 600) * 1000L, alarm(AwakeTestAlarmReceiver.class).getTriggerAtMs());
        assertTrue(test.isFinishing());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given receiver class.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // assertNotNull on null always fails, so reaching here fails the test with the receiver's
        // name; the return only satisfies the compiler.
        assertNotNull("no alarm for " + receiver.getSimpleName(), null);
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
