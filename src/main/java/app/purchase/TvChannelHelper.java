/*
 * Publishes content to the Android TV home screen through the TV provider. createChannel finds or
 * inserts a preview channel named "Attachments", keeps its row id in a static field, gives it the
 * launcher icon as logo, requests that it be browsable and registers a notification channel named
 * after the app. publishProgram then inserts preview programs into that stored channel id, so
 * createChannel must have run successfully first in the same process. Both methods return early
 * when MainActivity.isAndroidTv reports a non-TV device.
 */
package app.purchase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;

import de.syronor.pushtv.R;
import de.syronor.pushtv.ui.MainActivity;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

public class TvChannelHelper {

    /**
     * Shared by both public methods; 0 means no channel is known, whether never set, not found or
     * reset after an error.
     */
    static long attachmentsChannelId;

    public static void createChannel(Context context){
        if (!MainActivity.isAndroidTv(context)) {
            Log2.warn("HandleChannels", "ContentProvider auf Non AndroidTV nicht verfügbar");
            return;
        }

        try {
            ComponentName componentName = new ComponentName(context, MainActivity.class.getName());

            // Reuses an existing channel so repeated calls do not insert duplicate "Attachments"
            // rows.
            attachmentsChannelId = findChannelId(context, "Attachments");
            if(attachmentsChannelId == 0){
                // The input id is derived from the MainActivity component, tying the new channel
                // to this app.
                String inputId = TvContractCompat.buildInputId(componentName);

                Channel channel = new Channel.Builder()
                        .setDisplayName("Attachments")
                        .setType("TYPE_PREVIEW")
                        .setInputId(inputId)
                        .build();

                Uri channelUri = context.getContentResolver().insert(
                        TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());

                // The insert may yield null or an empty Uri; then the id stays 0 and the logo and
                // notification steps are skipped.
                if (channelUri != null && !channelUri.equals(Uri.EMPTY)) {
                    // parseId takes the trailing numeric path segment of the returned row Uri as
                    // the channel id.
                    attachmentsChannelId = ContentUris.parseId(channelUri);
                }

            }

            if(attachmentsChannelId != 0){
                Bitmap icon = BitmapFactory.decodeResource(
                        context.getResources(), R.mipmap.ic_launcher);

                ChannelLogoUtils.storeChannelLogo(context, attachmentsChannelId, icon);
                TvContractCompat.requestChannelBrowsable(context, attachmentsChannelId);

                // The numeric channel id doubles as the notification channel id, so channel 42
                // gives notification channel "42".
                String channelId = attachmentsChannelId+"";
                String channelName = context.getString(R.string.app_name);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            attachmentsChannelId = 0L;
            Log2.warn("HandleChannels", "ContentProvider nicht verfügbar");
        }

    }

    /**
     * Scans every channel row visible to the app, projecting only the id and display name, and
     * returns the id of the first row whose display name equals channelName exactly.
     */
    private static long findChannelId(Context context, String channelName) {
        Cursor cursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI,
                new String[] {BaseColumns._ID, "display_name"}, null, null, null);
        // A null cursor or an empty result skips the loop and falls through to return 0.
        if (null != cursor && cursor.moveToFirst()) {
            do {
                Channel channel = Channel.fromCursor(cursor);
                if (channelName.equals(channel.getDisplayName())) {
                    Log2.debug("HandleChannels", "Channel already exists. Returning channel "
                            + channel.getId() + " from TV Provider.");
                    // Closed here because the early return bypasses the close below.
                    cursor.close();
                    return channel.getId();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // 0 signals "not found" to createChannel.
        return 0;
    }

    /**
     * Inserts one preview program into the stored channel; if createChannel has not set an id, the
     * program is written with channel id 0.
     */
    public static void publishProgram(Context context, String title, String description, Uri uri){
        if (!MainActivity.isAndroidTv(context)) {
            Log2.warn("HandleChannels", "ContentProvider auf Non AndroidTV nicht verfügbar");
            return;
        }

        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        ComponentName componentName = new ComponentName(context, MainActivity.class.getName());
        TvContractCompat.buildInputId(componentName);

        // The program's intent opens the given uri with ACTION_VIEW in an explicit component of
        // another package.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.google.android.tv", "com.android.tv.MainActivity"));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        // The same uri serves both as poster art and as the intent data.
        builder.setChannelId(attachmentsChannelId)
                .setType(4)
                .setTitle(title)
                .setDescription(description)
                .setPosterArtUri(uri)
                .setIntent(intent);

        context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
    }


}
