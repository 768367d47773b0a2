package pushover;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.network.PushoverHosts;
import app.network.RequestQueue;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one JSON request to the Pushover API through the app's queue: GET puts the params in the
 * query, POST in the body. Every outcome reaches the listener as a JSON object; a failure carries
 * status 0, or 412 when the server asks for a two-factor code.
 */
public class HttpRequestSender {

    public void send(Context context, int method, String url, JSONObject params, final Response.Listener<JSONObject> listener) {
        String target = PushoverHosts.resolve(url);
        JSONObject body = params;
        if (method == Request.Method.GET) {
            final Uri.Builder builder = Uri.parse(target).buildUpon();
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                builder.appendQueryParameter(key, params.optString(key));
            }
            target = builder.build().toString();
            body = null;
        }
        final JsonObjectRequest request = new JsonObjectRequest(method, target, body, listener,
                error -> listener.onResponse(toResponse(error)));
        RequestQueue.getInstance(context.getApplicationContext()).add(request);
    }

    /**
     * An HTTP error with a JSON body is handed on as that body; a failure without one becomes
     * status 0 with the failure's text as its error.
     */
    static JSONObject toResponse(VolleyError error) {
        final NetworkResponse response = error.networkResponse;
        try {
            if (response != null && response.data != null) {
                try {
                    final JSONObject answer = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                    if (response.statusCode == 412) {
                        answer.put("status", 412);
                    }
                    return answer;
                } catch (JSONException notJson) {
                    // falls through to the plain failure below
                }
            }
            return new JSONObject()
                    .put("status", 0)
                    .put("errors", new JSONArray().put(String.valueOf(error)))
                    .put("disabled_for_licensing", false);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
