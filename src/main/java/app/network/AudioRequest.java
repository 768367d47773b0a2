/*
 * Volley GET request for a sound file's raw bytes, sent to the host that PushoverHosts picks. A
 * failure only logs a warning under the request's tag.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.purchase.Log2;

/**
 * Loads a sound file as bytes. Without a listener it only fills Volley's cache.
 */
public class AudioRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;

    public AudioRequest(String tag, String url) {
        this(tag, url, null);
    }

    public AudioRequest(final String tag, final String url, Response.Listener<byte[]> listener) {
        // The request goes to the rewritten URL, but the warning shows the original one, so the
        // log names the address the caller asked for.
        super(Method.GET, PushoverHosts.resolve(url),
                error -> Log2.warn(tag, "Ton konnte nicht geladen werden: " + url + " " + error));
        this.listener = listener;
        setTag(tag);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] data) {
        if (listener != null) {
            listener.onResponse(data);
        }
    }
}
