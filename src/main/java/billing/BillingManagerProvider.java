package billing;

/**
 * Exposes the shared BillingManager along with a readiness check that callers query before using
 * it.
 */
public interface BillingManagerProvider {
    BillingManager getBillingClient();

    boolean isReady();
}
