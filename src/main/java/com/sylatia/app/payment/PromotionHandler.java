/*
 * Loads a JSON list of promotion codes from a remote host and checks user-entered codes against
 * it. init creates the single instance, and its constructor starts a fetch at once. A parsed
 * result is kept in promoCodesContainer for later lookups. isCodeValid goes through getPromotions,
 * which uses that container when present and otherwise fetches again, then searches the list for
 * an enabled code, ignoring case. Callers get results and errors only through Callback success or
 * failure.
 */
package com.sylatia.app.payment;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.commonlib.CallbackNetwork;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.util.Collections;
import java.util.List;

public class PromotionHandler {
    private static final String DATA_URL_TEST = "https://promo-assets-test.example";
    private static final String DATA_URL = "https://promo-assets.example";
    private static final String DATA_PATH = "/promotions.json";
    /**
     * Set only by init, so getInstance returns null until init has run.
     */
    private static PromotionHandler INSTANCE;
    private PromotionCodeContainer promoCodesContainer;
    private Context context;

    public static void init(Context context) {
        // Later calls keep the first instance and ignore the new context.
        if (INSTANCE == null) INSTANCE = new PromotionHandler(context);
    }

    public static PromotionHandler getInstance() {
        return INSTANCE;
    }

    PromotionHandler(Context context) {
        this.context = context;
        // No callback is passed here, so the first load only fills the cache and its errors are
        // only logged.
        fetchPromotions(null);
    }

    @SuppressWarnings("unchecked")
    void fetchPromotions(final Callback callback){
        CallbackNetwork networkCallback = new CallbackNetwork() {
            @Override
            public void success(Object responseObj) {
                Gson gson = new Gson();

                String response = (String) responseObj;
                try {
                    // An empty body parses to null and counts as invalid too.
                    PromotionCodeContainer container = gson.fromJson(response, PromotionCodeContainer.class);
                    if (container == null) throw new JsonSyntaxException("Empty promotions file");
                    // The cache is replaced only after a successful parse, so a bad response
                    // leaves any earlier container in place.
                    promoCodesContainer = container;
                    Log.d("PromotionHandler", "Loaded json!");
                } catch (JsonSyntaxException e) {
                    if (callback != null) callback.failure("Invalid Json");
                    Log.e("PromotionHandler", "Invalid json syntax!");
                    return;
                }
                if (callback != null) callback.success(promoCodesContainer.promo_codes);
            }

            @Override
            public void failure(int statusCode, String description) {
                // Every outcome other than success becomes a failure with a text description, and
                // the status code is not passed on.
                if (callback != null) callback.failure(description);
            }

            @Override
            public void networkFailure() {
                if (callback != null) callback.failure("Network Failure");
            }

            @Override
            public void serverFailure() {
                if (callback != null) callback.failure("Server Failure");
            }

            @Override
            public void authFailure() {
                if (callback != null) callback.failure("Auth Failure");
            }
        };
        // The persisted environment setting picks the production or the test host, and both use
        // the same path.
        String url = GenericPersistenceManager.getInstance().environmentIsProduction() ? DATA_URL : DATA_URL_TEST;
        Log.d("PromotionHandler", "Fetching promotion file");
        MasterServiceBroker.getInstance().init(context);
        CommonNetworkBroker.getInstance().send(CommonNetworkBroker.METHOD_GET, url, 5, DATA_PATH, "{}", networkCallback, false);
    }

    @SuppressWarnings("unchecked")
    private void getPromotions(final Callback callback){
        // A null container means no load has succeeded yet, so each call here starts a new request
        // until one does.
        if (promoCodesContainer == null) {
            fetchPromotions(callback);
        }
        else {
            callback.success(promoCodesContainer.promo_codes);
        }
    }

    public void isCodeValid(final String promotionCode, final Callback callback){
        getPromotions(new Callback() {
            @SuppressWarnings("unchecked")
            @Override
            public void success(Object responseObj) {
                List<PromotionCode> responseList = (List<PromotionCode>)responseObj;
                // A file without a promo_codes list holds no valid code.
                if (responseList == null) responseList = Collections.emptyList();

                // Only the entered code is trimmed, and the match ignores case, so ' abc ' matches
                // a stored 'ABC'. A matching entry that is disabled is skipped, so a later enabled
                // duplicate can still succeed.
                for (PromotionCode promotionCodeLoop : responseList) {
                    if (promotionCodeLoop.code.equalsIgnoreCase(promotionCode.trim())) {
                        if (promotionCodeLoop.enabled) {
                            callback.success(promotionCodeLoop);
                            return;
                        }
                    }
                }
                // Reached when no enabled entry matched, which includes an empty list.
                callback.failure("Invalid code");
            }
            @Override
            public void failure(String description) {
                callback.failure(description);
            }
        });
    }

    @Deprecated
    public boolean isUserEligible(PromotionCode promotionCode) {
        // Returns true without reading the code.
        return true;
    }
}
