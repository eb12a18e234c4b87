/*
 * Tests login, the main screen and logout against a server that the tests can make unreachable or
 * make reply with a fixed error. Network work runs in the background, so each step waits with
 * waitFor until its visible result appears, and then checks the token DbHelper stores and the
 * username and token sHP stores. A good login leads through the config check to the main screen,
 * and a wrong password stays on the login screen. Opening the main screen must schedule its
 * background workers and start a due patrol. A logout must clear the token and must leave
 * everything as it was when it fails.
 */
package hu.selnobex.patrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import hu.selnobex.patrolapp.activities.ConfigCheckActivity;
import hu.selnobex.patrolapp.activities.loginActivity;
import hu.selnobex.patrolapp.activities.mainScreenActivity;
import hu.selnobex.patrolapp.activities.patrolActivity;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.NetworkTask;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.topcop.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginMainScreenTest extends PatrolTestBase {

    /**
     * WorkManager has to be initialised for tests before any screen enqueues work.
     */
    @Before
    public void host() {
        initWorkManager();
    }

    @Test
    public void rightPasswordOpensMainScreenWithObjectAndNextPatrol() {
        ActivityController<loginActivity> login = launch(loginActivity.class, null);
        logIn(login.get(), "guard1", "titok123");
        // A good login starts two screens: the config check first, then the main screen. Both are
        // taken in that order.
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        Intent check = shadowOf(login.get()).getNextStartedActivity();
        Intent main = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(mainScreenActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(ConfigCheckActivity.class.getName(), check.getComponent().getClassName());
        // A stored token has 32 characters.
        assertEquals(32, DbHelper.getToken(app).length());
        assertEquals("guard1", sHP.getValue("username"));
        // The login screen is paused before the next screen is launched, as a real screen change
        // would do.
        login.pause();

        ActivityController<ConfigCheckActivity> configCheck = launch(ConfigCheckActivity.class, check);
        // The config check finishes by itself once its work is done.
        waitFor(configCheck.get()::isFinishing);
        configCheck.pause();
        Activity mainScreen = launch(mainScreenActivity.class, main).get();
        waitFor(() -> mainScreen.findViewById(R.id.startPatrolTime).getVisibility() == View.VISIBLE);
        assertEquals("Minta Irodaház", text(mainScreen, R.id.header_object_display_name));
        // Patrol 501's start is read from the database in seconds and turned into milliseconds, so
        // the expected text goes through the same formatter as the screen.
        assertEquals(CustomFormatter.millisToTimeNoSec(DbHelper.getPatrolStart(app, 501) * 1000L), text(mainScreen, R.id.startPatrolTime));
    }

    @Test
    public void wrongPasswordStaysWithServerMessage() {
        Activity login = open(loginActivity.class);
        logIn(login, "guard1", "rossz");
        // A rejected login shows the server's message as a toast, starts no screen and stores an
        // empty token.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Hibás felhasználónév vagy jelszó!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", DbHelper.getToken(app));
    }

    @Test
    public void mainScreenSchedulesWorkersAndStartsDuePatrol() throws Exception {
        login("guard1", "titok123");
        int now = (int) (System.currentTimeMillis() / 1000);
        DbHelper.addCheckPoint(app, 11, "Főbejárat", 47.4979f, 19.0402f);
        // Plan 701 began a minute ago and ends in an hour, so it is due when the main screen
        // opens.
        DbHelper.addPatrolplan(app, 701, now - 60, now + 3600, now - 60);
        DbHelper.addCheckpointToPatrolplan(app, now + 60, 701, 11);

        Activity mainScreen = open(mainScreenActivity.class);
        // Each unique work name must have at least one entry that is not finished, meaning it is
        // enqueued or running.
        for (String work : new String[]{"config_heck", "file_cleaner", "patrol_plan", "upload_patrol_log", "upload_incident", "renew_token"}) {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get();
            assertTrue(work, infos.stream().anyMatch(info -> !info.getState().isFinished()));
        }

        waitFor(() -> mainScreen.findViewById(R.id.startPatrol).getVisibility() == View.VISIBLE);
        click(mainScreen, R.id.startPatrol);
        // Starting the patrol makes 701 current and logs "patStart" as the first entry to sync.
        assertEquals(701, DbHelper.getCurrPatrolId(app));
        assertEquals("patStart", DbHelper.getPatrollogDetailsToSync(app)[0].type);
        Intent started;
        // Other screens may start first, so started intents are drained until the patrol screen.
        // If none comes, the null intent ends the test with an error.
        do {
            started = shadowOf(mainScreen).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(patrolActivity.class.getName()));
    }

    @Test
    public void logoutWithPasswordReturnsToLoginScreen() {
        String token = login("guard1", "titok123");
        // With a stored login, the login screen goes straight on to the main screen, which is the
        // first intent it starts.
        ActivityController<loginActivity> login = launch(loginActivity.class, null);
        Intent main = shadowOf(login.get()).getNextStartedActivity();
        login.pause();
        Activity mainScreen = launch(mainScreenActivity.class, main).get();

        logOut(mainScreen);
        waitFor(mainScreen::isFinishing);

        // Logout finishes the main screen but keeps the login screen open.
        assertFalse(login.get().isFinishing());
        assertEquals("", DbHelper.getToken(app));
        assertEquals("", sHP.getValue("token"));
        // The old token is sent to getConf, and the server must reject it with SUCCESS false.
        Request stillValid = new Request(app, null, URLConfig.getConf, "getConf");
        stillValid.addParam("token", token);
        assertTrue(NetworkTask.post(stillValid).contains("<SUCCESS>false</SUCCESS>"));
    }

    @Test
    public void failedLogoutKeepsLoginAndCanBeRetried() throws Exception {
        login("guard1", "titok123");
        Activity mainScreen = open(mainScreenActivity.class);
        // Each failed logout must enable the logout button again, which is how the wait knows the
        // attempt is over.
        Action failedLogout = () -> {
            logOut(mainScreen);
            waitFor(() -> mainScreen.findViewById(R.id.logoutBtn).isEnabled());
        };
        // The logout fails once with no server and once with a plain error reply. Afterwards the
        // main screen, the token and the username must be unchanged.
        withServerDown(failedLogout);
        withReply("Service Unavailable", failedLogout);
        assertFalse(mainScreen.isFinishing());
        assertEquals(32, DbHelper.getToken(app).length());
        assertEquals("guard1", sHP.getValue("username"));
    }

    private static void logOut(Activity mainScreen) {
        click(mainScreen, R.id.logoutBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.logoutDialogUpa)).setText("titok123");
        dialog.findViewById(R.id.logoutDialoglogoutBtn).performClick();
        // The logout button is disabled as soon as the request is sent, until it gets an answer.
        assertFalse(mainScreen.findViewById(R.id.logoutBtn).isEnabled());
    }

    private static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.loginUsername)).setText(user);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        click(login, R.id.loginBtn);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
