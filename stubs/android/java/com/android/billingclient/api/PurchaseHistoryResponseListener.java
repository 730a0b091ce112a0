// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (the real library is not served here).
package com.android.billingclient.api;

import java.util.List;

/** Answer to BillingClient.queryPurchaseHistoryAsync: every purchase ever made. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
