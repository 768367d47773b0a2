/*
 * Robolectric tests that drive the login, two-factor and device registration screens against a
 * local Pushover server. Each test starts that server, wraps it in an AppHost, and tearDown stops
 * it. Each test clicks through the screens and waits on host.await until a screen finishes or a
 * toast appears. It then checks what the shared settings hold: email, secret, password, tfa and
 * device_id. The two-factor test starts MainActivity first, so each finished screen's result can
 * be handed back with returnTo and MainActivity can start the next screen in the chain.
 */
package de.syronor.pushtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.purchase.PreferenceStore;
import de.syronor.pushtv.ui.LoginActivity;
import de.syronor.pushtv.ui.MainActivity;
import de.syronor.pushtv.ui.RegisterActivity;
import de.syronor.pushtv.ui.TwoFactorActivity;
import pushoverstub.PushoverServer;

/** Login, two-factor code and device registration against the Pushover stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Assigned in each test rather than here, because each test starts the server with its own
     * account; the third argument is null for an account without two-factor, or the code the
     * server expects.
     */
    private AppHost host;
    /**
     * Reads the settings the screens write; a default such as "x" lets an expected "" pass only
     * when readString does not fall back to that default.
     */
    private final PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loginChecksFieldsAndStoresTheSecret() {
        host = new AppHost(PushoverServer.start("tv@example.com", "pw", null));
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Wrong fields are marked and nothing is sent: a sent login would store the email and
        // bring the server's answer.
        ok(login, "", "");
        // Both empty fields are marked.
        assertNotNull(field(login, R.id.input_email).getError());
        assertNotNull(field(login, R.id.input_password).getError());
        // An email without "@" is still refused, while a non-empty password now passes.
        ok(login, "tv.example.com", "pw");
        assertNotNull(field(login, R.id.input_email).getError());
        assertNull(field(login, R.id.input_password).getError());
        // Lets time pass in which a server answer would have arrived; the latest toast must still
        // be the local error, and the count of 2 is one toast per refused click.
        host.settle(300);
        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", prefs.readString("email", ""));

        // A failure without an answer is shown as such; a wrong password shows the server's error.
        System.setProperty("pushover.api.url", "http://127.0.0.1:1");
        ok(login, "tv@example.com", "pw");
        host.await("no server", () -> ShadowToast.getTextOfLatestToast().contains("com.android.volley"));
        // Points the app back at the running server for the remaining clicks.
        System.setProperty("pushover.api.url", host.server.apiUrl());
        ok(login, "tv@example.com", "wrong");
        host.await("server error", () -> ShadowToast.getTextOfLatestToast().contains("invalid email or password"));
        // A refused login stores no secret.
        assertEquals("", prefs.readString("secret", ""));
        // The refused password is not kept in the settings, so no later start fills it in.
        assertEquals("", prefs.readString("password", "x"));

        // The right password ends the screen with RESULT_OK, keeps the secret and email, and
        // leaves the password empty.
        ok(login, "tv@example.com", "pw");
        host.await("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(prefs.readString("secret", "").length() > 0);
        assertEquals("", prefs.readString("password", "x"));
        assertEquals("tv@example.com", prefs.readString("email", ""));
    }

    @Test
    public void twoFactorAccountGoesOnToTwoFactorActivity() {
        host = new AppHost(PushoverServer.start("tv@example.com", "pw", "424242"));
        // MainActivity comes first so there is a caller that receives each screen's result and
        // starts the next one.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LoginActivity login = host.launchNext(LoginActivity.class);
        ok(login, "tv@example.com", "pw");
        // The password alone does not complete a two-factor login, yet the login screen finishes
        // and hands over to MainActivity.
        host.await("412", login::isFinishing);
        returnTo(main, login);

        final TwoFactorActivity twoFactor = host.launchNext(TwoFactorActivity.class);
        final EditText code = field(twoFactor, R.id.input_tfa);
        // An empty code is marked with an error.
        twoFactor.findViewById(R.id.btn_ok).performClick();
        assertNotNull(code.getError());
        code.setText("424242");
        twoFactor.findViewById(R.id.btn_ok).performClick();
        host.await("login", twoFactor::isFinishing);
        assertTrue(prefs.readString("secret", "").length() > 0);
        // Neither the code nor the password is left in the settings once the secret is stored.
        assertEquals("", prefs.readString("tfa", "x"));
        assertEquals("", prefs.readString("password", "x"));

        // Logged in, MainActivity goes on to registration.
        returnTo(main, twoFactor);
        host.launchNext(RegisterActivity.class);
    }

    @Test
    public void registerStoresTheDeviceIdOrShowsTheServerError() {
        host = new AppHost(PushoverServer.start("tv@example.com", "pw", null));
        // Stores the account's credentials without a device name, so RegisterActivity can be
        // started directly.
        host.signIn("tv@example.com", "pw", null);
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        final EditText name = field(register, R.id.input_device);

        // The server refuses this name; its message is shown in a toast and no device id is
        // stored.
        name.setText("Living Room");
        register.findViewById(R.id.btn_ok).performClick();
        host.await("server error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Name is invalid"));
        assertEquals("", prefs.readString("device_id", ""));

        // The same name with a hyphen in place of the space is accepted, and the screen finishes.
        name.setText("Living-Room");
        register.findViewById(R.id.btn_ok).performClick();
        host.await("registered", register::isFinishing);
        assertTrue(prefs.readString("device_id", "").length() > 0);
    }

    private static EditText field(Activity activity, int id) {
        // Casts to EditText through the call's generic return type; an id of another view type
        // throws ClassCastException.
        return activity.findViewById(id);
    }

    /**
     * Fills both login fields and clicks OK; it works on any activity whose layout has
     * input_email, input_password and btn_ok.
     */
    private static void ok(Activity activity, String email, String password) {
        field(activity, R.id.input_email).setText(email);
        field(activity, R.id.input_password).setText(password);
        activity.findViewById(R.id.btn_ok).performClick();
    }

    /** Hands a finished screen's result back to the activity that started it, as Android does. */
    private static void returnTo(Activity caller, Activity finished) {
        // Robolectric matches the finished screen's start intent against the caller's recorded
        // startActivityForResult calls to find the request code, then calls onActivityResult with
        // that code, result and data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
