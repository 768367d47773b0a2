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

import h1.c_2;
import h1.d_2;
import h1.f_2;
import h1.g_2;

public class TvChannelHelper {

    static long lastSourceId;

    public static void createChannel(Context context){
        if (!MainActivity.isAndroidTv(context)) {
            Logger.c("HandleChannels", "ContentProvider auf Non AndroidTV nicht verfügbar");
            return;
        }

        try {
            ComponentName componentName = new ComponentName(context, MainActivity.class.getName());

            lastSourceId = findChannelId(context, "Attachments");
            if(lastSourceId == 0){
                String intentUri = g_2.a(componentName);

                c_2 channelProgram = new c_2.a_2()
                        .j("Attachments")
                        .E("TYPE_PREVIEW")
                        .m(intentUri)
                        .a();

                Uri channelPath = context.getContentResolver().insert(
                        g_2.a_2.a, channelProgram.e());

                if (channelPath != null && !channelPath.equals(Uri.EMPTY)) {
                    lastSourceId = ContentUris.parseId(channelPath);
                }

            }

            if(lastSourceId != 0){
                Bitmap icon = BitmapFactory.decodeResource(
                        context.getResources(), R.mipmap.ic_launcher);

                d_2.a(context, lastSourceId, icon);
                g_2.b(context, lastSourceId);

                String channelId = lastSourceId+"";
                String channelName = context.getString(R.string.app_name);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            lastSourceId = 0L;
            Logger.c("HandleChannels", "ContentProvider nicht verfügbar");
        }

    }

    private static long findChannelId(Context context, String channelName) {
        Cursor cursor = context.getContentResolver().query(g_2.a_2.a,
                new String[] {BaseColumns._ID, "display_name"}, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            do {
                c_2 channel = c_2.a(cursor);
                if (channelName.equals(channel.b())) {
                    Logger.a("HandleChannels", "Channel already exists. Returning channel "
                            + channel.c() + " from TV Provider.");
                    return channel.c();
                }
            } while (cursor.moveToNext());
        }
        return 0;
    }

    public static void publishProgram(Context context, String text, String dateInfo, Uri uri){
        if (!MainActivity.isAndroidTv(context)) {
            Logger.c("HandleChannels", "ContentProvider auf Non AndroidTV nicht verfügbar");
            return;
        }

        f_2.a_2 builder = new f_2.a_2();
        ComponentName componentName = new ComponentName(context, MainActivity.class.getName());
        g_2.a(componentName);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.google.android.tv", "com.android.tv.MainActivity"));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        builder.h(lastSourceId)
                .f(4)
                .c(text)
                .a(dateInfo)
                .b(uri)
                .d(intent);

        context.getContentResolver().insert(g_2.b_2.a, builder.g().b());
    }


}
