package app.toast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

import app.network.AudioRequest;
import app.network.IconRequest;
import app.network.RequestQueue;
import app.purchase.Log2;
import app.purchase.PreferenceStore;
import app.purchase.TvChannelHelper;

import de.syronor.pushtv.PlaybackNotification;
import de.syronor.pushtv.R;
import de.syronor.pushtv.ui.MainActivity;
import de.syronor.pushtv.ui.ToastActivity;

import java.lang.ref.WeakReference;

/**
 * The class for our toasts.
 * <p>
 * We have three possible implementations of a toast notification.
 * Which one is used depends on the configuration and the
 * system capabilities.
 */
public class SpecialToast {

    /**
     * The context to use.
     */
    private final Context context;

    /**
     * The configuration to use when displaying this SpecialToast.
     */
    private ToastConfig config;

    /**
     * The view to display for a <code>Toast</code> or <code>Overlay</code> style toast.
     */
    private View view;

    /**
     * The resolved toast mode.
     */
    private String mode;

    /**
     * The view to display for a <code>Notification</code> style toast.
     */
    private RemoteViews remoteViews;

    /**
     * Create a new SpecialToast to be possibly displayed to the screen.
     * <p>
     * The mode must be set appropriate via preferences.
     * Possible values: <code>0</code> = Overlay, <code>1</code> = Toast, <code>2</code> = Notification
     *
     * @param context The context to use.
     */
    public SpecialToast(@NonNull Context context) {
        // Mode codes: "0" is overlay, "1" is a system Toast and "2" is a notification. The
        // constructor leaves either view or remoteViews set, never both.
        this.context = context;

        config = new ToastConfig();

        final PreferenceStore preferenceStore = new PreferenceStore(context);
        mode = preferenceStore.readString("prefs_toast", "0");
        mode = resolveMode(context, mode);

        // A Toast-style view is inflated only from an Activity context. With any other context,
        // mode "1" is rewritten to "0" so that the next block inflates an overlay view instead.
        // That fallback has to run before the "0" check.
        if (mode.equals("1") && context instanceof Activity) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.toast_layout, null);
            remoteViews = null;
        } else if (mode.equals("1")) {
            mode = "0";
        }

        // The inflater comes from the system service here, so a non-Activity context still yields
        // a view.
        if (mode.equals("0")) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.toast_layout, null);
            remoteViews = null;
        } else if (mode.equals("2")) {
            view = null;
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_toast_layout);
        }
    }

    /**
     * Resolve the toast mode that is going to be used.
     *
     * <p>
     * The mode is resolved from the requested mode and the capabilities of
     * the device, as not every device is allowed to draw overlays.
     * </p>
     *
     * @param context The context to use.
     * @param toastMode The requested mode by user configuration as set via preferences
     * @return The resolved mode the toast should be shown as. This may differ from the requested mode.
     */
    public static String resolveMode(final Context context, final String toastMode) {
        // Requested overlay without draw-overlay permission becomes Toast mode. Off TV, this is
        // the only adjustment made.
        String newToastMode = toastMode;
        if (newToastMode.equals("0") && !MainActivity.canDrawOverlays(context)) {
            Log2.debug("SpecialToast", "checkDrawOverlayPermission fehlgeschlagen.");
            newToastMode = "1";
        }

        if (!MainActivity.isAndroidTv(context)) {
            return newToastMode;
        }

        // On TV, notification mode is kept only on Fire TV. Any other TV falls back to overlay.
        if (newToastMode.equals("2") && !MainActivity.isFireTv(context)) {
            newToastMode = "0";
        }
        // From API 25 on, Fire TV notification mode is returned as is. Every other mode without
        // overlay permission becomes "1". Example: a non-Fire TV requesting "2" without permission
        // goes "2" -> "0" -> "1".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            if (newToastMode.equals("2") && MainActivity.isFireTv(context)) {
                return "2";
            }
            if (!Settings.canDrawOverlays(context)) {
                newToastMode = "1";
            }
        }
        return newToastMode;
    }

    /**
     * Convenience method to convert DP points to real pixels.
     *
     * @param dp The value to convert
     * @return The converted value.
     */
    private static int dpToPx(int dp) {
        // This uses the system display metrics, not the context's. Example: 12 dp at density 2.0
        // gives 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * @return The configuration holder for this toast.
     */
    private ToastConfig getConfigHolder() {
        return config;
    }

    /**
     * Applies the correct position where and how the SpecialToast should be shown.
     */
    private void applyPosition() {
        // SCREENLAYOUT_SIZE constants grow with screen size, so >= LARGE covers large and xlarge
        // screens.
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // Display toast in upper right corner.
            config.offsetX = dpToPx(12);
            config.offsetY = dpToPx(12);
            config.gravity = Gravity.TOP | Gravity.RIGHT;
        } else {
            // Smaller screens get a full-width bar at the top. offsetX keeps its default of 0.
            config.offsetY = 0;
            config.gravity = Gravity.TOP;
            config.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        // The timestamp is taken at show time and decides the queue order in Toaster. It has to be
        // set before the toast is enqueued.
        getConfigHolder().timestamp = System.currentTimeMillis();
    }

    /**
     * Notify the accessibility system about the target view.
     *
     * @param view The target view.
     * @return True if the event was sent, false otherwise.
     */
    private boolean notifyAccessibility(final View view) {
        // view must be non-null here. Only overlay and Toast modes have a view.
        final AccessibilityManager accessibilityManager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!accessibilityManager.isEnabled()) {
            return false;
        }
        final AccessibilityEvent eventAccessibility = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        eventAccessibility.setClassName(view.getClass().getName());
        eventAccessibility.setPackageName(view.getContext().getPackageName());
        view.dispatchPopulateAccessibilityEvent(eventAccessibility);
        accessibilityManager.sendAccessibilityEvent(eventAccessibility);

        return true;
    }

    /**
     * @return The context of this toast.
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return The duration that is set for displaying this toast.
     */
    int getDuration() {
        return config.duration;
    }

    /**
     * @return The holder for the configuration to construct the view.
     */
    public ToastConfig getConfig() {
        return config;
    }

    /**
     * @return The view that is displayed via the toast.
     */
    public View getView() {
        return view;
    }

    WindowManager.LayoutParams createLayoutParams() {
        final WindowManager.LayoutParams wmp = new WindowManager.LayoutParams();
        wmp.height = this.config.height;
        wmp.width = this.config.width;
        // The window never takes focus or touches, so the app underneath keeps its input. The
        // screen stays on while the window is attached.
        wmp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        ;
        wmp.format = PixelFormat.TRANSLUCENT;
        wmp.windowAnimations = android.R.style.Animation_Toast;
        wmp.gravity = config.gravity;
        wmp.x = config.offsetX;
        wmp.y = config.offsetY;

        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        // From API 26 on, every case uses TYPE_APPLICATION_OVERLAY. Before that, TV, or a missing
        // UiModeManager, uses TYPE_TOAST and everything else uses TYPE_SYSTEM_ALERT.
        if (uiModeManager == null || uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                wmp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                wmp.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                wmp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                wmp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        }

        return wmp;
    }

    /**
     * Check whether this {@link SpecialToast} is displayed in an
     * {@link Toaster}.
     *
     * @return True if this {@link SpecialToast} is used in an {@link Toaster}, false otherwise.
     */
    boolean isShown() {
        // This is always false in notification mode, because there is no view.
        return view != null && view.isShown();
    }

    /**
     * Show the SpecialToast to the screen.
     * <p>
     * This is only a convenience method for an Overlay view. A <code>Toast</code>
     * view may not need this as it was shown to the screen already. Also, a <code>Notification</code> style
     * SpecialToast is already present in the notification drawer for display. This method does not
     * check the configured {@link SpecialToast#mode} and will simply try to display the SpecialToast.
     * Callers should know of this themselves that this method must only be called for
     * Overlay style toasts.
     */
    public void show() {
        // applyPosition must run first so the comparator sees this toast's timestamp.
        applyPosition();
        Toaster.getInstance().enqueue(this);
        notifyAccessibility(view);
    }

    /**
     * Convenience method to inject/display a SpecialToast to the user.
     *
     * @param messageId The id of the stored message.
     * @param text The text to show. May be HTML.
     * @param appName The application name where the notification originates from.
     * @param title The title of the notification.
     * @param icon The icon of the notification.
     * @param audio The audio of the notification.
     * @param priority The priority of the notification.
     * @param html Whether the text must be interpreted as HTML.
     * @param summary The summary of the notification.
     * @param attachment The attachment of the notification, may be null.
     * @param tag A free to use tag.
     */
    public void display(
            final long messageId,
            final String text,
            final String appName,
            final String title,
            final String icon,
            final String audio,
            final int priority,
            final boolean html,
            final String summary,
            final String attachment,
            final String tag) {

        // In notification mode these lookups stay null. Every later view access is guarded by view
        // != null.
        TextView textView = null;
        if (view != null) {
            textView = view.findViewById(R.id.toast_text);
        }

        ImageView imageView = null;
        if (view != null) {
            imageView = view.findViewById(R.id.toast_image);
        }
        TextView titleView = null;
        if (view != null) {
            titleView = view.findViewById(R.id.toast_title);
        }
        ImageView imageAttachment = null;
        if (view != null) {
            imageAttachment = view.findViewById(R.id.toast_attachment);
        }
        final PreferenceStore preferenceStore = new PreferenceStore(context);

        // Off TV, a missing overlay permission hands the whole display to ToastActivity and
        // returns early. No audio, speech, channel program or notification follows.
        if (!MainActivity.canDrawOverlays(context)) {
            final UiModeManager uiModeManager = (UiModeManager) this.context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                Log2.debug("SpecialToast", "checkDrawOverlayPermission fehlgeschlagen und getCurrentModeType != Configuration.UI_MODE_TYPE_TELEVISION.");
                final Intent intent = ToastActivity.createIntent(context, messageId, true);
                context.startActivity(intent);
                return;
            }
        }

        // The attachment loads asynchronously. The bitmap is applied whenever the response
        // arrives, which may be after the toast is already visible; a notification is then posted
        // again.
        if (attachment != null) {
            final ImageView attachmentView = imageAttachment;
            final IconRequest iconRequest = new IconRequest("SpecialToast", attachment, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (view != null) {
                        attachmentView.setImageBitmap(bitmap);
                    } else {
                        remoteViews.setImageViewBitmap(R.id.toast_attachment, bitmap);
                        repostNotification();
                    }
                }
            });
            RequestQueue.getInstance(context.getApplicationContext()).add(iconRequest);
        }

        // Without an icon URL, the launcher icon is set right away and no request is made.
        if (icon == null) {
            if (view != null) {
                imageView.setImageResource(R.mipmap.ic_launcher);
            } else {
                remoteViews.setImageViewResource(R.id.toast_image, R.mipmap.ic_launcher);
            }
        }

        final ImageView iconView = imageView;

        if (icon != null) {
            final IconRequest iconRequest = new IconRequest("SpecialToast", icon, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (view != null) {
                        iconView.setImageBitmap(bitmap);
                    } else {
                        remoteViews.setImageViewBitmap(R.id.toast_image, bitmap);
                        repostNotification();
                    }
                }
            });

            RequestQueue.getInstance(context.getApplicationContext()).add(iconRequest);
        }

        String displayText = text;
        if (html) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // The text is flattened to plain text; formatting spans are dropped by toString().
                displayText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_MODE_COMPACT).toString();
            } else {
                // Before API 24, only b, i, u, font and a tags are removed. Any other markup stays
                // in the text. Example: "<b>Hi</b><br>" becomes "Hi<br>".
                displayText = text
                    .replaceAll("<b>", "")
                    .replaceAll("</b>", "")
                    .replaceAll("<i>", "")
                    .replaceAll("</i>", "")
                    .replaceAll("<u>", "")
                    .replaceAll("</u>", "")
                    .replaceAll("<font[^>]*>", "")
                    .replaceAll("</font>", "")
                    .replaceAll("<a[^>]*>", "")
                    .replaceAll("</a>", "");
            }
        }

        if (view != null) {
            textView.setText(displayText);
        }
        if (remoteViews != null) {
            remoteViews.setTextViewText(R.id.text, displayText);
        }

        if (view != null) {
            textView.setGravity(Gravity.START);
        }
        String displayTitle;
        // A null or empty title falls back to appName. A null appName falls back to a fixed name.
        if (title == null || title.length() == 0) {
            displayTitle = appName;
        } else {
            displayTitle = title;
        }
        if (displayTitle == null) {
            displayTitle = "PushTV";
        }

        if (view != null) {
            titleView.setText(displayTitle);
        }
        if (remoteViews != null) {
            remoteViews.setTextViewText(R.id.title, displayTitle);
        }

        // From API 26 on, a TV channel program is published for every display, in any mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            TvChannelHelper.publishProgram(
                context,
                displayTitle,
                displayText,
                Uri.parse("http://via.placeholder.com/120x120.png&text=image1")
            );
        }

        // High priority (>= 1) shows white, shadowless text on red. Only view-based modes get
        // this.
        if (priority >= 1) {
            if (view != null) {
                titleView.setTextColor(Color.WHITE);
                titleView.setShadowLayer(0, 0, 0, 0);
            }
            if (view != null) {
                textView.setTextColor(Color.WHITE);
                textView.setShadowLayer(0, 0, 0, 0);
                view.setBackgroundResource(R.color.Red);
            }

        }

        final String spokenText = displayTitle + ": " + displayText;

        // Negative priority or quiet mode skips audio and goes straight to speech.
        if (priority < 0 || preferenceStore.readBoolean("prefs_quiet", false)) {
            new SpeechTask(context, spokenText).execute();
        } else {

            AudioRequest audioRequest = new AudioRequest("SpecialToast", audio, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] data) {
                    final MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        // The downloaded bytes are handed to MediaPlayer as a base64 data URI.
                        final String encoded = "data:audio/mp3;base64," + Base64.encodeToString(data, Base64.DEFAULT);
                        mediaPlayer.setDataSource(encoded);
                        mediaPlayer.setLooping(false);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // Returning true marks the error as handled, so the completion
                                // listener does not run: the speech starts and the player is
                                // released here.
                                new SpeechTask(context, spokenText).execute();
                                mp.release();
                                return true;
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Speech starts only after the sound finishes, so the two do not
                                // overlap.
                                new SpeechTask(context, spokenText).execute();
                                mp.stop();
                                mp.release();
                            }
                        });
                        mediaPlayer.prepareAsync();
                    } catch (Exception ex) {
                        // A sound that cannot be played is skipped; the speech still follows.
                        Log2.warn("SpecialToast", "Sound nicht abspielbar: " + ex);
                        mediaPlayer.release();
                        new SpeechTask(context, spokenText).execute();
                    }
                }
            });
            RequestQueue.getInstance(context.getApplicationContext()).add(audioRequest);
        }

        // This overrides the default of 2750 ms. Toaster hides the overlay after duration + 250
        // ms, which is 4750 ms.
        config.duration = 4500;

        if (view != null) {
            if (mode.equals("1")) {
                // A system Toast uses LENGTH_LONG and ignores config.duration.
                final Toast toast = new Toast(context);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            } else {
                // show() is posted to the main looper. Toaster is a Handler, and it binds to the
                // looper of whichever thread first calls getInstance.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });

            }
        }

        if (remoteViews != null) {
            NotificationCompat.Builder builder;
            // Fire TV gets a plain title/text notification. The filled remoteViews are used only
            // elsewhere.
            if (MainActivity.isFireTv(context)) {
                builder = PlaybackNotification.buildNotification(getContext(), displayTitle, displayText);
            } else {
                builder = PlaybackNotification.buildCustomNotification(getContext(), remoteViews);
            }

            // Build the notification data
            final NotificationManager notificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = builder.build();
            // The id is fixed, so each new notification replaces the previous one.
            notificationManager.notify(123457, notification);
        }
    }

    /**
     * Posts the custom notification again, so that an icon or attachment that arrives after it was
     * posted shows. Fire TV's plain title/text notification has no images.
     */
    private void repostNotification() {
        if (!MainActivity.isFireTv(context)) {
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(123457, PlaybackNotification.buildCustomNotification(context, remoteViews).build());
        }
    }

    /**
     * The defaults place the toast bottom-centre, 64 dp up, wrapped to content. applyPosition
     * overrides the position before display.
     */
    static class ToastConfig {

        /**
         * The duration how long the toast will be shown.
         */
        int duration = 2750;

        /**
         * The gravity of the toast, a combination of <code>Gravity</code>
         * constants.
         */
        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        /**
         * The x-offset where the toast should be placed.
         */
        int offsetX;

        /**
         * The y-offset where the toast should be placed.
         */
        int offsetY = dpToPx(64);

        /**
         * The width of the view, forwarded to the LayoutParam's
         * {@link WindowManager.LayoutParams#width}.
         */
        int width = WindowManager.LayoutParams.WRAP_CONTENT;

        /**
         * The height of the view, forwarded to the LayoutParam's
         * {@link WindowManager.LayoutParams#height}.
         */
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        /**
         * The timestamp when this configuration was published.
         */
        long timestamp;

        /**
         * The place in the order of arrival at {@link Toaster}, for toasts of equal timestamp.
         */
        long arrival;
    }

    /**
     * Speaks the text only when both prefs_tts and tts_ready are true.
     */
    private static class SpeechTask extends AsyncTask<String, Void, Void> implements TextToSpeech.OnInitListener {

        /**
         * Weak reference to the {@link Context} used to initiate this task,
         * as the context may be destroyed before the task runs.
         */
        private final WeakReference<Context> contextRef;

        /**
         * The actual TTS engine.
         */
        private TextToSpeech tts;

        /**
         * The text to speech.
         */
        private final String text;

        private final PreferenceStore prefs;

        /**
         * Create a new speech task.
         *
         * @param context The context (weakly) referenced.
         * @param text The text to speak.
         */
        SpeechTask(@NonNull final Context context, @NonNull final String text) {
            // The context is held weakly. If it is collected before doInBackground runs, nothing
            // is spoken.
            this.contextRef = new WeakReference<>(context);
            this.prefs = new PreferenceStore(context);
            this.text = text;
        }

        @Override
        protected Void doInBackground(String... voids) {
            if (prefs.readBoolean("prefs_tts", false)) {
                if (prefs.readBoolean("tts_ready", false)) {
                    final Context context = contextRef.get();
                    if (context != null) {
                        // TextToSpeech initialises asynchronously. Speaking happens in onInit, not
                        // here.
                        tts = new TextToSpeech(context, this);
                    }
                }
            }
            return null;
        }

        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    // The engine is shut down once the text is spoken or has failed.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            tts.shutdown();
                        }

                        @Override
                        public void onError(String utteranceId) {
                            tts.shutdown();
                        }
                    });
                    // QUEUE_FLUSH drops anything this engine has queued and speaks the new text at
                    // once.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "SpeechTask");
                }
            } else if (tts != null) {
                tts.shutdown();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }
}
