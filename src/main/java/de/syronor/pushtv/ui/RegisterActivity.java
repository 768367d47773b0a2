/*
 * Collects a device name and a desktop-client flag, stores both in preferences and runs
 * PushoverRegisterTask in the background behind the progress dialog. A handler cancels the task
 * and reports a timeout if it is still running after ten seconds. Validation and the OK flow build
 * on BaseActivity's doOk, validate and onOkFailed.
 */
package de.syronor.pushtv.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Switch;

import de.syronor.pushtv.R;

import pushover.PushoverRegisterTask;
import pushover.PushoverRegister;

public class RegisterActivity extends BaseActivity
{
    EditText deviceInput;
    Switch clientSwitch;

    @Override
    public boolean doOk()
    {
        if (super.doOk())
        {
            progressDialog.setMessage(getString(R.string.register_running));
            progressDialog.show();
            String device = deviceInput.getText().toString();
            boolean isDesktopClient = clientSwitch.isChecked();
            // The entered values are saved before the task starts, even if registration then
            // fails.
            prefs.writeString("device", device);
            prefs.writeBoolean("desktopclient", isDesktopClient);
            final PushoverRegisterTask task = new PushoverRegisterTask(this);

            try
            {
                //noinspection unchecked
                task.execute(new PushoverRegister(this));
            }
            catch (Exception e)
            {
                // A failure to start the task is reported at once and returns false, and no
                // timeout watchdog is scheduled.
                onOkFailed(e.getMessage());
                return false;
            }

            // Watchdog: after 10000 ms a task still in RUNNING is cancelled with interruption and
            // reported as timed out; a finished task is left alone.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        task.cancel(true);
                        onOkFailed(getString(R.string.pushover_timeout));
                    }
                }
            }, 10000L);

            return true;
        }
        return false;
    }

    @Override
    String getErrorMessage()
    {
        return getString(R.string.register_error);
    }

    @Override
    public boolean validate()
    {
        // Checks the device name only when the base validation passes; an empty name sets a field
        // error, and a non-empty one clears any old error.
        boolean valid = super.validate();

        if (!valid)
        {
            return false;
        }

        String device = deviceInput.getText().toString();

        if (device.isEmpty())
        {
            deviceInput.setError(getString(R.string.register_validate_device));
            valid = false;
        }
        else
        {
            deviceInput.setError(null);
            valid = true;
        }

        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        deviceInput = findViewById(R.id.input_device);
        clientSwitch = findViewById(R.id.input_client);

        // Default name, for example manufacturer Foo and model Tv Box 4K, gives Foo-Tv Box 4K,
        // then Foo-TvBox4K with whitespace removed; names over 25 characters are cut to 25. The
        // default is used only when no device name is stored.
        String defaultName = android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
        defaultName = defaultName.replaceAll("\\s+", "");

        if (defaultName.length() > 25)
        {
            defaultName = defaultName.substring(0, 25);
        }

        String device = prefs.readString("device", defaultName);
        deviceInput.setText(device);
        boolean isDesktopClient = prefs.readBoolean("desktopclient", false);
        clientSwitch.setChecked(isDesktopClient);
        setupOkButton();
    }
}
