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

    static long lastSourceId;

    public static void createChannel(Context context){
        if (!MainActivity.isAndroidTv(context)) {
            Log2.warn("HandleChannels", "ContentProvider auf Non AndroidTV nicht verfügbar");
            return;
        }

        try {
            ComponentName componentName = new ComponentName(context, MainActivity.class.getName());

            lastSourceId = findChannelId(context, "Attachments");
            if(lastSourceId == 0){
                String inputId = TvContractCompat.buildInputId(componentName);

                Channel channel = new Channel.Builder()
                        .setDisplayName("Attachments")
                        .setType("TYPE_PREVIEW")
                        .setInputId(inputId)
                        .build();

                Uri channelUri = context.getContentResolver().insert(
                        TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());

                if (channelUri != null && !channelUri.equals(Uri.EMPTY)) {
                    lastSourceId = ContentUris.parseId(channelUri);
                }

            }

            if(lastSourceId != 0){
                Bitmap icon = BitmapFactory.decodeResource(
                        context.getResources(), R.mipmap.ic_launcher);

                ChannelLogoUtils.storeChannelLogo(context, lastSourceId, icon);
                TvContractCompat.requestChannelBrowsable(context, lastSourceId);

                String channelId = lastSourceId+"";
                String channelName = context.getString(R.string.app_name);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            lastSourceId = 0L;
            Log2.warn("HandleChannels", "ContentProvider nicht verfügbar");
        }

    }

    private static long findChannelId(Context context, String channelName) {
        Cursor cursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI,
                new String[] {BaseColumns._ID, "display_name"}, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            do {
                Channel channel = Channel.fromCursor(cursor);
                if (channelName.equals(channel.getDisplayName())) {
                    Log2.debug("HandleChannels", "Channel already exists. Returning channel "
                            + channel.getId() + " from TV Provider.");
                    cursor.close();
                    return channel.getId();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    public static void publishProgram(Context context, String title, String description, Uri uri){
        if (!MainActivity.isAndroidTv(context)) {
            Log2.warn("HandleChannels", "ContentProvider auf Non AndroidTV nicht verfügbar");
            return;
        }

        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        ComponentName componentName = new ComponentName(context, MainActivity.class.getName());
        TvContractCompat.buildInputId(componentName);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.google.android.tv", "com.android.tv.MainActivity"));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        builder.setChannelId(lastSourceId)
                .setType(4)
                .setTitle(title)
                .setDescription(description)
                .setPosterArtUri(uri)
                .setIntent(intent);

        context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
    }


}
