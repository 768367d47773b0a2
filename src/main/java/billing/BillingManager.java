/*
 * Abstract billing layer that keeps one connection flag and sends every consume, purchase query,
 * SKU-detail query and purchase flow through executeServiceRequest. That method runs a request at
 * once when connected, or starts a connection through the subclass's connect and runs the request
 * after setup reports OK. Subclasses supply the platform calls (connect, queryPurchasesByType,
 * performConsume, querySkuDetails, launchBillingFlowInternal, handlePurchase). Purchase results
 * pass through onPurchasesUpdated2 to the BillingListener. startSetup is the entry point: on
 * success it notifies the listener and then queries purchases.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BillingManager {
    private final static String TAG = "BillingManager";


    /**
     * Receives every outcome: setup result, loaded purchases, consume results and error texts.
     */
    private final BillingListener listener;

    /**
     * Created lazily by consumeAsync; a token already in the set is not consumed a second time.
     */
    private Set<String> pendingConsumeTokens;
    /**
     * True only after a setup callback with OK and false again after a disconnect;
     * executeServiceRequest uses it to decide between running now and reconnecting.
     */
    private boolean connected;

    private final Activity activity;
    protected final List<Purchase2> purchases = new ArrayList<>();

    /**
     * Stays -1 until the first setup callback, then holds that callback's code, or 2 after a
     * disconnect.
     */
    private int responseCode = -1;

    /**
     * Does not connect; setup begins only when startSetup is called.
     */
    public BillingManager(Activity activity, BillingListener listener) {
        Log.d(TAG, "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;


    }

    public abstract void performAcknowledge(Purchase2 purchase);

    public abstract String getClientName();

    public abstract int querySubscriptionSupport();

    /**
     * Called only from launchBillingFlow, inside a request that runs once connected.
     */
    public abstract int launchBillingFlowInternal(Activity activity, FlowParams params);

    /**
     * Must report through the given listener, which forwards the result to
     * BillingListener.onConsumeFinished.
     */
    public abstract void performConsume(String token, ConsumeListener listener);

    public abstract void querySkuDetails(SkuDetailsParams params, SkuDetailsListener listener);

    /**
     * Wraps the two runnables in a BillingSetupListener for connect: OK runs executeOnSuccess, any
     * other setup code or a disconnect runs executeOnFailure; either may be null.
     */
    private void startServiceConnection(Runnable executeOnSuccess, final Runnable executeOnFailure) {
        Log.d(TAG, "startServiceConnection");
        connect(
                new BillingSetupListener() {

                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        Log.d(TAG, "onBillingSetupFinished: Setup finished. Response code: " + responseCode);

                        // connected is set before the success runnable runs, so requests made
                        // inside it (for example queryPurchases2 from startSetup) run directly
                        // instead of starting another connection.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            connected = true;
                            if (executeOnSuccess != null) {
                                executeOnSuccess.run();
                            }
                        } else {
                            Log.e(TAG, "onBillingSetupFinished: Service nicht gestartet.");
                            if (executeOnFailure != null) {
                                executeOnFailure.run();
                            }
                        }
                        // Stored after the callbacks run, so getResponseCode called inside them
                        // still returns the previous value, e.g. -1 on the first setup.
                        BillingManager.this.responseCode = responseCode;

                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        connected = false;
                        responseCode = 2;
                        Log.e(TAG, "onBillingServiceDisconnected");
                        if (executeOnFailure != null) {
                            executeOnFailure.run();
                        }
                    }


                }

        );
    }

    public abstract void connect(BillingSetupListener billingSetupListener);

    /**
     * Any code other than OK counts as unsupported, and only a warning is logged.
     */
    private boolean areSubscriptionsSupported2() {
        int result = querySubscriptionSupport();
        if (result != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + result);
        }
        return result == BillingClient.BillingResponseCode.OK;
    }

    /**
     * If not connected, the request becomes the success action of a new connection attempt, and
     * onFailed runs immediately after that attempt starts rather than when it fails. A caller can
     * therefore get onFailed and then later the request itself.
     */
    private void executeServiceRequest(final Runnable runnable, Runnable onFailed) {
        Log.d(TAG, "executeServiceRequest");

        if (connected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable, null);
            if(onFailed != null) onFailed.run();
        }
    }

    /**
     * A non-OK result returns early, leaving purchases and the listener untouched; for example
     * PurchasesResult.createEmpty carries ITEM_UNAVAILABLE and so never reaches the listener.
     */
    private void handleQueryResult(@NonNull final PurchasesResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        // Cleared before handlePurchase runs for each result, so a refresh replaces the earlier
        // list instead of adding to it.
        purchases.clear();
        onPurchasesUpdated2(BillingClient.BillingResponseCode.OK, result.getPurchases());


    }

    /**
     * The listener hears about success before the purchase query starts; by then connected is
     * already true, so the query runs without reconnecting.
     */
    protected void startSetup(){
        Log.d(TAG, "register: Starting setup.");
        startServiceConnection(
        new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished();
                Log.d(TAG, "register: Setup successful. Querying inventory.");
                queryPurchases2();
            }
        },
        new Runnable() {
            @Override
            public void run() {
                listener.onSetupFailed();
                Log.d(TAG, "register: Setup unsuccessful.");
            }
        });
    }


    /**
     * Calls the subclass directly, without the connection check that the other requests go
     * through.
     */
    public void acknowledgePurchase(Purchase2 purchase) {
        performAcknowledge(purchase);
    }



    /**
     * The token is recorded before the request is issued, so a repeated call made while the first
     * is still waiting for a connection is skipped.
     */
    public void consumeAsync(final String token) {
        if (pendingConsumeTokens == null) {
            pendingConsumeTokens = new HashSet<String>();
        } else if (pendingConsumeTokens.contains(token)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        pendingConsumeTokens.add(token);
        final ConsumeListener consumeListener = new ConsumeListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                listener.onConsumeFinished(responseCode, token);
            }
        };


        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                performConsume(token, consumeListener);
            }
        }, null);
    }


    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the Activity passed to the constructor, typed as Context.
     */
    public Context getActivity() {
        return activity;
    }

    /**
     * When not connected, onSetupFailed fires at once, although the flow may still open after the
     * reconnect succeeds.
     */
    public void launchBillingFlow(final SkuInfo sku, final String accountId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {


                FlowParams billingFlowParams = FlowParams.builder().setSkuInfo(sku).setAccountId(accountId).build();
                launchBillingFlowInternal(activity,billingFlowParams);
            }
        },new Runnable() {
            @Override
            public void run() {
                listener.onSetupFailed();
            }
        });
    }


    public abstract void handlePurchase(Purchase2 purchase);

    /**
     * Every branch ends by passing this.purchases (not the purchases argument) to
     * onPurchasesLoaded. handlePurchase runs only for OK. Every non-OK code except USER_CANCELED
     * also sends an error text to onShowError.
     */
    public void onPurchasesUpdated2(int responseCode, List<Purchase2> purchases) {
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase2 purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
            listener.onPurchasesLoaded(this.purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            listener.onPurchasesLoaded(this.purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            Log.i(TAG, "onPurchasesUpdated() - Die Auswahl ist nicht zum Kauf verfügbar");
            listener.onShowError("Die Auswahl ist nicht zum Kauf verfügbar");
            listener.onPurchasesLoaded(this.purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
            Log.i(TAG, "onPurchasesUpdated() - Zahlung wurde abgelehnt");
            listener.onShowError("Zahlung wurde abgelehnt");
            listener.onPurchasesLoaded(this.purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i(TAG, "onPurchasesUpdated() - Die Auswahl wurde bereits gekauft, ggf. Bestätigung durch Kreditkartenunternehmen abwarten");
            listener.onShowError("Die Auswahl wurde bereits gekauft, ggf. Bestätigung durch Kreditkartenunternehmen abwarten");
            listener.onPurchasesLoaded(this.purchases);
        } else {
            String error = "Got unknown resultCode: " + responseCode;
            Log.i(TAG, "onPurchasesUpdated() - " + error);
            listener.onShowError(error);
            listener.onPurchasesLoaded(this.purchases);
        }
    }



    /**
     * Queries in-app purchases, then subscriptions when supported, merges them and hands the
     * combined result to handleQueryResult.
     */
    public void queryPurchases2() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final long newTime = System.currentTimeMillis();

                PurchasesResult purchasesResult = queryPurchasesByType(BillingClient.SkuType.INAPP);

                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - newTime)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported2()) {
                    PurchasesResult subscriptionResult = queryPurchasesByType(BillingClient.SkuType.SUBS);
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - newTime) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchases().size());

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscriptions are appended to the in-app result's own list, which must
                        // be mutable. The merged result keeps the in-app code, so if the in-app
                        // query failed, handleQueryResult drops everything even when subscriptions
                        // came back OK.
                        purchasesResult.getPurchases().addAll(
                                subscriptionResult.getPurchases());
                    } else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " +
                            purchasesResult.getResponseCode());
                }

                handleQueryResult(purchasesResult);
            }
        }, new Runnable() {
            @Override
            public void run() {

                Log.e(TAG,"HIER WAS TUN ");
                PurchasesResult purchasesResult = queryPurchasesByType(BillingClient.SkuType.INAPP);

                handleQueryResult(PurchasesResult.createEmpty());

            }
        });
    }

    public abstract PurchasesResult queryPurchasesByType(String skuType);

    /**
     * An empty SKU list is answered at once with code 0 and a null list, without touching the
     * connection.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String skuType,
                                     final List<String> skuList, final SkuDetailsListener listener) {


        if(skuList.isEmpty())
        {
            listener.onSkuDetailsResponse(0,null);
            return;
        }


        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.SkuParamsBuilder skuParamsBuilder =
                        SkuDetailsParams.builder();
                skuParamsBuilder.setSkus(skuList).setType(skuType);
                // The wrapper forwards the code and list unchanged to the caller's listener.
                querySkuDetails(skuParamsBuilder.build(), new SkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuInfo> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode,skuDetailsList);
                    }
                });
            }
        },new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.SkuParamsBuilder skuParamsBuilder =
                        SkuDetailsParams.builder();
                skuParamsBuilder.setSkus(skuList).setType(skuType);
                listener.onSkuDetailsResponse(0, null);
            }
        });
    }

    public interface BillingListener {
        void onPurchasesLoaded(List<Purchase2> products);

        void onSetupFinished();

        void onSetupFailed();

        void onConsumeFinished(int responseCode, String etyToken);

        void onShowError(String element);

    }
}
