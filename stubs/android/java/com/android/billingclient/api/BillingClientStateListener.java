// Stand-in for Google Play Billing's BillingClientStateListener (the real library is not served here).
package com.android.billingclient.api;

/** Told when a connection started by BillingClient.startConnection is ready or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
