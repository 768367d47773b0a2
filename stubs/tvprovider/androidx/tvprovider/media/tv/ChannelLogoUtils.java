/*
 * Stand-in for androidx.tvprovider (not served by any reachable registry): stores a channel's
 * logo through the platform's TvContract logo URI.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class ChannelLogoUtils {

    private ChannelLogoUtils() {
    }

    /**
     * Returns whether the logo was written.
     */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("ChannelLogoUtils", "Failed to store the logo of channel " + channelId, e);
            return false;
        }
    }
}
