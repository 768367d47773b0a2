/*
 * Builds the app's notifications: a persistent foreground notification for BootTask, and message
 * notifications built on the PushTV channel id. CompatNotifier builds the foreground notification
 * up to Android 7.1, and ChannelNotifier builds it with a PushTV channel from Android 8. It opens
 * the app when tapped and carries a Stop action that sends BootTask the stop command. Both
 * foreground paths share one notification id, and each PendingIntent gets a random request code.
 */
package de.syronor.pushtv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.RemoteViews;

import de.syronor.pushtv.ui.MainActivity;
import de.syronor.pushtv.ui.TvActivity;

import java.util.Random;

import androidx.core.app.NotificationCompat;

public class PlaybackNotification {

    // ID of the foreground notification
    private static final int notificationId = randomId();

    /**
     * The given view serves as collapsed, heads-up and expanded layout. The notification is
     * ongoing, high priority and has an empty vibration pattern. Its channel id PushTV is the one
     * ChannelNotifier creates, so on Android 8 and later that channel must exist first or the
     * notification is not shown.
     */
    public static NotificationCompat.Builder buildCustomNotification(Context context, RemoteViews bigContentView) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.toast_layout);
        rv.setImageViewResource(R.id.image, R.mipmap.ic_launcher);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "PushTV")
                .setContent(bigContentView)
                .setCustomHeadsUpContentView(bigContentView)
                .setCustomBigContentView(bigContentView)

                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(true)
                .setVibrate(new long[]{});

        applyCompatIcon(context, notification);

        return notification;

    }

    /**
     * Plain title and text notification on the same PushTV channel, dismissed when tapped.
     */
    public static NotificationCompat.Builder buildNotification(Context context, String title, String text) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "PushTV")
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVibrate(new long[]{})
                .setContentTitle(title)
                .setContentText(text);

        applyCompatIcon(context, notification);

        return notification;
    }

    private static String getContentTitle(Service service) {
        return service.getString(R.string.notification_text_title);
    }

    private static String getContentText(Service service) {
        return service.getString(R.string.notification_text_content);
    }

    /** Foreground notification for Android 7.1 and lower */
    public static class CompatNotifier{

        /**
         * Uses the builder without a channel id, which only works below Android 8, with minimum
         * priority.
         */
        public static void startForegroundCompat(Service service) {

            PendingIntent launchIntent = createLaunchIntent(service);
            PendingIntent stopIntent = createStopIntent(service);

            String label = getStopLabel(service);

            NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                    R.drawable.lb_ic_stop,
                    label,
                    stopIntent).build();

            String title = getContentTitle(service);
            String text = getContentText(service);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(service)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(launchIntent)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setPriority(Notification.PRIORITY_MIN)
                    .addAction(stopAction);

            applyCompatIcon(service, notification);

            Notification foregroundNotification = notification.build();

            // The id is chosen once per process, in the range 0 to 99999, so repeated
            // startForeground calls replace the same notification.
            service.startForeground(notificationId, foregroundNotification);
        }
    }

    /** Foreground notification with a notification channel for Android 8 and higher */
    public static class ChannelNotifier {

        // For API 26+, notifications are pushed with an associated channel
        private static final String CHANNEL_ID = "PushTV";

        /**
         * Creating a channel whose id already exists does not add a second one, so repeated
         * service starts reuse it.
         */
        private static String createChannel(Service service){
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback channel",
                    NotificationManager.IMPORTANCE_HIGH);

            // Adds the channel to the system
            NotificationManager notificationManager =
                    service.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            return CHANNEL_ID;
        }

        /**
         * Mirrors the compat builder with the platform Notification.Builder, which takes the
         * channel id directly.
         */
        private static Notification buildNotification(Service service, String channelId) {
            PendingIntent launchIntent = createLaunchIntent(service);
            PendingIntent stopIntent = createStopIntent(service);

            String label = getStopLabel(service);
            Notification.Action action = new Notification.Action.Builder(
                    R.drawable.lb_ic_stop, label, stopIntent).build();

            String title = getContentTitle(service);
            String text = getContentText(service);

            Notification.Builder notification = new Notification.Builder(service, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(launchIntent)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setActions(action);

            applyIcon(service, notification);

            return notification.build();
        }

        public static void startForeground(Service service) {
            String channelId = createChannel(service);
            Notification notification =
                    buildNotification(service, channelId);
            service.startForeground(notificationId, notification);
        }
    }


    private static void applyCompatIcon(Context context, NotificationCompat.Builder builder) {
        // From Lollipop, except on Fire TV, a transparent small icon tinted opaque blue (ARGB
        // 0xFF0000FF) is used; otherwise the full launcher icon is used.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !MainActivity.isFireTv(context))
        {
            builder.setSmallIcon(R.mipmap.ic_launcher_transparent);
            builder.setColor(0xFF0000FF);
        }
        else
        {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
    }

    private static void applyIcon(Context context, Notification.Builder builder){
        // Same icon choice as applyCompatIcon, for the platform builder.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !MainActivity.isFireTv(context))
        {
            builder.setSmallIcon(R.mipmap.ic_launcher_transparent);
            builder.setColor(0xFF0000FF);
        }
        else
        {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
    }

    /**
     * Picks the tap target by fallback. First comes the leanback launch intent, from Lollipop on,
     * in TV mode or when the mode is unknown. Then come the regular launch intent, then TvActivity
     * under the same TV condition, and finally MainActivity.
     */
    private static PendingIntent createLaunchIntent(Service service) {
        UiModeManager uiModeManager = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
        PackageManager pm = service.getPackageManager();

        Intent launchIntent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if((uiModeManager == null) || (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION))
                launchIntent = pm.getLeanbackLaunchIntentForPackage("com.example.pushtv");
        }
        if (launchIntent == null)
            launchIntent = pm.getLaunchIntentForPackage("com.example.pushtv");
        if (launchIntent == null) {
            if((uiModeManager == null) || (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION))
                launchIntent = new Intent(service, TvActivity.class);
        }
        if(launchIntent == null)
            launchIntent = new Intent(service, MainActivity.class);

        // A fresh random request code keeps this PendingIntent from matching an earlier one with
        // the same intent, so existing ones are not reused; collisions remain possible.
        return PendingIntent.getActivity(service, randomId(), launchIntent, 0);
    }

    private static PendingIntent createStopIntent(Service service) {
        // BootTask's routeIntent maps the stop command to stopSocket, which closes the socket
        // while the service keeps running.
        Intent stopIntent = new Intent(service, BootTask.class)
                .putExtra("command", "stop");
        return PendingIntent.getService(service, randomId(), stopIntent, 0);
    }

    private static String getStopLabel(Service service) {
        return "Stop";
    }

    /**
     * Returns 0 to 99999 from a new Random on each call; different calls may return the same
     * value.
     */
    static public int randomId() {
        Random rand = new Random();
        return rand.nextInt(100000);
    }

}
