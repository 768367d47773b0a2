package app.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * This class manages the display of {@link SpecialToast}s.
 */
class Toaster extends Handler {

    /**
     * Message id to add the view of a toast.
     */
    private static final int SHOW_MESSAGE = 4477780;

    /**
     * Message id to remove the view of a toast.
     */
    private static final int SHOW_MESSAGE_HIDE_OVERLAY = 5395284;

    /**
     * Message id to process the queue after a toast was removed.
     */
    private static final int REMOVE_MESSAGE = 4281172;

    /**
     * The single instance of {@link Toaster}.
     */
    private static Toaster instance;

    /**
     * A queue that manages the order of {@link SpecialToast}s that
     * will be displayed to the user.
     * <p>
     * The ordering is based on the {@link SpecialToast.ToastConfig#timestamp}
     * configured for a {@link SpecialToast}.
     */
    private final PriorityQueue<SpecialToast> queue;

    /**
     * Counts the toasts enqueued so far, to number their arrival.
     */
    private long arrivals;

    /**
     * Empty constructor, for lazy instance creation only.
     */
    private Toaster() {
        // The initial capacity of 10 is not a limit; the queue grows as needed.
        this.queue = new PriorityQueue<>(10, new ToastOrderComparator());
    }

    /**
     * Callback for adding the view of a toast to the window.
     *
     * @param toast the {@link SpecialToast} whose view to add.
     */
    private void showView(SpecialToast toast) {
        // If the view is already attached, nothing is added and no second hide is scheduled.
        if (toast.isShown()) {
            return;
        }

        final Context context = toast.getContext().getApplicationContext();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            try {
                windowManager.addView(toast.getView(), toast.createLayoutParams());
            } catch (WindowManager.BadTokenException e) {
                // Failures to add the view are only logged. The hide is still scheduled below, so
                // the queue keeps moving.
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("Toaster", e.toString());
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("Toaster", e.toString());
            }
        }
        // The hide fires 250 ms after the toast's duration. Example: 4500 ms becomes 4750 ms.
        scheduleMessage(toast, SHOW_MESSAGE_HIDE_OVERLAY, toast.getDuration() + 250L);
    }

    /**
     * Gets the singleton instance of {@link Toaster}.
     * (Constructor lazy initiated)
     *
     * @return the instance.
     */
    static synchronized Toaster getInstance() {
        // The no-argument Handler constructor binds to the calling thread's looper. The first call
        // must come from a thread with a Looper; show() is posted to the main one.
        if (instance != null) {
            return instance;
        }
        instance = new Toaster();
        return instance;
    }

    /**
     * Sets up the <code>msg</code> for delivery to
     * this {@link Toaster} in the given <code>delay</code> in milliseconds.
     *
     * @param toast The {@link SpecialToast} to process on scheduling.
     * @param msg   The message id to handle
     * @param delay The delay.
     */
    private void scheduleMessage(SpecialToast toast, int msg, long delay) {
        Message message = obtainMessage(msg);
        message.obj = toast;
        sendMessageDelayed(message, delay);
    }

    /**
     * Processes the display message queue.
     * <p>
     * Displays the head of the queue, if it is not shown yet.
     */
    private void processQueue() {
        if (queue.isEmpty()) {
            return;
        }

        final SpecialToast toast = queue.peek();

        // Only the head of the queue is shown. While it is visible, the next toast waits for the
        // REMOVE_MESSAGE sent after its hide.
        if (!toast.isShown()) {
            // Only process, if we're not already in processing mode.
            final Message message = obtainMessage(SHOW_MESSAGE);
            message.obj = toast;
            this.sendMessage(message);
        }
    }

    /**
     * Append a {@link SpecialToast} to the queue of {@link SpecialToast}s.
     * It will be processed later.
     *
     * @param toast The toast to process
     */
    void enqueue(final SpecialToast toast) {
        toast.getConfig().arrival = ++arrivals;
        queue.add(toast);
        processQueue();
    }

    /**
     * Callback method for the handler to remove the view represented by
     * the {@link SpecialToast}.
     * <p>
     * <em>Never call this yourself</em>, this is just for dealing with removing the view
     * from the screen after the timer expired.
     *
     * @param toast The toast
     */
    void hideView(SpecialToast toast) {
        final WindowManager windowManager = (WindowManager) toast.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            FirebaseCrashlytics.getInstance().log("The SpecialToast's WindowManager was null when trying to remove " +
                    "the SpecialToast.");
            // A missing WindowManager throws here, before poll, so the head toast stays in the
            // queue.
            throw new IllegalStateException("The SpecialToast's WindowManager was null when trying to remove the SpecialToast.");
        }

        try {
            final View view = toast.getView();
            windowManager.removeView(view);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(Toaster.class.getName(), e.toString()); // Suppress if not already shown.
        }
        scheduleMessage(toast, REMOVE_MESSAGE, 250);
        // This removes the head, which the comparator keeps on the currently shown toast.
        this.queue.poll();
    }

    /**
     * Handles the incoming message {@code msg} and delegates to the correct
     * handler.
     *
     * @param msg the message to deliver
     */
    public void handleMessage(Message msg) {

        // Every message id used here carries a SpecialToast in obj.
        final SpecialToast toast = (SpecialToast) msg.obj;

        switch (msg.what) {
            case SHOW_MESSAGE:
                showView(toast);
                break;
            case SHOW_MESSAGE_HIDE_OVERLAY:
                hideView(toast);
                break;
            case REMOVE_MESSAGE:
                processQueue();
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Comparator for {@link SpecialToast}s that are enqueued to be displayed.
     */
    private class ToastOrderComparator implements Comparator<SpecialToast> {

        @Override
        public int compare(SpecialToast alpha, SpecialToast beta) {
            // Stay open in the queue, if the toast is currently shown.
            if (alpha.isShown()) {
                // A shown toast always sorts first, so it stays at the head until hideView polls
                // it.
                return -1;
            }
            if (beta.isShown()) {
                return 1;
            }
            // Otherwise the older timestamp comes first. Example: 1000 sorts before 2000. Toasts of
            // one fetch share a timestamp; they keep their order of arrival.
            final SpecialToast.ToastConfig a = alpha.getConfig(), b = beta.getConfig();
            return a.timestamp != b.timestamp ? Long.compare(a.timestamp, b.timestamp) : Long.compare(a.arrival, b.arrival);
        }
    }
}
