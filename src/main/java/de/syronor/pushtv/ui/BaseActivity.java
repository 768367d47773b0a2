/*
 * Shared base for form screens with one OK button: pressing it runs validate, and on success
 * disables the button and prepares an indeterminate progress dialog for the subclass to use.
 * Pushover callbacks end the flow: onSuccess returns RESULT_OK and finishes, while onError and
 * onMessages report a failure that dismisses the dialog, shows a toast and re-enables the button.
 * setupOkButton must run after a layout holding btn_ok is set, since doOk and both outcomes use
 * okButton.
 */
package de.syronor.pushtv.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.purchase.PreferenceStore;
import de.syronor.pushtv.R;
import push.Message2;
import pushover.PushoverCallback;

import java.util.List;

public abstract class BaseActivity extends FragmentActivity implements PushoverCallback {
    ProgressDialog progressDialog = null;
    PreferenceStore prefs;
    Button okButton;

    public BaseActivity() {
    }

    public void setupOkButton() {
        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOk();
            }
        });
    }

    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns false after reporting getErrorMessage when validation fails; subclasses call this
     * first and continue only on true, when progressDialog is non-null.
     */
    boolean doOk() {
        Log.d("BaseActivity", "doOk");
        if (!validate()) {
            onOkFailed(getErrorMessage());
            return false;
        }

        okButton.setEnabled(false);
        progressDialog = new ProgressDialog(BaseActivity.this, R.style.Theme_LeanbackBase);
        progressDialog.setIndeterminate(true);

        return true;
    }

    String getErrorMessage() {
        return getString(R.string.gerätename_nicht_gültig);
    }

    void onOkFailed(String msg) {
        Log.d("BaseActivity", "onOkFailed: " + msg);
        dismissProgress();
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        okButton.setEnabled(true);
    }

    public void onOkSuccess() {
        Log.d("BaseActivity", "onOkSuccess");
        dismissProgress();
        okButton.setEnabled(true);

        // The caller receives RESULT_OK with extra "message" set to "Ok".
        Intent in = new Intent();
        in.putExtra("message", "Ok");
        setResult(RESULT_OK, in);
        finish();
    }

    @Override
    public void onSuccess() {
        onOkSuccess();
    }

    @Override
    public void onError(String msg) {
        Log.d("BaseActivity", "onError");
        onOkFailed(msg == null ? "Interner Fehler, kein Result in onReady" : msg);
    }

    @Override
    public void onMessages(List<Message2> messages) {
        // A message list is not an expected answer in this flow, so it is handled as a failure.
        onOkFailed("Interner Fehler, onResult wurde gerufen");
    }

    @Override
    public void onBackPressed() {
        // Moves the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceStore(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean validate() {
        return true;
    }
}
