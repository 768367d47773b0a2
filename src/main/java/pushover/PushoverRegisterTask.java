package pushover;

import android.os.AsyncTask;

public class PushoverRegisterTask extends AsyncTask<PushoverRegister, Void, String> {
    private final PushoverCallback callback;

    public PushoverRegisterTask(PushoverCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(PushoverRegister... pushoverRegisters) {
        // Only the first register is used. "ok" means the request was started; the real outcome
        // arrives through the callback.
        try {
            pushoverRegisters[0].registerDevice(callback);
            return "ok";
        } catch (Exception ex) {
            // An exception thrown while starting becomes the task result, as its message, and is
            // reported to the callback in onPostExecute.
            return ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (!"ok".equals(result)) {
            callback.onError(result);
        }
    }
}
