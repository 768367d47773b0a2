package billing;

/**
 * Receives the result of a consumption started by BillingManager.consumeAsync.
 */
public interface ConsumeListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
