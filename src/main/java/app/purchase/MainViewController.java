/*
 * Turns billing callbacks into actions on a MainView host. A BillingManager calls the inner
 * listener, which forwards setup results to the host, acknowledges or consumes loaded purchases by
 * name, shows errors in a dialog, and grants a stored quota after a successful consume. The
 * unlimitedAccess flag is the only state the listener writes on the controller, and it is read
 * back through isUnlimitedAccess.
 */
package app.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import billing.BillingManager;
import billing.Purchase2;

import java.util.List;

public class MainViewController {

    /**
     * Set to true once a matching purchase is loaded and never reset to false within this object.
     */
    private boolean unlimitedAccess = false;
    /**
     * One listener per controller, created eagerly so getListener always returns the same
     * instance.
     */
    private final BillingListener listener = new BillingListener();
    private MainView host;

    public MainViewController (MainView host) {
        this.host = host;
    }

    public BillingListener getListener() {
        return listener;
    }

    public boolean isUnlimitedAccess(){
        return unlimitedAccess;
    }

    /**
     * Inner, non-static class so each callback reaches the enclosing controller's host and
     * unlimitedAccess; its private constructor means only the controller creates it.
     */
    public class BillingListener implements BillingManager.BillingListener {
        private BillingListener() {
        }

        @Override
        public void onSetupFinished() {
            // Handle state when BillingClient has connected to GooglePlay
            Log.d("MainViewController", "onBillingClientSetupFinished");
            host.onBillingReady();
        }

        @Override
        public void onSetupFailed() {
            // Handle state when BillingClient failed to connect
            Log.d("MainViewController", "onBillingClientSetupError");
            host.onBillingFailed();
        }

        /**
         * Expects a non-null list; an empty list changes nothing but still notifies the host.
         * Purchases whose getPackageName matches neither case are ignored.
         */
        @Override
        public void onPurchasesLoaded(List<Purchase2> purchases) {
            // iterate existing purchases
            for (Purchase2 purchase : purchases) {
                switch (purchase.getPackageName()){
                    case "unlimited_access_pushtv":{
                        Log.d("MainViewController", "unlimited_access_pushtv ist freigeschaltet");

                        // The flag is set before acknowledgement is requested, so access is
                        // granted even if that acknowledgement later fails.
                        unlimitedAccess = true;

                        Log.d("MainViewController", "unlimited_access_pushtv wird acknowledged");
                        // acknowledge it
                        host.getBillingClient().acknowledgePurchase(purchase);
                        break;
                    }

                    case "android.test.purchased":{
                        Log.d("MainViewController", "Testkauf abgeschlossen. Ware wird verbraucht.");
                        // Consumption is asynchronous; its outcome arrives later in
                        // onConsumeFinished with the purchase token.
                        host.getBillingClient().consumeAsync(purchase.getPurchaseToken());
                        break;
                    }
                }
            }

            // Called once after the whole loop, regardless of how many purchases matched.
            host.onPurchasesRestored();
        }

        @Override
        public void onShowError(String message) {
            Log.d("MainViewController", "Fehlercode beim Kauf: " + message);
            // Builds the dialog from the host's Context, so the host must supply one that can show
            // dialogs at the time of the error.
            new AlertDialog.Builder(host.getContext())
                    .setTitle("PushTV")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // Left empty because an AlertDialog button already dismisses the
                                // dialog when pressed.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        @Override
        public void onConsumeFinished(int responseCode, String token) {
            Log.d("MainViewController", "Consumption finished. Purchase token: " + token + ", result: " + responseCode);

            // A response code of 0 is treated as success; any other value only logs an error and
            // grants nothing.
            if (responseCode == 0) {
                Log.d("MainViewController", "Consumption successful. Provisioning.");
                PreferenceStore prefStore = new PreferenceStore(host.getContext());
                // Overwrites "restmenge" with 5 rather than adding to it, so two successful
                // consumes still leave 5.
                prefStore.writeInt("restmenge", 5);
            } else {
                Log.e("MainViewController", "Consumption not successful");
            }

            Log.d("MainViewController", "End consumption flow.");
        }
    }

}
