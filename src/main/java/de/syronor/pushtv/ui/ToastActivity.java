/*
 * Shows a stored notification either as a dialog or as a custom toast, then finishes. onCreate
 * first checks for a plain "message" extra and shows it in a dialog; otherwise it starts
 * LoadToastTask with the "id" extra, which reads the message from the app database off the main
 * thread and, back on it, picks an error dialog, a dialog with an OK button, or a SpecialToast.
 * The task holds the activity only weakly and stops once it is gone or finishing.
 */
package de.syronor.pushtv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.toast.SpecialToast;
import de.syronor.pushtv.database.AppDatabase;
import push.Message2;

import java.lang.ref.WeakReference;

public class ToastActivity extends Activity {

    /**
     * Static nested class, so the task has no implicit reference to the activity; only the weak
     * reference can reach it.
     */
    private static class LoadToastTask extends AsyncTask<Long, Void, Message2> {
        final boolean hasButton;

        private final WeakReference<Activity> activityRef;

        LoadToastTask(Activity context, boolean hasButton) {
            this.activityRef = new WeakReference<>(context);
            this.hasButton = hasButton;
        }

        @Override
        protected Message2 doInBackground(Long... longs) {
            // Returning null here would lead to the error branch, but onPostExecute repeats this
            // check first and returns silently in the same case.
            if (activityRef.get() == null || activityRef.get().isFinishing()) return null;
            AppDatabase db = AppDatabase.getInstance(activityRef.get());
            return db.getMessageDao().findById(longs[0]);
        }

        @Override
        protected void onPostExecute(Message2 result) {
            super.onPostExecute(result);

            if (activityRef.get() == null || activityRef.get().isFinishing()) return;

            // A null result means no row was found for the id; the user sees an error dialog, and
            // OK finishes the activity.
            if (result == null) {
                final String title = "PushTV";
                new AlertDialog.Builder(activityRef.get())
                        .setTitle(title)
                        .setMessage("Interner Fehler: Meldung konnte nicht aus interner Datenbank geladen werden")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                activityRef.get().finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else if (hasButton) {
                // With hasButton the message stays until OK is pressed, titled by the message's
                // own title or "PushTV" when it has none.
                final String title = "PushTV";
                new AlertDialog.Builder(activityRef.get())
                        .setTitle(result.title != null ? result.title : title)
                        .setMessage(result.message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                activityRef.get().finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                SpecialToast t = new SpecialToast(activityRef.get());
                t.display(result.id, result.message, result.app, result.title, result.iconUrl, result.soundUrl, result.priority, result.isHtml, result.attachmentId, result.attachmentUrl, result.attachmentContentType);
                // The activity finishes as soon as display returns, without waiting for the toast
                // to go away.
                activityRef.get().finish();
            }

        }
    }

    public static Intent createIntent(Context context, long id, Boolean hasButton) {
        Intent i = new Intent(context, ToastActivity.class);
        // NEW_TASK lets this be started from a non-activity context, and CLEAR_TASK clears any
        // task already holding the activity so it starts as the root of a fresh task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("id", id);
        i.putExtra("hasButton", hasButton);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id reads as 0 and is passed to findById as it is.
        final long id = getIntent().getLongExtra("id", 0);
        boolean hasButton = getIntent().getBooleanExtra("hasButton", false);

        // BootTask.showToast hands over its text as "title" and "message", without an id.
        final String message = getIntent().getStringExtra("message");
        if (message != null) {
            new AlertDialog.Builder(this)
                    .setTitle(getIntent().getStringExtra("title"))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // Returning here skips the database lookup entirely for this kind of intent.
            return;
        }

        new LoadToastTask(this, hasButton).execute(id);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
