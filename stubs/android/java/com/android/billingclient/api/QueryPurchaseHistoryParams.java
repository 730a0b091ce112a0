// Stand-in for Google Play Billing's QueryPurchaseHistoryParams (the real library is not served here).
package com.android.billingclient.api;

/** Parameters of BillingClient.queryPurchaseHistoryAsync; every purchase here is a subscription. */
public final class QueryPurchaseHistoryParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchaseHistoryParams params = new QueryPurchaseHistoryParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return params;
        }
    }
}
