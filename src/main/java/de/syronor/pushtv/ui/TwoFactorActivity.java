/*
 * Screen that collects a two-factor code and runs the Pushover login with it. doOk extends the
 * base flow: after validation it shows the progress dialog, stores the code under preference key
 * "tfa", starts PushoverLoginTask and schedules a timeout check, while results come back through
 * the base class callbacks.
 */
package de.syronor.pushtv.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;

import de.syronor.pushtv.R;
import pushover.PushoverLoginTask;
import pushover.PushoverRegister;

public class TwoFactorActivity extends BaseActivity {
    EditText tfaInput;

    public TwoFactorActivity() {
    }

    @Override
    public boolean doOk() {
        if (super.doOk()) {

            progressDialog.setMessage(getString(R.string.login_running));
            progressDialog.show();

            final String tfa = tfaInput.getText().toString();
            prefs.writeString("tfa", tfa);

            final PushoverLoginTask loginTask = new PushoverLoginTask(this);
            try {
                loginTask.execute(new PushoverRegister(this));
            } catch (Exception e) {
                onOkFailed(e.getMessage());
                return false;
            }

            // After 10000 ms, that is 10 seconds, a task still RUNNING is cancelled and reported
            // as a timeout; a finished task is left alone. The Handler posts to the thread that
            // ran doOk.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                        loginTask.cancel(true);
                        onOkFailed(getString(R.string.pushover_timeout));
                    }
                }
            }, 10000);

            return true;
        } else
            return false;
    }

    @Override
    String getErrorMessage() {
        return getString(R.string.login_error);
    }

    @Override
    public boolean validate() {
        if (!super.validate()) return false;

        boolean valid = true;
        String tfa = tfaInput.getText().toString();

        // An empty code marks the field with an error; a non-empty one clears any earlier error.
        if (tfa.isEmpty()) {
            tfaInput.setError(getString(R.string.twofactor_validate_tfa));
            valid = false;
        } else {
            tfaInput.setError(null);
        }

        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or input_tfa and btn_ok are not found.
        setContentView(R.layout.activity_twofactor);

        tfaInput = findViewById(R.id.input_tfa);
        setupOkButton();
    }
}
