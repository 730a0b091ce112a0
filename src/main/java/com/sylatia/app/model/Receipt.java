package com.sylatia.app.model;

import java.util.List;

/**
 * The purchase receipt sent to claim the identity that registered it.
 */
public class Receipt {

    private final String orderId;
    private final String packageName;
    private final List<String> productIds;
    private final String purchaseToken;

    public Receipt(String orderId, String packageName, List<String> productIds, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productIds = productIds;
        this.purchaseToken = purchaseToken;
    }
}
