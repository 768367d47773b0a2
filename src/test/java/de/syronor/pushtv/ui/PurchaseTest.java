/*
 * Robolectric tests of MainActivity's purchase paths, where the installer package name set in
 * launch() decides the store: no installer in two tests, the Amazon Appstore in the other two.
 * Each test starts a local Pushover server and the activity through launch(), which fills the
 * shared host and controller fields. It then feeds store answers into a billing client's listener,
 * either by calling onPurchasesUpdated2 or by a Play broadcast. It checks the resulting dialogs,
 * the infoText status and the "restmenge" count in PreferenceStore. Every test ends with
 * host.stop(), so the next launch() starts from a new server.
 */
package de.syronor.pushtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.billing.BillingImplGoogle;
import app.purchase.MainViewController;
import app.purchase.PreferenceStore;
import billing.Purchase2;
import billing2.AmazonBilling;
import de.syronor.pushtv.AppHost;
import de.syronor.pushtv.R;
import pushoverstub.PushoverServer;

/** The billing client chosen by installer, the store answering unpaid, purchases a test passes in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Set by launch() and stopped at the end of each test; helpers reach the app and its log
     * through it.
     */
    private AppHost host;
    /**
     * Kept from launch() so a test can recreate the activity, as the Amazon test does.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void noInstallerTakesGooglePlayAndStaysInDemoMode() throws Exception {
        // A fresh process: the error dialog is shown once per process.
        ReflectionHelpers.setStaticField(MainActivity.class, "showPlayServicesErrors", true);
        // No installer package is set, so the activity cannot take the Amazon client.
        final MainActivity activity = launch(null);
        // Reads the latest dialog, so this must run before the store's connection dialog replaces
        // it.
        assertTrue(dialogText().contains("Google Play services"));
        // host.await is used here, unlike the single read on the next line, which then checks the
        // same text for the store message.
        host.await("status text", () -> text(activity).contains("Demo Modus"));
        assertTrue(text(activity).contains("Der Google Play Store oder Amazon Appstore ist nicht zu erreichen"));

        // A Google client built by the test, reporting to a fresh MainViewController's listener;
        // idling the main looper lets its setup answer arrive.
        final BillingImplGoogle google = new BillingImplGoogle(activity, new MainViewController(activity).getListener());
        shadowOf(Looper.getMainLooper()).idle();
        // Per Play Billing, 3 means BILLING_UNAVAILABLE, as Play services are absent under
        // Robolectric.
        assertEquals(3, google.getResponseCode()); // BILLING_UNAVAILABLE
        // With no installer, the message names both stores; with the Amazon installer (next test)
        // it names the Amazon Appstore alone.
        assertEquals(activity.getString(R.string.verbindung_app_store, "Google Play Store oder Amazon Appstore"), dialogLine(1));
        host.stop();
    }

    @Test
    public void amazonSetupFailsThenPurchaseDialogAndUnlimitedPurchase() throws Exception {
        MainActivity activity = launch("com.amazon.venezia");
        assertTrue(activity.getBillingClient() instanceof AmazonBilling);
        // Moves the main looper's clock ten seconds on, so delayed tasks of the Amazon setup run
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.verbindung_app_store, "Amazon Appstore"), dialogLine(1));

        // With the Amazon installer, clicking btnGooglePlay still shows the fragment tagged
        // acquireFragment, here stating that nothing can be bought.
        activity.findViewById(R.id.btnGooglePlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment acquire = (DialogFragment) activity.getFragmentManager().findFragmentByTag("acquireFragment");
        assertTrue(acquire.isVisible());
        // visibleText ends each line with a newline, so a single-line dialog reads as its text
        // plus "\n".
        assertEquals(activity.getString(R.string.acquire_nicht_verfuegbar) + "\n", AppHost.visibleText(acquire.getView()));

        // Recreated, the activity gets the dialog back from the framework; it serves the new one.
        activity = controller.recreate().get();
        // The old fragment reference belongs to the destroyed activity, so the fragment is looked
        // up again by tag.
        acquire = (DialogFragment) activity.getFragmentManager().findFragmentByTag("acquireFragment");
        assertEquals(activity.getString(R.string.acquire_nicht_verfuegbar) + "\n", AppHost.visibleText(acquire.getView()));

        // Response 0 with an unlimited_access_pushtv purchase updates the open dialog and the
        // status, and sets restmenge to 1000.
        activity.getBillingClient().onPurchasesUpdated2(0, Collections.singletonList(
                new Purchase2("o1", "o1", "unlimited_access_pushtv", "token-u", 0, false)));
        assertTrue(AppHost.visibleText(acquire.getView()).contains("freigeschaltet"));
        assertTrue(text(activity).contains("unlimitierten Modus"));
        // 1000 is the unlimited count; SettingsActivityTest hides the restmenge entry at that
        // value.
        assertEquals(1000, new PreferenceStore(activity).readInt("restmenge", 0));
        host.stop();
    }

    @Test
    public void testPurchaseIsConsumedOncePerToken() throws Exception {
        final MainActivity activity = launch("com.amazon.venezia");
        // Baseline, as the log count runs from the launch on.
        final long connects = storeConnects();
        // Two purchases with distinct tokens, t1 and t2, each to be consumed.
        activity.getBillingClient().onPurchasesUpdated2(0, Collections.singletonList(testPurchase("t1")));
        activity.getBillingClient().onPurchasesUpdated2(0, Collections.singletonList(testPurchase("t2")));
        // An error code shows the error dialog, and the purchases held are handed on again.
        activity.getBillingClient().onPurchasesUpdated2(6, null);
        // Code 6 puts "Zahlung wurde abgelehnt" on the dialog's second line.
        assertEquals("Zahlung wurde abgelehnt", dialogLine(1));
        // One connect per held purchase, since each consumption is asked for while the store is
        // not connected.
        assertEquals(2, storeConnects() - connects);

        // Only the listener's consume callback, given the token, changes the count; after t1 it is
        // 5.
        new MainViewController(activity).getListener().onConsumeFinished(0, "t1");
        assertEquals(5, new PreferenceStore(activity).readInt("restmenge", 0));
        host.stop();
    }

    @Test
    public void googlePlayUnlocksOnlyPaidPurchases() throws Exception {
        final MainActivity activity = launch(null);
        // As MainActivity creates it where Play services are available, which they are not here.
        final MainViewController licenseManager = ReflectionHelpers.getField(activity, "licenseManager");
        // Swaps the activity's billingManager by reflection, so the broadcasts below reach a
        // Google client wired to the activity's own listener.
        ReflectionHelpers.setField(activity, "billingManager", new BillingImplGoogle(activity, licenseManager.getListener()));
        final PreferenceStore store = new PreferenceStore(activity);
        // Baseline count before any purchase, to show the pending one leaves it unchanged.
        final int demo = store.readInt("restmenge", 0);

        // Play reports purchases to the client's listener by broadcast; JSON purchaseState 4 is PENDING.
        playDelivers("{\"productId\":\"unlimited_access_pushtv\",\"purchaseToken\":\"t\",\"purchaseState\":4}");
        // A pending purchase must not unlock: the count stays at the demo value.
        assertEquals(demo, store.readInt("restmenge", 0));
        playDelivers("{\"productId\":\"unlimited_access_pushtv\",\"purchaseToken\":\"t\",\"purchaseState\":0}");
        // The same token in state 0 (purchased) unlocks, giving the unlimited 1000.
        assertEquals(1000, store.readInt("restmenge", 0));
        host.stop();
    }

    /**
     * Sends the Play purchase broadcast with response code 0, one purchase JSON and one dummy
     * signature, in parallel lists.
     */
    private void playDelivers(String purchaseJson) {
        host.app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(purchaseJson)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("sig"))));
        // Runs the receiver and what it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch(String installer) {
        // A new server with one account and no two-factor code, so every launch() begins without
        // earlier messages or devices.
        host = new AppHost(PushoverServer.start("user@example.com", "secret", null));
        // Must precede building the activity, as the installer is read when the activity sets up
        // its billing client.
        host.app.getPackageManager().setInstallerPackageName(host.app.getPackageName(), installer);
        // setup() runs create, start and resume, so the screen and its first dialogs exist on
        // return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static Purchase2 testPurchase(String token) {
        // android.test.purchased is the product id Google Play reserves for static test purchases.
        return new Purchase2("o", "o", "android.test.purchased", token, 0, false);
    }

    /** Each consumption asked for while the store is not connected connects to it first. */
    private static long storeConnects() {
        // Callers compare two readings, so only the count's change matters.
        return AppHost.logged("BillingImplAmazon", "mBillingClient_startConnection");
    }

    private static String dialogText() {
        // Reads whichever dialog opened last, showing or not.
        return AppHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String dialogLine(int line) {
        return dialogText().split("\n")[line];
    }

    private static String text(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.infoText)).getText().toString();
    }
}
