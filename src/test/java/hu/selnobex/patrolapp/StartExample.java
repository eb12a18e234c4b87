/*
 * Walks the app from login through the config check to the main screen. Robolectric does not open
 * the next screen by itself, so each intent the previous screen started is read from its shadow
 * and launched in a new controller. waitFor drives the main looper until each network-dependent
 * step shows on screen, and a screenshot is taken at each stage.
 */
package hu.selnobex.patrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import hu.selnobex.patrolapp.activities.ConfigCheckActivity;
import hu.selnobex.patrolapp.activities.loginActivity;
import hu.selnobex.patrolapp.activities.mainScreenActivity;
import hu.topcop.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host: the stand-in server runs in-process, the launcher
 * logs in with a user of its data, and each screen shown is written to target/screens as PNG.
 * Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends PatrolTestBase {

    @Test
    public void start() throws Exception {
        // Default configuration, unlike initWorkManager in the base class, whose executor runs
        // nothing, so enqueued work really runs here.
        WorkManager.initialize(app, new Configuration.Builder().build());

        ActivityController<loginActivity> login = launch(loginActivity.class, null);
        ((EditText) login.get().findViewById(R.id.loginUsername)).setText("guard1");
        ((EditText) login.get().findViewById(R.id.loginPassword)).setText("titok123");
        screenshot(login.get(), "1-login");
        login.get().findViewById(R.id.loginBtn).performClick();
        // The login reply comes back asynchronously, so the looper is run until the login screen
        // has started something.
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        // The first started intent is taken as the config check and the second as the main screen.
        Intent configCheck = shadowOf(login.get()).getNextStartedActivity();
        Intent mainScreen = shadowOf(login.get()).getNextStartedActivity();
        // The login screen is paused as it would be when the next screen comes forward; the base
        // class destroys it after the test.
        login.pause();

        ActivityController<ConfigCheckActivity> check = launch(ConfigCheckActivity.class, configCheck);
        screenshot(check.get(), "2-config-check");
        // The config check closes itself when done; waitFor fails the test if that takes more than
        // 15 s.
        waitFor(check.get()::isFinishing);
        check.pause();

        Activity main = launch(mainScreenActivity.class, mainScreen).get();
        // The screenshot waits for the start-patrol button so that it shows the loaded main
        // screen.
        waitFor(() -> main.findViewById(R.id.startPatrol).getVisibility() == View.VISIBLE);
        screenshot(main, "3-main-screen");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs the native graphics mode set on the class to draw real pixels; createBitmap
        // rejects a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + file.getAbsolutePath());
    }
}
