// Stand-in for Google Play Billing's AcknowledgePurchaseParams (the real library is not served here).
package com.android.billingclient.api;

/** Names the purchase, by its token, that BillingClient.acknowledgePurchase acknowledges. */
public final class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
