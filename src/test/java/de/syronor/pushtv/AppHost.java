package de.syronor.pushtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.purchase.PreferenceStore;
import de.syronor.pushtv.database.AppDatabase;
import push.Message2;
import pushover.PushoverCallback;
import pushover.PushoverRegister;
import pushoverstub.PushoverServer;

/**
 * Plays the Android host's part for the tests and the start: points the app at a Pushover server
 * stand-in, creates and runs the services the app starts, and waits for work on other threads.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PushoverServer server;
    /** Every connection state BootTask reports, in order. */
    public final List<Boolean> states = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost(PushoverServer server) {
        this.server = server;
        System.setProperty("pushover.api.url", server.apiUrl());
        System.setProperty("pushover.client.url", server.clientUrl());
        // The app's singletons outlive a test; Robolectric closes each test's databases and
        // drops the main looper's pending messages, such as the hiding of a shown overlay.
        clearStatic(AppDatabase.class.getName(), "instance");
        clearStatic(app.network.RequestQueue.class.getName(), "instance");
        clearStatic("app.toast.Toaster", "instance");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getBooleanExtra("checkConnectionAnswer", false));
            }
        }, new IntentFilter("checkConnectionAnswer"));
    }

    private static void clearStatic(String owner, String name) {
        try {
            final Field field = Class.forName(owner).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers each pending service start to its service, creating the service first. */
    @SuppressWarnings("unchecked")
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        final ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    public void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        server.stop();
    }

    /** Logs in (and registers the device when named) through the app's own Pushover client. */
    public void signIn(String email, String password, String device) {
        final PreferenceStore prefs = new PreferenceStore(app);
        prefs.writeString("email", email);
        prefs.writeString("password", password);
        prefs.writeString("device", device);
        final PushoverCallback failing = new PushoverCallback() {
            public void onError(String error) {
                throw new AssertionError(error);
            }

            public void onSuccess() {
            }

            public void onMessages(List<Message2> messages) {
            }
        };
        new PushoverRegister(app).login(failing);
        await("login", () -> !prefs.readString("secret", "").isEmpty());
        if (device != null) {
            new PushoverRegister(app).registerDevice(failing);
            await("device", () -> !prefs.readString("device_id", "").isEmpty());
        }
    }

    /** The stand-in pings only logged-in sockets; each ping comes back as a "connected" report. */
    public void awaitLogin() {
        await("login", () -> {
            server.sendPing();
            return states.stream().filter(s -> s).count() >= 2;
        });
    }

    public boolean disconnected() {
        return !states.isEmpty() && !states.get(states.size() - 1);
    }

    /** The stored messages; Room refuses queries on the main thread. */
    public List<Message2> stored() {
        return CompletableFuture.supplyAsync(() -> AppDatabase.getInstance(app).getMessageDao().getAll()).join();
    }

    /** The messages the stand-in still holds for the stored device. */
    public int pending() {
        final PreferenceStore prefs = new PreferenceStore(app);
        return call("GET", "/1/messages.json?secret=" + prefs.readString("secret", "")
                + "&device_id=" + prefs.readString("device_id", ""), null).optJSONArray("messages").length();
    }

    /** Puts a message in through Pushover's public send call; form holds message, title, .... */
    public void send(String form) {
        call("POST", "/1/messages.json", "token=" + server.appToken() + "&user=" + server.userKey() + "&" + form);
    }

    private JSONObject call(String method, String path, String form) {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    public void await(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the other threads' work arrive for a while. */
    public void settle(long millis) {
        final long end = System.currentTimeMillis() + millis;
        await("nothing", () -> System.currentTimeMillis() > end);
    }

    /** The next activity the app started, launched as Android would. */
    public <T extends Activity> T launchNext(Class<T> type) {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** How often the app has logged this message under this tag. */
    public static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String visibleText(View view) {
        final StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
