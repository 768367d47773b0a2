package de.syronor.pushtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost(PushoverServer server) {
        this.server = server;
        System.setProperty("pushover.api.url", server.apiUrl());
        System.setProperty("pushover.client.url", server.clientUrl());
        // The app's singletons outlive a test; Robolectric closes each test's databases.
        clearStatic(AppDatabase.class, "instance");
        clearStatic(app.network.RequestQueue.class, "instance");
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            final Field field = owner.getDeclaredField(name);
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
            public void onError2(String error) {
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
