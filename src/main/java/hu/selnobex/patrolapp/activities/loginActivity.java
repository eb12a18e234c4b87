/*
 * Handles login. onCreate opens the main screen at once if a token is stored. A click sends the
 * credentials through RequestQueue, which runs between onResume and onPause, and the answer comes
 * back in onAsyncTaskComplete. There the XML is checked; on success the login is saved to the
 * database and SharedPref before the main screen and the config check are opened.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.config.URLConfig;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.AsyncTaskCompleteListener;
import hu.selnobex.patrolapp.network.Request;
import hu.selnobex.patrolapp.network.RequestQueue;
import hu.topcop.R;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Launcher. Logs the guard in at the server and stores the login; with a stored token it opens the
 * main screen at once. Logout finishes the main screen, which returns here.
 */
public class loginActivity extends AppCompatActivity implements AsyncTaskCompleteListener {
    private SharedPref sHP;
    private EditText loginUsername;
    private EditText loginPassword;
    private Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sHP = new SharedPref(this);
        loginUsername = findViewById(R.id.loginUsername);
        loginPassword = findViewById(R.id.loginPassword);
        loginBtn = findViewById(R.id.loginBtn);
        // Any non-empty stored token counts as logged in. This screen stays below in the back
        // stack.
        if (!sHP.getValue("token").equals("")) {
            startActivity(new Intent(this, mainScreenActivity.class));
        }
    }

    public void loginClickHandler(View v) {
        // Stays disabled until an answer arrives, so only one login request is queued at a time.
        // It is re-enabled for every result.
        loginBtn.setEnabled(false);
        Request req = new Request(this, this, URLConfig.login, "login");
        req.addParam("username", loginUsername.getText().toString());
        req.addParam("p6ss", loginPassword.getText().toString());
        RequestQueue.addRequest(req);
    }

    @Override
    public void onAsyncTaskComplete(Request req, String result) {
        loginBtn.setEnabled(true);
        // Defaults make a non-XML answer fail the check below and be shown as it is.
        String success = "", msg = result, token = "";
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(result))).getDocumentElement();
            // A missing SUCCESS or MESSAGE element throws and is caught, so msg keeps the raw
            // result or whatever was read before the failure.
            success = root.getElementsByTagName("SUCCESS").item(0).getTextContent();
            msg = root.getElementsByTagName("MESSAGE").item(0).getTextContent();
            // TOKEN is optional in the answer; without it token stays empty and the login fails.
            if (root.getElementsByTagName("TOKEN").item(0) != null) {
                token = root.getElementsByTagName("TOKEN").item(0).getTextContent();
            }
        } catch (Exception e) {
            // Not a LOGIN_RESPONSE: the text itself is shown, e.g. "Unable to retrieve web page."
        }
        // All three must hold, and the token must be exactly 32 characters long.
        if (success.equals("true") && msg.equals("OK") && token.length() == 32) {
            // The username is taken from the sent request, not the field, so it matches what the
            // server accepted.
            String username = req.getParam("username");
            DbHelper.storeLoginResult(this, success, msg, username, token);
            sHP.setValue("username", username);
            sHP.setValue("token", token);
            sHP.setValue("installationId", DbHelper.getInstallationId(this));
            loginPassword.setText("");
            startActivity(new Intent(this, mainScreenActivity.class));
            // Started second so the config check lies on top; going back from it lands on the main
            // screen.
            startActivity(new Intent(this, ConfigCheckActivity.class));
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RequestQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        RequestQueue.start();
    }
}
