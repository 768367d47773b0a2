package billing;

/**
 * Exposes the shared BillingManager along with the purchase state: whether unlimited access has
 * been bought.
 */
public interface BillingManagerProvider {
    BillingManager getBillingClient();

    boolean isUnlimitedAccess();
}
