/*
 * Runs PushoverRegister.login off the UI thread, using only the first argument. The outcome
 * reaches the callback, not the task result.
 */
package pushover;

import android.os.AsyncTask;

public class PushoverLoginTask extends AsyncTask<PushoverRegister, Void, Void> {
    private final PushoverCallback callback;

    public PushoverLoginTask(PushoverCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(PushoverRegister... pushoverRegisters) {
        pushoverRegisters[0].login(callback);
        return null;
    }
}
