/*
 * Tests the patrol plan list with its ten-per-page paging, and the details screen that opens from
 * it. Thirteen plans are seeded, and the page label takes the form "offset/listed (total)". The
 * checkpoints of plan 101 are added out of time order to check that the details screen sorts them.
 */
package hu.selnobex.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hu.selnobex.patrolapp.activities.patrolPlanActivity;
import hu.selnobex.patrolapp.activities.patrolPlanDetailsActivity;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.topcop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatrolPlanListTest extends PatrolTestBase {

    @Test
    public void planListPagesByTenAndOpensPatrolDetails() {
        int now = (int) (System.currentTimeMillis() / 1000);
        DbHelper.addCheckPoint(app, 7, "Főkapu", 47.5f, 19.04f);
        DbHelper.addCheckPoint(app, 8, "Raktár", 47.6f, 19.05f);
        for (int i = 1; i <= 12; i++) {
            // Plans 101 to 112 start 1 to 12 hours from now and last half an hour each.
            DbHelper.addPatrolplan(app, 100 + i, now + i * 3600, now + i * 3600 + 1800, now + i * 3600);
        }
        // This plan is 40 days away, so it counts in the total of 13 but is not among the 12
        // listed.
        DbHelper.addPatrolplan(app, 999, now + 40 * 86400, now + 40 * 86400 + 1800, now + 40 * 86400);
        // Checkpoint 8 is added first but is due later, so the details must still show checkpoint
        // 7 first.
        DbHelper.addCheckpointToPatrolplan(app, now + 3600 + 600, 101, 8);
        DbHelper.addCheckpointToPatrolplan(app, now + 3600 + 60, 101, 7);

        Activity list = open(patrolPlanActivity.class);
        TableLayout table = list.findViewById(R.id.patrolTable);
        // 11 rows are the first page of 10 plans plus one more row, with offset 0 in the label.
        assertEquals(11, table.getChildCount());
        assertEquals("0/12 (13)", ((TextView) list.findViewById(R.id.patrolPlanPages)).getText().toString());
        assertFalse(list.findViewById(R.id.patrolPlanPrev).isEnabled());

        click(list, R.id.patrolPlanNext);
        // The second page starts at offset 10 and shows the last 2 plans plus the extra row, and
        // Next is disabled.
        assertEquals(3, table.getChildCount());
        assertEquals("10/12 (13)", ((TextView) list.findViewById(R.id.patrolPlanPages)).getText().toString());
        assertFalse(list.findViewById(R.id.patrolPlanNext).isEnabled());

        click(list, R.id.patrolPlanPrev);
        // Row 1 on the first page is the earliest plan, 101.
        table.getChildAt(1).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(101, details.getIntExtra("patrolId", 0));

        Activity detailsScreen = launch(patrolPlanDetailsActivity.class, details).get();
        TableLayout cps = detailsScreen.findViewById(R.id.patrolPlanDetailsTable);
        assertEquals(2, cps.getChildCount());
        assertEquals("Főkapu", ((TextView) ((TableRow) cps.getChildAt(0)).findViewById(R.id.patrolPlanDetailsRowCPName)).getText().toString());
        assertEquals("Raktár", ((TextView) ((TableRow) cps.getChildAt(1)).findViewById(R.id.patrolPlanDetailsRowCPName)).getText().toString());
    }
}
