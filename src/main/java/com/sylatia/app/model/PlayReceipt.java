/*
 * Carries one Play purchase to the master service as a plain value object that is built once
 * through the constructor and then only serialized, since it has no getters or setters. Renaming a
 * field changes the JSON it produces.
 */
package com.sylatia.app.model;

/**
 * A Google Play purchase as it is registered with the master service. JSON keys match the field
 * names.
 */
public class PlayReceipt {

    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean autoRenewing;
    private final String triggeringGameSdkKey;

    /**
     * Every argument is stored as given, with no check for null or range.
     */
    public PlayReceipt(String orderId, String packageName, String productId, long purchaseTime, int purchaseState,
                       String purchaseToken, boolean autoRenewing, String triggeringGameSdkKey) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
        this.triggeringGameSdkKey = triggeringGameSdkKey;
    }
}
