// Stand-in for Google Play Billing's ProductDetails (the real library is not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A subscription product and its offers, read from catalog.json by BillingClient. */
public final class ProductDetails {
    private String productId;
    private List<SubscriptionOfferDetails> subscriptionOfferDetails = new ArrayList<>();

    public String getProductId() {
        return productId;
    }

    /** The base plan first, then any other offers. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** One offer: the base plan has a null offer id and no tags. */
    public static final class SubscriptionOfferDetails {
        private String offerId;
        private String offerToken;
        private List<String> offerTags = new ArrayList<>();
        private PricingPhases pricingPhases;

        public String getOfferId() {
            return offerId;
        }

        /** The token to pass to BillingFlowParams.ProductDetailsParams.Builder.setOfferToken. */
        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    /** The phases of an offer, in the order they are billed. */
    public static final class PricingPhases {
        private List<PricingPhase> pricingPhaseList = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /** One price, charged every billing period (an ISO 8601 duration such as "P1M"). */
    public static final class PricingPhase {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String billingPeriod;
        private int recurrenceMode;
        private int billingCycleCount;

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        /** 1 recurs until canceled, 2 recurs billingCycleCount times, 3 is charged once. */
        public int getRecurrenceMode() {
            return recurrenceMode;
        }

        /** 0 when the phase recurs until canceled. */
        public int getBillingCycleCount() {
            return billingCycleCount;
        }
    }
}
