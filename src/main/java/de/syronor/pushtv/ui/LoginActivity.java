/*
 * Collects an email and password, checks their format, saves them in the preferences and starts a
 * background login task, cancelling it if it still runs after a delay. BaseActivity calls validate
 * and doOk; failures from starting the task or from the timeout go through onOkFailed.
 */
package de.syronor.pushtv.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import de.syronor.pushtv.R;

import pushover.PushoverLoginTask;
import pushover.PushoverRegister;

public class LoginActivity extends BaseActivity {

    private EditText emailInput, passwordInput;
    private TextView infoText;

    @Override
    public boolean doOk() {
        // The credentials are saved before the task starts, and the task gets only this activity
        // and a PushoverRegister built from it.
        if (super.doOk()) {
            progressDialog.setMessage(getString(R.string.login_running));
            progressDialog.show();

            String email = emailInput.getText().toString();
            String password = passwordInput.getText().toString();
            prefs.writeString("email", email);
            prefs.writeString("password", password);
            final PushoverLoginTask task = new PushoverLoginTask(this);
            try {
                task.execute(new PushoverRegister(this));
            } catch (Exception e) {
                onOkFailed(e.getMessage());
                return false;
            }

            // timeout nach 10 sek
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A task that has already finished is left alone, so no timeout error follows
                    // a completed login.
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        task.cancel(true);
                        onOkFailed(getString(R.string.pushover_timeout));
                    }
                }
            }, 10000 );
            return true;
        } else {
            return false;
        }
    }

    @Override
    String getErrorMessage() {
        return getString(R.string.login_error);
    }

    @Override
    void onOkFailed(String error) {
        // "need2FA" is not treated as a failure: it is saved under "tfa" and the flow continues as
        // a success, keeping the password.
        if (error.equals("need2FA")) {
            prefs.writeString("tfa", error);
            onOkSuccess();
        } else {
            // A refused or failed login keeps no password in the settings.
            prefs.writeString("password", "");
            super.onOkFailed(error);
        }
    }

    @Override
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }

        // Both fields are checked even when the first fails, so each shows its own error, and a
        // passing field has its error cleared.
        boolean valid = true;

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // An empty address or one not matching Android's email pattern, such as "name@", is
        // rejected.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.login_validate_email));
            valid = false;
        } else {
            emailInput.setError(null);
        }

        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.login_validate_password));
            valid = false;
        } else {
            passwordInput.setError(null);
        }

        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        infoText = findViewById(R.id.login_infotext);
        // Fields start with the last saved values, or empty when none were saved.
        String storedEmail = prefs.readString("email", "");
        String storedPassword = prefs.readString("password", "");
        emailInput.setText(storedEmail);
        passwordInput.setText(storedPassword);

        String appVersion = "App-Version: 1.98 (Build 64)";
        infoText.setText(appVersion);

        super.setupOkButton();
    }
}
