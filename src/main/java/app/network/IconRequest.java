package app.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import app.purchase.Log2;

/**
 * Loads an icon or attachment image. Without a listener it only fills Volley's cache.
 */
public class IconRequest extends ImageRequest {

    public IconRequest(String tag, String url) {
        this(tag, url, null);
    }

    public IconRequest(final String tag, final String url, Response.Listener<Bitmap> listener) {
        super(PushoverHosts.resolve(url), listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                error -> Log2.warn(tag, "Bild konnte nicht geladen werden: " + url + " " + error));
        setTag(tag);
    }
}
