/*
 * Contract a screen implements so billing events reach it, plus access to its Context and
 * BillingManager.
 */
package app.purchase;

import android.content.Context;

import billing.BillingManager;

public interface MainView {

    void onBillingReady();

    void onBillingFailed();

    void onPurchasesRestored();

    Context getContext();

    BillingManager getBillingClient();

}
