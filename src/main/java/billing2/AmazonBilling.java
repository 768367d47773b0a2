/*
 * Adapts the Appstore in-app purchasing SDK to the BillingManager interface, where every SDK
 * request answers later through AmazonPurchasingListener. The connect method and every purchase
 * response empty the shared inventory and ask for user data and the full purchase history. Each
 * page of purchase updates appends its receipts to that inventory, then reports it through
 * onPurchasesUpdated2 and to any pending setup listener. Product lookups hold one pending
 * SkuDetailsListener at a time, and a second call replaces the first and only logs an error. The
 * constructor registers the SDK listener before calling startSetup.
 */
package billing2;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBilling extends BillingManager {
    /**
     * Collects receipts across paged purchase-update responses and is replaced by an empty result
     * before each full-history query; queryPurchasesByType hands out this same object.
     */
    PurchasesResult inventory = PurchasesResult.createEmpty();
    /**
     * Pending setup callback set by connect. It is notified at most once: by the first successful
     * update page, by a failed or unsupported update, or by the 10-second timeout, whichever comes
     * first, and is then cleared.
     */
    private BillingSetupListener connectionListener = null;
    /**
     * Pending product-data callback, cleared once a product-data response has been handled.
     */
    private SkuDetailsListener skuDetailsListener = null;

    class AmazonPurchasingListener implements PurchasingListener {
        AmazonPurchasingListener() {
        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            ProductDataResponse.RequestStatus requestStatus = productDataResponse.getRequestStatus();
            Log.d("BillingImplAmazon", "onProductDataResponse: RequestStatus (" + requestStatus + ")");
            // Receives one SkuInfo per returned Product on success; in the failure cases it stays
            // empty and is passed to the listener that way.
            List arrayList = new ArrayList();
            int i;
            switch (requestStatus) {
                case SUCCESSFUL:
                    for (Map.Entry<String, Product> value : productDataResponse.getProductData().entrySet()) {
                        Product product = value.getValue();
                        arrayList.add(new SkuInfo(product.getSku(), product.getTitle(), product.getPrice(), product.getDescription()));
                    }
                    if (AmazonBilling.this.skuDetailsListener != null) {
                        // Code 0 reports success with the full product list.
                        AmazonBilling.this.skuDetailsListener.onSkuDetailsResponse(0, arrayList);
                    }
                    AmazonBilling.this.skuDetailsListener = null;
                    // Falls through; the listener has already been cleared, so nothing more is reported.
                case FAILED:
                case NOT_SUPPORTED:
                    // FAILED and NOT_SUPPORTED report code 3 with the empty list.
                    i = 3;
                    if (AmazonBilling.this.skuDetailsListener != null) {
                        AmazonBilling.this.skuDetailsListener.onSkuDetailsResponse(i, arrayList);
                    }
                    AmazonBilling.this.skuDetailsListener = null;
                default:
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            String requestId = purchaseResponse.getRequestId().toString();
            String userId = purchaseResponse.getUserData().getUserId();
            PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
            Log.d("BillingImplAmazon", "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + requestStatus + ")");
            switch (requestStatus) {
                case SUCCESSFUL:
                case ALREADY_PURCHASED:
                case INVALID_SKU:
                case FAILED:
                case NOT_SUPPORTED:
                    // Every final purchase status, success or failure, triggers a full refresh
                    // from the first page, so callers learn the result through
                    // onPurchaseUpdatesResponse and not from this method.
                    AmazonBilling.this.inventory = PurchasesResult.createEmpty();
                    PurchasingService.getUserData();
                    PurchasingService.getPurchaseUpdates(true);
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            Log.d("BillingImplAmazon", "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId() + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus() + ") userId (" + purchaseUpdatesResponse.getUserData().getUserId() + ")");
            switch (purchaseUpdatesResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    // Canceled receipts are skipped. ENTITLED maps to "inapp", SUBSCRIPTION and
                    // CONSUMABLE map to "subs", and any other type leaves the string null.
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        if (!receipt.isCanceled()) {
                            String str = null;
                            ProductType productType = receipt.getProductType();
                            if (productType.equals(ProductType.SUBSCRIPTION)) {
                                str = "subs";
                            } else if (productType.equals(ProductType.CONSUMABLE)) {
                                str = "subs";
                            } else if (productType.equals(ProductType.ENTITLED)) {
                                str = "inapp";
                            }
                            AmazonBilling.this.inventory.getPurchases().add(new Purchase2(receipt.toJSON().toString(), receipt.getReceiptId(), receipt.getSku(), str, 0, true));
                        }
                    }
                    AmazonBilling.this.inventory.setResponseCode(0);
                    // With false the SDK continues after the page just delivered. Its receipts are
                    // appended to the same inventory, and onPurchasesUpdated2 still runs now, so
                    // listeners can see the list grow over several calls.
                    if (purchaseUpdatesResponse.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    onPurchasesUpdated2(AmazonBilling.this.inventory.getResponseCode(), AmazonBilling.this.inventory.getPurchases());
                    // Setup is reported as finished on the first successful page; later pages find
                    // the listener already cleared.
                    if (AmazonBilling.this.connectionListener != null) {
                        AmazonBilling.this.connectionListener.onBillingSetupFinished(AmazonBilling.this.inventory.getResponseCode());
                        AmazonBilling.this.connectionListener = null;
                    }
                    break;
                case FAILED:
                    // Code 1 for FAILED and code 4 for NOT_SUPPORTED. Receipts gathered from
                    // earlier pages stay in the inventory and are passed along with the code.
                    AmazonBilling.this.inventory.setResponseCode(1);
                    onPurchasesUpdated2(AmazonBilling.this.inventory.getResponseCode(), AmazonBilling.this.inventory.getPurchases());
                    if (AmazonBilling.this.connectionListener != null) {
                        AmazonBilling.this.connectionListener.onBillingServiceDisconnected();
                        AmazonBilling.this.connectionListener = null;
                    }
                    break;
                case NOT_SUPPORTED:
                    AmazonBilling.this.inventory.setResponseCode(4);
                    onPurchasesUpdated2(AmazonBilling.this.inventory.getResponseCode(), AmazonBilling.this.inventory.getPurchases());
                    if (AmazonBilling.this.connectionListener != null) {
                        AmazonBilling.this.connectionListener.onBillingServiceDisconnected();
                        AmazonBilling.this.connectionListener = null;
                    }
                    break;
                default:
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
            Log.d("BillingImplAmazon", "onGetUserDataResponse: requestId (" + userDataResponse.getRequestId() + ") userIdRequestStatus: " + userDataResponse.getRequestStatus() + ")");
            switch (userDataResponse.getRequestStatus()) {
                case SUCCESSFUL:
                case FAILED:
                case NOT_SUPPORTED:
                default:
            }
        }
    }

    public AmazonBilling(Activity activity, BillingListener billingListener) {
        super(activity, billingListener);
        // The application context is used and the listener is registered before startSetup, so
        // responses to any SDK request made from here on have a receiver.
        PurchasingService.registerListener(activity.getApplicationContext(), new AmazonPurchasingListener());
        startSetup();
    }

    @Override
    public String getClientName() {
        // The suffix is added only when the SDK mode reported by LicensingService equals the name
        // of SANDBOX.
        return "Amazon Appstore" + (AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode()) ? " (Sandbox Mode)" : "");
    }

    @Override
    public void handlePurchase(Purchase2 purchase2) {
        Log.d("BillingImplAmazon", "Got a purchase: " + purchase2);
        // Records the purchase in the inherited purchases list, then reports it to the SDK as
        // fulfilled.
        this.purchases.add(purchase2);
        PurchasingService.notifyFulfillment(purchase2.getSku(), FulfillmentResult.FULFILLED);
    }

    @Override
    public PurchasesResult queryPurchasesByType(String str) {
        // The type argument is ignored; the result may still be empty or partial while update
        // pages are arriving.
        return this.inventory;
    }

    @Override
    public void querySkuDetails(final SkuDetailsParams skuDetailsParams, final SkuDetailsListener skuDetailsListener) {
        Log.d("BillingImplAmazon", "mBillingClient_querySkuDetailsAsync");
        // A request that is still pending is not cancelled; its listener is overwritten and will
        // never be called.
        if (this.skuDetailsListener != null) {
            Log.e("BillingImplAmazon", "skuDetailsResponseListener!= null");
        }
        this.skuDetailsListener = skuDetailsListener;
        // The SKUs are copied into a HashSet, which drops duplicates.
        PurchasingService.getProductData(new HashSet(skuDetailsParams.getSkus()));
    }

    @Override
    public int launchBillingFlowInternal(Activity activity, FlowParams flowParams) {
        // Returns 0 at once; the outcome comes later through onPurchaseResponse and the refresh it
        // starts.
        PurchasingService.purchase(flowParams.getSku());
        return 0;
    }

    @Override
    public int querySubscriptionSupport() {
        // Returns 0 unconditionally; this class uses the same code for success elsewhere.
        return 0;
    }

    @Override
    public void connect(BillingSetupListener billingSetupListener) {
        Log.d("BillingImplAmazon", "mBillingClient_startConnection");
        if (this.connectionListener != null) {
            Log.e("BillingImplAmazon", "billingClientStateListener!= null");
        }
        this.connectionListener = billingSetupListener;
        // The inventory is emptied first so the first page, requested with true for the full
        // history, starts from nothing.
        this.inventory = PurchasesResult.createEmpty();
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
        // Report a failed setup if no purchase updates arrived within 10 seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The no-argument Handler binds to the calling thread's Looper, so connect must
                // run on a thread that has one. The null check makes the timeout do nothing once
                // an update response has already notified and cleared the listener.
                if (AmazonBilling.this.connectionListener != null) {
                    AmazonBilling.this.connectionListener.onBillingServiceDisconnected();
                    AmazonBilling.this.connectionListener = null;
                }
            }
        }, 10000);
    }

    @Override
    public void performAcknowledge(Purchase2 purchase2) {
    }

    @Override
    public void performConsume(String str, ConsumeListener consumeListener) {
    }
}
