/*
 * Holds one purchase as passed between subclasses and BillingListener; every field is final, set
 * once in the constructor and only read through getters.
 */
package billing;

public class Purchase2 {
    final String orderId;
    final String sku;
    final String packageName;
    final String purchaseToken;
    final boolean autoRenewing;

    public Purchase2(String orderId, String sku, String packageName, String purchaseToken, int purchaseTime, boolean autoRenewing) {
        this.orderId = orderId;
        this.sku = sku;
        this.packageName = packageName;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returns the same value as getSku.
     */
    public String getProductIdentifier() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }


}
