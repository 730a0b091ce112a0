// Stand-in for Google Play Billing's Purchase (the real library is not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription purchase. Plain fields only, so the app's Gson round trip keeps every value.
 * Only BillingClient.completePurchase makes one.
 */
public final class Purchase {
    /** Values of getPurchaseState. */
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private String orderId;
    private String packageName;
    private List<String> products;
    private long purchaseTime;
    private String purchaseToken;
    private boolean autoRenewing;
    private boolean acknowledged;
    private int purchaseState;

    /** For Gson. */
    private Purchase() {
    }

    /** A purchased, not yet acknowledged purchase. */
    Purchase(String orderId, String packageName, List<String> products, long purchaseTime,
            String purchaseToken, boolean autoRenewing) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.products = new ArrayList<>(products);
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
        this.purchaseState = PurchaseState.PURCHASED;
    }

    /** A copy of this purchase, acknowledged. */
    Purchase acknowledged() {
        Purchase copy = new Purchase(orderId, packageName, products, purchaseTime, purchaseToken, autoRenewing);
        copy.acknowledged = true;
        return copy;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return products;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** One of PurchaseState. */
    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", packageName=" + packageName + ", products=" + products
                + ", purchaseTime=" + purchaseTime + ", purchaseToken=" + purchaseToken
                + ", autoRenewing=" + autoRenewing + ", acknowledged=" + acknowledged
                + ", purchaseState=" + purchaseState + "}";
    }
}
