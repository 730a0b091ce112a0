// Stand-in for Google Play Billing's PurchasesUpdatedListener (the real library is not served here).
package com.android.billingclient.api;

import java.util.List;

/** Told how a billing flow ended; purchases is null unless the result is OK. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
