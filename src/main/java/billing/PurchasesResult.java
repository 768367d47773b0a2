/*
 * Pairs a billing response code with the purchases from one query; BillingManager uses the list
 * only when the code is OK.
 */
package billing;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;

public class PurchasesResult {
    List<Purchase2> purchases;
    int responseCode;

    public PurchasesResult(int errorResponseCode, List<Purchase2> purchases) {
        this.responseCode = errorResponseCode;
        this.purchases = purchases;
    }

    /**
     * Uses ITEM_UNAVAILABLE with a new empty mutable list, so handleQueryResult treats it as a
     * failed query and ignores it.
     */
    public static PurchasesResult createEmpty() {

        return new PurchasesResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, new ArrayList<>());
    }

    public List<Purchase2> getPurchases() {
        return purchases;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int error_signature) {
        responseCode = error_signature;
    }
}
