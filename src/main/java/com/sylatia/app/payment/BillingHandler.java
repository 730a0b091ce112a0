/*
 * Wraps the Play Billing client for subscription products: init stores the context and connects,
 * and a successful setup tells the registered listener the system is ready and, unless the
 * validator reports "GOOGLE_BILLING", fetches purchase history and then asks it to claim identity.
 * queryDetails fills the product-details cache, and purchaseProduct and swapPurchaseProduct launch
 * the flow only for products found in that cache. queryPurchases fills the purchase cache that a
 * swap searches for the old purchase token. Results of the purchase flow come back through the
 * client's update listener and go to the registered listener, which can acknowledge them through
 * acknowledgePurchase.
 */
package com.sylatia.app.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Holds a single BillingClient at a time; reconnecting replaces it, and every query and flow call
 * goes to whichever client is current.
 */
public class BillingHandler
{
    /**
     * These three start as empty strings so the isEmpty checks in swapPurchaseProduct treat "never
     * set" as "no promotion".
     */
    protected String currentPromoOfferId = "";
    protected String currentPromoTriggeringGameAppId = "";
    protected String currentPromoTriggeringGameToken = "";

    /**
     * Receives subscription history, from getSubscriptionPurchaseHistoryTokenHashes or from the
     * listener's own fetchHistoricalPurchases.
     */
    public interface OnCompleteListener
    {
        public void onComplete(List<PurchaseHistoryRecord> purchases);
    }

    public interface OnQueryPurchaseListener
    {
        void onComplete(List<Purchase> purchases);
    }

    /**
     * Implemented by the caller; connection setup, product queries and purchase updates all report
     * through the one registered instance.
     */
    public interface BillingListener
    {
        void fetchHistoricalPurchases(OnCompleteListener listener);

        void availableProducts(List<ProductDetails> productDetailsList);

        void itemPurchased(Purchase purchase);

        void error(int responseCode);

        void claimIdentity();
        void billingSystemReady();
    }

    /**
     * Setup results and product query results are passed on only when this is non-null, so a
     * listener registered after setup finishes misses billingSystemReady.
     */
    private BillingListener                     mListener;
    private Context                             mContext;
    private BillingClient                       mBillingClient;
    /**
     * Set by queryPurchases; getPurchaseToken searches it, so a swap finds the old token only
     * after a purchases query has completed.
     */
    private List<Purchase>                      mPurchases;
    private List<PurchaseHistoryRecord>         mPurchaseHistoryRecords;
    /**
     * Set only by a successful queryDetails; until then getProductDetails returns null and no
     * purchase flow can start.
     */
    private List<ProductDetails>                mProductDetails;
    /**
     * Shared by every acknowledgePurchase call; it only logs the result code and debug message.
     */
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener;

    /**
     * Expects an application context, because the BillingClient built from it lives as long as
     * this handler.
     */
    public void init(Context applicationContext)
    {
        mContext = applicationContext;

        connectBillingLibrary();

        // Assigned after the connection starts; setup completes asynchronously, so it is in place
        // before any acknowledge can be requested.
        mAcknowledgePurchaseResponseListener = result ->
        {
            Log.d("mBillingListener", "responseCode: " + result.getResponseCode());
            Log.d("mBillingListener", result.getDebugMessage());
        };
    }

