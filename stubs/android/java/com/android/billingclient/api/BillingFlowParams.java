// Stand-in for Google Play Billing's BillingFlowParams (the real library is not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** What BillingClient.launchBillingFlow offers: the product offers and, for a plan change, the old purchase. */
public final class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
    SubscriptionUpdateParams subscriptionUpdateParams;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            params.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            params.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        /**
         * Unchecked here, and the builder's own object is returned; Play Billing rejects a missing
         * product list.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    /** One product and the token of the offer chosen from it. */
    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                params.offerToken = offerToken;
                return this;
            }

            /**
             * Unchecked here; Play Billing requires the product details and, for a subscription,
             * an offer token.
             */
            public ProductDetailsParams build() {
                return params;
            }
        }
    }

    /** The purchase token of the subscription a plan change replaces. */
    public static final class SubscriptionUpdateParams {
        String oldPurchaseToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                params.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return params;
            }
        }
    }
}
