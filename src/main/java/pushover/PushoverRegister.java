/*
 * Talks to the Pushover HTTP API using credentials and ids kept in PreferenceStore. The calls
 * depend on each other in order. login stores "secret", registerDevice needs that secret and
 * stores "device_id", and fetchMessages needs both. Each call builds a JSONObject, sends it
 * through HttpRequestSender with a listener, and reports through PushoverCallback. Every failure
 * reaches the callback as text through onError. fetchMessages also preloads sounds and icons,
 * stores the messages in AppDatabase, and then acknowledges the highest message id.
 */
package pushover;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.purchase.Log2;
import app.purchase.PreferenceStore;

import com.android.volley.Request;
import com.android.volley.Response;

import de.syronor.pushtv.R;
import de.syronor.pushtv.database.AppDatabase;

import push.Message2;

import java.util.ArrayList;
import java.util.List;

import app.network.AudioRequest;
import app.network.IconRequest;
import app.network.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushoverRegister {
    private final Context context;
    /**
     * Read keys are secret, device_id, email, password, tfa, device and desktopclient. The
     * responses write secret, device_id, is_desktop_licensed and default_sound, and clear password
     * and tfa.
     */
    private final PreferenceStore settings;

    public PushoverRegister(Context context) {
        this.context = context;
        this.settings = new PreferenceStore(context);
    }

    // Reports the highest received message id so the server deletes the messages up to it.
    private void updateHighestMessage(PushoverCallback callback, String secret, String deviceId, long highestId) {
        String url = "https://api.pushover.net/1/devices/" + deviceId + "/update_highest_message.json";

        try {
            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("secret", secret);
            jsonParams.put("message", String.valueOf(highestId));
            Log2.debug("PushoverRegister", "Lösche highestId: " + highestId);

            // Acts only on status 0. Any other status leaves the callback silent, so a successful
            // acknowledgement produces no callback at all.
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject responseObject) {
                            try {
                                int status = responseObject.getInt("status");
                                if (status == 0) {
                                    JSONArray errors = responseObject.getJSONArray("errors");
                                    Log2.error("PushoverRegister", "errors: " + errors);
                                    // All errors are logged, but only the first entry of the
                                    // errors array is passed on. An empty array throws
                                    // JSONException here, and the catch below reports that
                                    // instead.
                                    callback.onError("Meldungen konnten nicht vom Server gelöscht werden: " + errors.get(0).toString());
                                    return;
                                }
                            } catch (JSONException ex) {
                                // A response without "status", or a failure response without an
                                // "errors" array, ends up here as the exception text.
                                callback.onError(ex.toString());
                            }
                        }
                    };

            HttpRequestSender httpRequestSender = new HttpRequestSender();
            httpRequestSender.send(context, Request.Method.POST, url, jsonParams, listener);
        } catch (JSONException ex) {
            callback.onError(ex.toString());
        }
    }

    /**
     * Used for a nested "errors" object. It passes no prefix, so the nested text is not prefixed a
     * second time.
     */
    private String formatErrors(JSONObject responseObject) {
        return formatErrorDetails(responseObject, null);
    }

    /**
     * Each section reads one key in its own try block. A missing or wrongly typed key throws a
     * JSONException that is swallowed, so only the fields present add text. Example:
     * {"errors":["a","b"],"user":"invalid"} with prefix "P" gives "P Fehler a Fehler b User
     * invalid ".
     */
    private String formatErrorDetails(JSONObject responseObject, String prefix) {
        final StringBuilder sb = new StringBuilder();
        if(prefix != null) {
            sb.append(prefix).append(' ');
        }
        try {
            JSONArray errors = responseObject.getJSONArray("errors");
            for(int i = 0; i < errors.length(); i++) {
                String error = errors.getString(i);
                Log2.error("PushoverRegister", "errors[" + i + "]: " + error);
                sb.append("Fehler ").append(error).append(' ');
            }
        } catch (JSONException ex) {
        }
        // getJSONArray and getJSONObject throw for each other's type, so for a given response at
        // most one of the two "errors" branches adds text. An object form is formatted
        // recursively, for example its email or name fields.
        try {
            JSONObject errors = responseObject.getJSONObject("errors");
            sb.append("Fehler ").append(formatErrors(errors)).append(' ');
        } catch (JSONException ex) {
        }
        try {
            String email = responseObject.getString("email");
            Log2.error("PushoverRegister", "errors.email: " + email);
            sb.append("EMail ").append(email);
        } catch (JSONException ex) {
        }
        try {
            JSONArray name = responseObject.getJSONArray("name");
            for(int i = 0; i < name.length(); i++) {
                String n = name.getString(i);
                Log2.error("PushoverRegister", "errors.name[" + i + "]: " + n);
                sb.append("Name ").append(n).append(' ');
            }
        } catch (JSONException ex) {
        }
        try {
            String user = responseObject.getString("user");
            Log2.error("PushoverRegister", "errors.user: " + user);
            sb.append("User ").append(user).append(' ');
        } catch (JSONException ex) {
        }
        try {
            String message = responseObject.getString("message");
            Log2.error("PushoverRegister", "errors.message: " + message);
            // The message is preceded by a space, separate from whatever text came before.
            sb.append(" ").append(message);
        } catch (JSONException ex) {
        }
        return sb.toString();
    }

    /**
     * Both preconditions are checked before any request. A missing preference reads as "" and is
     * therefore treated as empty.
     */
    public void fetchMessages(PushoverCallback callback) {
        final String secret = settings.readString("secret", "");
        final String deviceId = settings.readString("device_id", "");
        if (secret.length() == 0) {
            callback.onError("Interner Fehler: secret darf nicht leer sein.");
            return;
        }
        if (deviceId.length() == 0) {
            callback.onError("Interner Fehler: device_id darf nicht leer sein.");
            return;
        }

        try {
            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("device_id", deviceId);
            jsonParams.put("secret", secret);

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject responseObject) {
                            try {
                                // Status 0 marks failure. Any other value is treated as success
                                // and the body is parsed.
                                final int status = responseObject.getInt("status");
                                if (status == 0) {
                                    final JSONArray errors = responseObject.getJSONArray("errors");
                                    Log2.error("PushoverRegister", "errors: " + errors);
                                    // This key must be present in a failure response. If it is
                                    // missing, getBoolean throws, the outer catch takes over, and
                                    // the callback gets the exception text rather than the
                                    // formatted server errors.
                                    final boolean disabledForLicensing = responseObject.getBoolean("disabled_for_licensing");
                                    if (disabledForLicensing) {
                                        final String text = context.getString(R.string.pushover_nicht_lizensiert);
                                        // The localized licensing text is joined directly to the
                                        // JSON text of the raw errors array.
                                        callback.onError(text + errors);
                                        return;
                                    }
                                    callback.onError(formatErrorDetails(responseObject, "Meldungen konnten nicht vom Server geladen werden.\n\nFehlermeldung vom Server:"));
                                    return;
                                }

                                // "user" and "device" are required objects, and a missing one
                                // aborts parsing into onError. Their inner fields fall back to
                                // defaults instead: is_desktop_licensed to false and default_sound
                                // to "po.mp3".
                                final JSONObject userObject = responseObject.getJSONObject("user");
                                boolean isDesktopLicensed = false;
                                try {
                                    isDesktopLicensed = userObject.getBoolean("is_desktop_licensed");
                                } catch (JSONException ex) {
                                }
                                settings.writeBoolean("is_desktop_licensed", isDesktopLicensed);

                                final JSONObject deviceObject = responseObject.getJSONObject("device");
                                String defaultSound = "po.mp3";
                                try {
                                    defaultSound = deviceObject.getString("default_sound");
                                } catch (JSONException ex) {
                                }
                                settings.writeString("default_sound", defaultSound);

                                final List<Message2> currentMessages = new ArrayList<>();
                                // highestId starts at 0. With an empty messages array, 0 is sent
                                // as the highest id. Example: ids 5, 9 and 7 give highestId 9.
                                long highestId = 0;
                                JSONArray messages = responseObject.getJSONArray("messages");
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject message = messages.getJSONObject(i);
                                    // getLong throws when a message has no "id", which discards
                                    // the whole batch into onError. Because of this, the optLong
                                    // below always reads the same value.
                                    highestId = Math.max(highestId, message.getLong("id"));

                                    long id = message.optLong("id", 0);
                                    String content = message.optString("message", "<empty>");
                                    String iconName = message.optString("icon", "");
                                    // An icon name "x" becomes ".../icons/x.png". An empty name
                                    // stays empty and is still stored and passed to IconRequest.
                                    if(iconName.length() > 0) {
                                        iconName = "https://api.pushover.net/icons/" + iconName + ".png";
                                    }
                                    String app = message.optString("app", null);
                                    String title = message.optString("title", null);
                                    // A missing sound becomes "po.mp3". A name such as "bike"
                                    // becomes "bike.mp3", and a name already ending in ".mp3" is
                                    // left unchanged.
                                    String soundName = message.optString("sound", "po");
                                    if(!soundName.endsWith(".mp3")) {
                                        soundName = soundName + ".mp3";
                                    }
                                    String soundUrl = "https://api.pushover.net/sounds/" + soundName;
                                    int priority = message.optInt("priority", 0);
                                    // Any non-zero html flag counts as true.
                                    Boolean html = message.optInt("html", 0) != 0;

                                    // The three attachment fields stay null when a message has no
                                    // attachment object.
                                    JSONObject attachment = message.optJSONObject("attachment");
                                    String attachmentId = null;
                                    String attachmentUrl = null;
                                    String attachmentContentType = null;
                                    if(attachment != null) {
                                        attachmentId = attachment.optString("id", null);
                                        attachmentUrl = attachment.optString("url", null);
                                        attachmentContentType = attachment.optString("content_type", null);
                                    }

                                    // Preload sound, icon and attachment
                                    RequestQueue.getInstance(context.getApplicationContext()).add(new AudioRequest("PushoverRegister", soundUrl));
                                    RequestQueue.getInstance(context.getApplicationContext()).add(new IconRequest("PushoverRegister", iconName));
                                    if(attachmentUrl != null) {
                                        // The bitmap delivered to this listener is discarded. The
                                        // request is issued only for the preload.
                                        Response.Listener<Bitmap> imageListener = new Response.Listener<Bitmap>() {
                                            @Override
                                            public void onResponse(Bitmap response) {
                                            }
                                        };
                                        RequestQueue.getInstance(context.getApplicationContext()).add(new IconRequest("PushoverRegister", attachmentUrl, imageListener));
                                    }

                                    Message2 currentMessage = new Message2(id, content, title, app, iconName, soundUrl, priority, html, attachmentId, attachmentUrl, attachmentContentType);
                                    currentMessages.add(currentMessage);

                                    Log2.debug("PushoverRegister", "message: " + message);
                                }

                                // The insert is handed to AsyncTask's executor and is not awaited.
                                // As a result, onMessages below can run before the rows are
                                // stored.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDatabase.getInstance(context).getMessageDao().insertAll(currentMessages);
                                    }
                                });

                                // The acknowledgement goes out before the callback receives the
                                // messages. Its errors arrive later, through onError, possibly
                                // after onMessages has already run.
                                updateHighestMessage(callback, secret, deviceId, highestId);

                                callback.onMessages(currentMessages);

                        } catch (JSONException ex) {
                            callback.onError(ex.toString());
                        }
                    }
                 };

            HttpRequestSender httpRequestSender = new HttpRequestSender();
            httpRequestSender.send(context, Request.Method.GET, "https://api.pushover.net/1/messages.json", jsonParams, listener);
        } catch (JSONException ex) {
            callback.onError(ex.toString());
        }
    }

    /**
     * A stored secret counts as logged in: onSuccess is called without any request. A fresh login
     * therefore needs the secret cleared first.
     */
    public void login(PushoverCallback callback) {
        final String secret = this.settings.readString("secret", "");
        if(secret.length() != 0) {
            callback.onSuccess();
            return;
        }

        final String email = this.settings.readString("email", "");
        final String password = this.settings.readString("password", "");
        final String twofa = this.settings.readString("tfa", "");
        // Email and password are required. The two-factor code is optional and is sent as "twofa"
        // only when non-empty.
        if((email.length() == 0) || (password.length() == 0)) {
            callback.onError("Interner Fehler: Email und Passwort nicht gesetzt.");
            return;
        }

        try {
            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("email", email);
            jsonParams.put("password", password);
            if(twofa.length() != 0) {
                jsonParams.put("twofa", twofa);
            }

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject responseObject) {
                            try {
                                // Both 0 and 412 are failures. The literal "need2FA" is how
                                // callers learn they must supply a code in "tfa" and call login
                                // again.
                                if (responseObject.getInt("status") == 0 || responseObject.getInt("status") == 412) {
                                    // 412: a two-factor code is required
                                    if (responseObject.getInt("status") == 412) {
                                        callback.onError("need2FA");
                                        return;
                                    }

                                    callback.onError(formatErrorDetails(responseObject, context.getString(R.string.pushover_connection_error)));
                                    return;
                                }
                                // On success the secret is stored, and password and tfa are
                                // blanked, so later login calls return early at the top.
                                String secret = responseObject.getString("secret");
                                settings.writeString("secret", secret);
                                settings.writeString("password", "");
                                settings.writeString("tfa", "");
                                callback.onSuccess();
                            } catch (JSONException ex) {
                                callback.onError(ex.toString());
                        }
                    }
                };

            HttpRequestSender httpRequestSender = new HttpRequestSender();
            httpRequestSender.send(context, Request.Method.POST, "https://api.pushover.net/1/users/login.json", jsonParams, listener);
        } catch (JSONException ex) {
            callback.onError(ex.toString());
        }
    }

    public void registerDevice(PushoverCallback callback) {
        final String secret = settings.readString("secret", "");
        final String deviceId = settings.readString("device_id", "");
        // The "os" value is chosen only by the desktopclient preference.
        final String os = settings.readBoolean("desktopclient", false) ? "R" : "O";
        // The order of checks matters. A missing secret is reported before an existing device_id
        // short-circuits to onSuccess, and a device name is needed only when a new registration
        // will actually be sent.
        if (secret.length() == 0) {
            callback.onError("Interner Fehler: Nicht angemeldet.");
            return;
        }
        if (deviceId.length() != 0) {
            callback.onSuccess();
            return;
        }
        final String device = settings.readString("device", "");
        if (device.length() == 0) {
            callback.onError("Interner Fehler: Device Name nicht gesetzt.");
            return;
        }

        try {
            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("secret", secret);
            jsonParams.put("name", device);
            jsonParams.put("os", os);

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject responseObject) {
                            try {
                                    // Status 0 becomes a formatted error. Otherwise the returned
                                    // "id" is stored as device_id, which fetchMessages requires.
                                    if (responseObject.getInt("status") == 0) {
                                    callback.onError(formatErrorDetails(responseObject, context.getString(R.string.pushover_connection_error)));
                                    return;
                                    }
                                    String id = responseObject.getString("id");
                                    settings.writeString("device_id", id);
                                    callback.onSuccess();
                                } catch (JSONException ex) {
                                    callback.onError(ex.toString());
                            }
                        }
                    };

            HttpRequestSender httpRequestSender = new HttpRequestSender();
            httpRequestSender.send(context, Request.Method.POST, "https://api.pushover.net/1/devices.json", jsonParams, listener);
        } catch (JSONException ex) {
            callback.onError(ex.toString());
        }
    }
}