    /**
     * Called from init and again on every disconnect; the previous client is ended first so that
     * only the newest one stays connected and delivers purchase updates.
     */
    public void connectBillingLibrary()
    {
        if (mBillingClient != null)
        {
            mBillingClient.endConnection();
        }

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
            {
                try
                {
                    int responseCode = result.getResponseCode();
                    // On OK each purchase is forwarded one by one; an OK result with a null list
                    // forwards nothing.
                    if (responseCode == BillingClient.BillingResponseCode.OK)
                    {
                        if (purchases != null)
                        {
                            for (Purchase item : purchases)
                            {
                                mListener.itemPurchased(item);
                            }
                        }
                    }
                    else
                    {
                        // Any non-OK code, including a user cancel, is forwarded as-is; an
                        // exception from the listener, for example when none is registered, is
                        // caught and recorded rather than thrown back into the billing library.
                        mListener.error(responseCode);
                    }
                }
                catch (Exception exception)
                {
                    Log.e("onPurchasesUpdated", exception.toString());
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        };

        // Pending purchases are enabled, so purchases that are not yet paid can also arrive
        // through the update listener.
        mBillingClient = BillingClient.newBuilder(mContext)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();

        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    if (mListener != null)
                    {
                        mListener.billingSystemReady();
                        // History is fetched only when the validator setting is not
                        // "GOOGLE_BILLING"; otherwise only billingSystemReady is sent.
                        if(!"GOOGLE_BILLING".equals(MasterServiceBroker.getInstance().getShazingIDValidator()))
                        {
                            mListener.fetchHistoricalPurchases(new OnCompleteListener()
                            {
                                @Override
                                public void onComplete(List<PurchaseHistoryRecord> purchases)
                                {
                                    // Cached before claimIdentity so the listener can read the
                                    // records through getPurchaseHistoryRecords while claiming.
                                    mPurchaseHistoryRecords = purchases;
                                    mListener.claimIdentity();
                                }
                            });
                        }
                    }
                }
                else if (mListener != null)
                {
                    mListener.error(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Retry after 1000 ms. Each retry builds a fresh client through
                // connectBillingLibrary.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        connectBillingLibrary();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Selects which promo-tagged offer swapPurchaseProduct may use; an empty string disables promo
     * offers.
     */
    public void setPromoOfferId(String offerId)
    {
        currentPromoOfferId = offerId;
    }

    /**
     * Both values are written to persistent storage at the next purchase attempt, and only when
     * non-empty.
     */
    public void setPromoTriggeringGame(String appId, String appSdkKey)
    {
        currentPromoTriggeringGameAppId = appId;
        currentPromoTriggeringGameToken = appSdkKey;
    }

    public void registerListener(BillingListener listener)
    {
        mListener = listener;
    }

    /**
     * Every id is queried as a subscription product; a one-time product id would not be returned
     * in the details list.
     */
    public void queryDetails(List<String> skuList, Callback callback)
    {
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();

        for (String productId : skuList)
        {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .setProductId(productId)
                .build());
        }

        QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder()
            .setProductList(products);

        QueryProductDetailsParams queryProductDetailsParams = queryProductDetailsParamsBuilder.build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
            {
                // Without a registered listener neither the listener nor the callback hears about
                // the result.
                if (mListener != null)
                {
                    int responseCode = billingResult.getResponseCode();
                    // A failure keeps the previous cache, while the listener is told null so it
                    // can clear what it shows.
                    if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null)
                    {
                        mProductDetails = productDetailsList;
                        mListener.availableProducts(productDetailsList);
                        if (callback != null)
                        {
                            callback.success(mProductDetails);
                        }
                    }
                    else
                    {
                        mListener.availableProducts(null);
                        if (callback != null)
                        {
                            callback.failure("Failed with code " + responseCode);
                        }
                    }
                }
            }
        });
    }

    /**
     * When the user id is not yet known, it is checked once more on the UI thread, which the
     * billing flow needs. The purchase proceeds either way, and a missing id is recorded to
     * Crashlytics.
     */
    public void purchaseProduct(Activity activity, String productId)
    {
        if (MasterServiceBroker.getInstance().getUserId() != null)
        {
            swapPurchaseProduct(activity, null, productId);
        }
        else
        {
            activity.runOnUiThread(() ->
            {
                if(MasterServiceBroker.getInstance().getUserId() != null)
                {
                    swapPurchaseProduct(activity, null, productId);
                }
                else
                {
                    String message = "purchaseProduct: User ID is null";
                    Log.e("BillingHandler", message);
                    FirebaseCrashlytics.getInstance().recordException(new Exception(message));

                    swapPurchaseProduct(activity, null, productId);
                }
            });
        }
    }

    public void swapPurchaseProduct(Activity activity, String oldProductId, String productId)
    {
        try
        {
            // Stored before the flow launches, so the triggering game is recorded even when the
            // purchase later fails or is cancelled.
            if(!currentPromoTriggeringGameToken.isEmpty())
                GenericPersistenceManager.getInstance().putString("TRIGGERING_GAME_APP_SDK_KEY", currentPromoTriggeringGameToken);
            if(!currentPromoTriggeringGameAppId.isEmpty())
                GenericPersistenceManager.getInstance().putString("TRIGGERING_GAME_APP_PACKAGE_ID", currentPromoTriggeringGameAppId);

            // When user ID is null, generate a random user ID
            String userID = MasterServiceBroker.getInstance().getUserId();
            if(userID == null)
            {
                Random random = new Random();
                // Each part is in 0 to 999999, giving ids such as "u42-7-123456"; a new one is
                // drawn on each call.
                userID = "u" + random.nextInt(1000000) + "-" + random.nextInt(1000000) + "-" + random.nextInt(1000000);
            }
            Log.i("BillingHandler", "UserID used for purchase " + userID);

            List<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();

            // The lookup uses the cache from queryDetails; if the product was never queried, the
            // attempt is recorded to Crashlytics and nothing is shown to the user.
            ProductDetails productDetails = getProductDetails(productId);
            if(productDetails == null)
            {
                String message = "getProductDetails returned null, as it wasn't ready yet!";
                FirebaseCrashlytics.getInstance().recordException(new Exception(message));
                return;
            }

            Log.d("ProductDetails", "productDetails: " + productDetails.toString());

            // Non-promo offers: one with an offer id always replaces the current token, while one
            // without an id, the base plan, is taken only if nothing is chosen yet. Promo-tagged
            // offers count only when their id equals currentPromoOfferId, and that match ends the
            // loop. For offers [base, trial "t", promo "p"] with currentPromoOfferId "p", the
            // token goes base, then trial, then promo. With an empty promo id the result is the
            // trial token.
            String offerToken = null;
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
            for(ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList)
            {
                if(!subscriptionOfferDetails.getOfferTags().contains("promo"))
                {
                    if(subscriptionOfferDetails.getOfferId() != null || offerToken == null)
                    {
                        offerToken = subscriptionOfferDetails.getOfferToken();
                        Log.d("ProductDetails", "offerToken: " + offerToken);
                    }
                    continue;
                }

                if(!currentPromoOfferId.isEmpty() && currentPromoOfferId.equals(subscriptionOfferDetails.getOfferId()))
                {
                    offerToken = subscriptionOfferDetails.getOfferToken();
                    Log.d("ProductDetails", "offerToken (promo): " + offerToken);
                    break;
                }
            }

            BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                    .build();

            Log.d("ProductDetails", "param: " + productParams.toString());

            productParamsList.add(productParams);

            BillingFlowParams.Builder billingFlowParamBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productParamsList);

            // If no cached purchase lists oldProductId, the token is null and the flow runs as a
            // new purchase with no subscription update parameters.
            String currentPurchaseToken = getPurchaseToken(oldProductId);
            if(currentPurchaseToken != null)
                billingFlowParamBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(currentPurchaseToken)
                        .build());

            BillingFlowParams billingFlowParams = billingFlowParamBuilder.build();
            BillingResult result = mBillingClient.launchBillingFlow(activity, billingFlowParams);
            // Only a failure to launch is handled here; the outcome of a launched flow arrives
            // later through onPurchasesUpdated.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                String message = "launchBillingFlow resulted in Non-OK error code in swapPurchaseProduct. " +
                        "Returned code: " + result.getResponseCode();
                Log.e("BillingHandler", message);
                FirebaseCrashlytics.getInstance().recordException(new Exception(message));
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().log("Exception in swapPurchaseProduct(" + oldProductId + ", " + productId + "): ");
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public List<PurchaseHistoryRecord> getPurchaseHistoryRecords()
    {
        return mPurchaseHistoryRecords;
    }

    public List<Purchase> getPurchasedProducts()
    {
        return mPurchases;
    }

    /**
     * The listener receives the purchases on success, or an empty list if building or sending the
     * query throws.
     */
    public void queryPurchases(final OnQueryPurchaseListener listener)
    {
        Log.d("BillingHandler", "queryPurchases");

        try
        {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

            mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                {
                    // The cache keeps the client's list, while the listener gets a separate copy
                    // holding the same purchases.
                    mPurchases = list;
                    List<Purchase> purchases = new ArrayList<>();
                    for (Purchase purchase : mPurchases)
                    {
                        Log.d("DEBUG::", "purchase: " + purchase.getProducts() + "/" + purchase.isAutoRenewing());
                        purchases.add(purchase);
                    }

                    listener.onComplete(purchases);
                }
            });
        }
        catch(Exception exception)
        {
            FirebaseCrashlytics.getInstance().log("Exception in getPurchases(): ");
            FirebaseCrashlytics.getInstance().recordException(exception);
            // An empty list lets callers proceed as if the user holds no subscriptions.
            listener.onComplete(Arrays.asList());
        }
    }

    /**
     * On a non-OK response the listener is not called, so callers hear nothing in that case; only
     * a thrown exception produces an empty list.
     */
    public void getSubscriptionPurchaseHistoryTokenHashes(OnCompleteListener onCompleteListener)
    {
        try
        {
            QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

            mBillingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, new PurchaseHistoryResponseListener()
            {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList)
                {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK)
                    {
                        onCompleteListener.onComplete(purchasesHistoryList);
                    }
                }
            });
        }
        catch(Exception exception)
        {
            FirebaseCrashlytics.getInstance().log("Exception in getSubscriptionPurchaseHistoryTokenHashes(): ");
            FirebaseCrashlytics.getInstance().recordException(exception);
            onCompleteListener.onComplete(Arrays.asList());
        }
    }

    /**
     * Acknowledges by purchase token; the result reaches only the shared logging listener, so
     * callers learn nothing about failures.
     */
    public void acknowledgePurchase(Purchase purchase)
    {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
    }

    /**
     * Matches ids ignoring case and returns the first hit, or null when the cache is unset or
     * holds no match.
     */
    public ProductDetails getProductDetails(String productId)
    {
        ProductDetails productDetails = null;
        if(mProductDetails == null)
            return null;

        for(ProductDetails details : mProductDetails)
        {
            if(details.getProductId().equalsIgnoreCase(productId))
            {
                productDetails = details;
                break;
            }
        }

        return productDetails;
    }

    /**
     * Returns the token of the first cached purchase whose product list contains the id, or null
     * when no purchases have been queried.
     */
    private String getPurchaseToken(String productId)
    {
        String purchaseToken = null;
        if(mPurchases == null)
            return null;

        for (Purchase purchase : mPurchases)
        {
            if (purchase.getProducts().contains(productId))
            {
                purchaseToken = purchase.getPurchaseToken();
                break;
            }
        }

        return purchaseToken;
    }

    /**
     * Ends the client's connection when the handler is garbage-collected; it acts on whichever
     * client connectBillingLibrary built last.
     */
    @Override
    protected void finalize()
    {
        mBillingClient.endConnection();
    }
}
