// Stand-in for Google Play Billing's PurchaseHistoryRecord (the real library is not served here).
package com.android.billingclient.api;

import java.util.List;

/** A purchase once made, as BillingClient.queryPurchaseHistoryAsync answers it. */
public final class PurchaseHistoryRecord {
    private final String purchaseToken;
    private final List<String> products;
    private final long purchaseTime;

    PurchaseHistoryRecord(Purchase purchase) {
        purchaseToken = purchase.getPurchaseToken();
        products = purchase.getProducts();
        purchaseTime = purchase.getPurchaseTime();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
