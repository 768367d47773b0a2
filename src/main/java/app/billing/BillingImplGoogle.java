/*
 * Adapts the Google Play Billing client to the app's BillingManager. Each operation builds the
 * library's params, calls the client and turns the answer back into plain response codes,
 * Purchase2 lists or SkuInfo lists. Live purchase updates from the client's listener and results
 * of queryPurchasesByType both go through toPurchases, so both paths drop purchases that are not
 * yet paid. The constructor builds the client before startSetup runs, and the query and flow calls
 * rely on the connection that connect starts.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import billing.BillingManager;
import billing.BillingSetupListener;
import billing.ConsumeListener;
import billing.FlowParams;
import billing.Purchase2;
import billing.PurchasesResult;
import billing.SkuDetailsListener;
import billing.SkuDetailsParams;
import billing.SkuInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * BillingManager over the Google Play Billing library.
 */
public class BillingImplGoogle extends BillingManager {
    /**
     * Built once in the constructor and never replaced; every override below goes through this one
     * client.
     */
    private final BillingClient billingClient;

    public BillingImplGoogle(Activity activity, BillingListener billingListener) {
        super(activity, billingListener);
        // The update listener converts the library's purchases at once, so onPurchasesUpdated2
        // only ever receives Purchase2 entries in the PURCHASED state. The builder accepts pending
        // purchases, and toPurchases then filters them out.
        billingClient = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> onPurchasesUpdated2(result.getResponseCode(), toPurchases(purchases)))
                .enablePendingPurchases()
                .build();
        // Called last, so the client field is already assigned when the base-class setup runs.
        startSetup();
    }

    /**
     * Filled as AmazonBilling fills it: the product id stands in the package name, and the purchase
     * token is kept for consumption. Only paid purchases are handed on; a pending one unlocks nothing.
     */
    private static List<Purchase2> toPurchases(List<Purchase> purchases) {
        final List<Purchase2> result = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Skips purchases in the PENDING and UNSPECIFIED_STATE states.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Adds one Purchase2 per product id. For example, a purchase covering two skus
                // yields two entries that share the same order id and token.
                for (String sku : purchase.getSkus()) {
                    result.add(new Purchase2(purchase.getOriginalJson(), purchase.getOrderId(), sku,
                            purchase.getPurchaseToken(), (int) purchase.getPurchaseTime(), purchase.isAutoRenewing()));
                }
            }
        }
        // Never returns null: a null input list gives an empty result.
        return result;
    }

    @Override
    public String getClientName() {
        return "Google Play Store";
    }

    @Override
    public void connect(final BillingSetupListener billingSetupListener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only the response code is passed on; the BillingResult's debug message is
                // dropped.
                billingSetupListener.onBillingSetupFinished(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingSetupListener.onBillingServiceDisconnected();
            }
        });
    }

    @Override
    public void handlePurchase(Purchase2 purchase) {
        Log.d("BillingImplGoogle", "Got a purchase: " + purchase.getPackageName());
        // Only logs the purchase and stores it; acknowledging it is a separate step through
        // performAcknowledge.
        this.purchases.add(purchase);
    }

    @Override
    public PurchasesResult queryPurchasesByType(String skuType) {
        // Synchronous query of the client's purchases of the given type. Its list goes through the
        // same PURCHASED filter as live updates.
        final Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
        return new PurchasesResult(result.getResponseCode(), toPurchases(result.getPurchasesList()));
    }

    @Override
    public void querySkuDetails(SkuDetailsParams params, final SkuDetailsListener listener) {
        final com.android.billingclient.api.SkuDetailsParams skuParams = com.android.billingclient.api.SkuDetailsParams.newBuilder()
                .setSkusList(params.getSkus())
                .setType(params.getType())
                .build();
        // A null list from the library reaches the listener as null rather than as an empty list,
        // so callers such as AcquireFragment must check for null.
        billingClient.querySkuDetailsAsync(skuParams, (billingResult, skuDetailsList) -> {
            List<SkuInfo> skus = null;
            if (skuDetailsList != null) {
                skus = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    skus.add(new SkuInfo(skuDetails));
                }
            }
            listener.onSkuDetailsResponse(billingResult.getResponseCode(), skus);
        });
    }

    @Override
    public int launchBillingFlowInternal(Activity activity, FlowParams params) {
        // The SkuInfo must wrap library SkuDetails, as the SkuInfo objects built in
        // querySkuDetails do. The flow is launched for that one product.
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(params.getSkuInfo().getSkuDetails())
                .build();
        // Returns only the launch result; the purchase itself arrives later through the update
        // listener set in the constructor.
        return billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
    }

    @Override
    public void performConsume(String token, final ConsumeListener listener) {
        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        // The token handed back comes from the library, so a listener can match it to the purchase
        // that was consumed.
        billingClient.consumeAsync(consumeParams,
                (billingResult, purchaseToken) -> listener.onConsumeResponse(billingResult.getResponseCode(), purchaseToken));
    }

    @Override
    public void performAcknowledge(Purchase2 purchase) {
        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The result is only logged; a failed acknowledgement is not retried here.
        billingClient.acknowledgePurchase(params,
                billingResult -> Log.d("BillingImplGoogle", "Acknowledge: " + billingResult.getResponseCode()));
    }

    @Override
    public int querySubscriptionSupport() {
        // Returns the library's response code, which is OK when subscriptions are supported,
        // rather than a boolean.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
    }
}
