// Stand-in for Google Play Billing's PurchasesResponseListener (the real library is not served here).
package com.android.billingclient.api;

import java.util.List;

/** Answer to BillingClient.queryPurchasesAsync: the purchases owned now. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
