// Stand-in for Google Play Billing's ProductDetailsResponseListener (the real library is not served here).
package com.android.billingclient.api;

import java.util.List;

/** Answer to BillingClient.queryProductDetailsAsync. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
