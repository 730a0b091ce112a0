// Stand-in for Google Play Billing's BillingClient (the real library is not served here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * A billing client that takes no payment. Products come from catalog.json beside this class; a
 * launched flow ends with USER_CANCELED. Purchases are made only by a test's call to
 * completePurchase and are kept in one static store per process, like a device's. Every answer is
 * posted to the main looper.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";
    private static final String PACKAGE_NAME = "com.sylatia.app";

    private static List<ProductDetails> catalog;
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static PurchasesUpdatedListener latestListener;

    private final PurchasesUpdatedListener listener;

    /** Response codes of BillingResult.getResponseCode. */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types; every product here is a subscription. */
    public @interface ProductType {
        String SUBS = "subs";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The context is not used here. */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Nothing to do: no purchase here is ever pending. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /** The listener of the client built last is the one completePurchase answers. */
        public BillingClient build() {
            synchronized (BillingClient.class) {
                latestListener = listener;
            }
            return new BillingClient(listener);
        }
    }

    /** Answers OK. */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /** Nothing to release. */
    public void endConnection() {
    }

    /** Answers the catalog's details of the requested products it knows, in the order asked. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : catalog()) {
                if (details.getProductId().equals(product.productId)) {
                    found.add(details);
                }
            }
        }
        post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * Logs the flow (product id, offer token, old purchase token) at INFO under "BillingClient",
     * returns OK and then tells the listener USER_CANCELED: nobody pays here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams product = params.productDetailsParamsList.get(0);
        String oldPurchaseToken = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
        Log.i(TAG, "launchBillingFlow productId=" + product.productDetails.getProductId()
                + " offerToken=" + product.offerToken + " oldPurchaseToken=" + oldPurchaseToken);
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Canceled: this stand-in takes no payment"), null));
        return result(BillingResponseCode.OK, "");
    }

    /** Answers the purchases owned now. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /** Answers every purchase ever completed. */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records;
        synchronized (BillingClient.class) {
            records = new ArrayList<>(history);
        }
        post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    /** Marks the owned purchase with the token acknowledged; ITEM_NOT_OWNED when none has it. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    owned.set(i, owned.get(i).acknowledged());
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = result(code, "");
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * For tests only: plays the user's paying in the Play dialog. Creates a purchase of the
     * product, owns it in place of any owned subscription (as a plan change does), adds it to the
     * history and delivers it with OK to the listener of the client built last.
     */
    public static synchronized Purchase completePurchase(String productId) {
        Random random = new Random();
        String orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        Purchase purchase = new Purchase(orderId, PACKAGE_NAME, Collections.singletonList(productId),
                System.currentTimeMillis(), UUID.randomUUID().toString(), true);
        owned.clear();
        owned.add(purchase);
        history.add(new PurchaseHistoryRecord(purchase));
        PurchasesUpdatedListener updatedListener = latestListener;
        if (updatedListener != null) {
            List<Purchase> purchases = new ArrayList<>(Collections.singletonList(purchase));
            post(() -> updatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        }
        return purchase;
    }

    /** For tests only: every owned subscription ends; the history stays. */
    public static synchronized void endSubscriptions() {
        owned.clear();
    }

    /** For tests only: forgets every purchase and the history. */
    public static synchronized void reset() {
        owned.clear();
        history.clear();
    }

    private static synchronized List<ProductDetails> catalog() {
        if (catalog == null) {
            try (Reader reader = new InputStreamReader(BillingClient.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8)) {
                catalog = Arrays.asList(new Gson().fromJson(reader, ProductDetails[].class));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read catalog.json", e);
            }
        }
        return catalog;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
