/*
 * Callbacks from a subclass's connect: setup code or lost connection.
 */
package billing;

public interface BillingSetupListener {

    void onBillingSetupFinished(int billingResult);

    void onBillingServiceDisconnected();



}
