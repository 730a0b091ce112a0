/*
 * Connects the app to its backend and keeps the account state that drives feature access. init
 * must run first with the application context, because it sets up the billing, persistence and
 * network singletons and restores the stored token and cached user profile. Client ID, secret and
 * token live in GenericPersistenceManager. authorize swaps the ID and secret for a token, and most
 * endpoint wrappers answer an auth failure by re-authorizing and then repeating themselves. The
 * claim and announce calls store a fresh secret and ID, and storing the ID starts authorize, /me
 * and /family. Access checks combine live billing state with a cached subscription record and the
 * user profile.
 */
package com.sylatia.app.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sylatia.app.R;
import com.sylatia.app.gcm.model.Subscription;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.commonlib.CallbackNetwork;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.PinpointService;
import com.sylatia.commonlib.retrofit.pinpoint.model.Demographic;
import com.sylatia.commonlib.retrofit.pinpoint.model.Location;
import com.sylatia.commonlib.retrofit.pinpoint.model.User;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Singleton broker. Its overrides of CommonServiceBroker answer identity and subscription queries
 * from the stored profile, storage keys and the Android settings. Its public async methods report
 * through Callback, and each failure path first records the problem through one of the fire
 * helpers.
 */
public class MasterServiceBroker extends CommonServiceBroker {
    /**
     * Created lazily by getInstance. One shared instance holds the user profile and context for
     * the whole process.
     */
    private static MasterServiceBroker INSTANCE;
    private static final String TAG = "MasterServiceBroker";
    /**
     * Key under which authorize saves the token that init and authorize pass to
     * CommonNetworkBroker.setAuthorization.
     */
    private static final String STORAGE_KEY_SHAZING_TOKEN = "STORAGE_KEY_SHAZING_TOKEN";
    /**
     * Written from the "secret" field returned by claimIdentity, claimIdentityFromHistory and
     * announceUser, and read back as client_secret by authorize.
     */
    private static final String STORAGE_KEY_SHAZING_SECRET = "STORAGE_KEY_SHAZING_SECRET";
    /**
     * Written together with the secret by the claim and announce calls. Writing it through
     * setShazingID also starts a new authorization.
     */
    private static final String STORAGE_KEY_SHAZING_ID = "STORAGE_KEY_SHAZING_ID";
    /**
     * Used only through its getter and setter pair. Nothing in this class reads it when
     * authorizing.
     */
    private static final String STORAGE_KEY_SHAZING_ID_VALIDATOR = "STORAGE_KEY_SHAZING_ID_VALIDATOR";
    /**
     * Request paths handed to CommonNetworkBroker. Callers append query strings or identifiers to
     * some of them.
     */
    private static final String PATH_AUTHORIZE = "/authorize";
    private static final String PATH_ME = "/me";
    private static final String PATH_FAMILY = "/family";
    private static final String PATH_SUBSCRIPTION = "/google-play/subscription";
    private static final String PATH_CLAIM_IDENTITY = "/purchase/claim-identity";
    private static final String PATH_CLAIM_IDENTITY_FROM_HISTORY = "/purchase/claim-identity-from-history";
    private static final String PATH_APPS_SUPPORTED = "/apps/supported2";
    private static final String PATH_REGISTER_PURCHASE = "/purchase/google-play";
    private static final String PATH_VALID_SUBSCRIPTIONS = "/user/valid-subscriptions";
    /**
     * The family member, alias and invite paths end in a slash so an id or code can be joined
     * straight on. For example, "/family/" + "7" + "/alias/" gives "/family/7/alias/".
     */
    private static final String PATH_FAMILY_MEMBER = "/family/";
    private static final String PATH_FAMILY_ALIAS = "/alias/";
    private static final String PATH_FAMILY_INVITE = "/family/invite/";
    private static final String PATH_USER_ANNOUNCE = "/user/announce";
    /**
     * Status that generateFamilyCode maps to the localized full-house message. Any other failure
     * status reaches the caller as a null error.
     */
    private static final int FULL_HOUSE_ERROR_CODE = 403;

    /**
     * Profile of the signed-in user. init restores it from storage under "USER", and fetchMe
     * replaces it. While it is null, isFamilyChild and isAdmin return false and getUserId and
     * getFamilyId return null.
     */
    private UserInfo mUserInfo;

    /**
     * Null until init runs, and init's guard uses it as a run-once flag. getAndroidId,
     * isPackageInstalled, the full-house message and registerPushToken all dereference it, so init
     * must come before them.
     */
    private Context mApplicationContext;

    /**
     * Builds the instance on the first call and hands back that same object on every later call.
     */
    public static MasterServiceBroker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MasterServiceBroker();
        }
        return INSTANCE;
    }

    /**
     * Only the first call does any work. Later calls with another context are ignored because
     * mApplicationContext is already set.
     */
    public void init(Context applicationContext) {
        if (mApplicationContext == null) {
            mApplicationContext = applicationContext;

            MasterBillingUtils.getInstance().init(mApplicationContext);
            GenericPersistenceManager.getInstance().initInstance(mApplicationContext);
            CommonNetworkBroker.initInstance(applicationContext);
            // Installs the saved token, which is null on a fresh install, so requests made before
            // the first authorize carry whatever was stored last.
            CommonNetworkBroker.getInstance().setAuthorization(getShazingToken());

            // Restoring the cached profile lets isFamilyChild, getUserId and getFamilyId answer
            // offline, before any fetchMe completes.
            mUserInfo = GenericPersistenceManager.getInstance().get("USER", UserInfo.class);

            // Only logs whether a client ID is stored. No branch here changes state.
            if(getShazingID() == null) {
                Log.d(TAG, "init: getShazingID() == null.");
            }
            else {
                Log.d(TAG, "init: getShazingID() is NOT null.");
            }
        }
    }

    /**
     * Chain run after a new client ID is stored. It authorizes first and, on success, requests /me
     * and /family. fetchMe persists the profile inside its own handler, so the empty callbacks
     * here lose nothing. An authorization failure is logged and recorded in Crashlytics.
     */
    public void continueAutorize(){
        authorize(new Callback() {
            @Override
            public void success(Object result) {
                fetchMe(new Callback() {
                    @Override
                    public void success(Object me) {

                    }

                    @Override
                    public void failure(String error) {

                    }
                });
                // With a null callback the family response is parsed and then dropped, because
                // fetchFamily delivers only when a callback exists.
                fetchFamily(null);
            }

            @Override
            public void failure(String error) {
                Log.e(TAG, "continueAutorize Failed to authorize: " + error);
                FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to authorize: " + error));
            }
        });

    }

    /**
     * Returns null when no token has been saved yet.
     */
    public String getShazingToken() {
        return GenericPersistenceManager.getInstance().getString(STORAGE_KEY_SHAZING_TOKEN, null);
    }
    public void setShazingToken(String shazingToken){
        GenericPersistenceManager.getInstance().putString(STORAGE_KEY_SHAZING_TOKEN, shazingToken);
    }

    public String getShazingSecret() {
        return GenericPersistenceManager.getInstance().getString(STORAGE_KEY_SHAZING_SECRET, null);
    }
    public void setShazingSecret(String shazingSecret){
        GenericPersistenceManager.getInstance().putString(STORAGE_KEY_SHAZING_SECRET, shazingSecret);
    }

    public String getShazingID() {
        return GenericPersistenceManager.getInstance().getString(STORAGE_KEY_SHAZING_ID, null);
    }
    /**
     * Saving the ID triggers continueAutorize at once, and authorize then reads both ID and secret
     * from storage. The secret must therefore be stored first, which is why the claim and announce
     * handlers call setShazingSecret before this.
     */
    public void setShazingID(String shazingId){
        GenericPersistenceManager.getInstance().putString(STORAGE_KEY_SHAZING_ID, shazingId);
        this.continueAutorize();
    }

    public String getShazingIDValidator() {
        return GenericPersistenceManager.getInstance().getString(STORAGE_KEY_SHAZING_ID_VALIDATOR, null);
    }
    /**
     * The parameter is named shazingId, but its value is stored under the validator key, not the
     * ID key.
     */
    public void setShazingIDValidator(String shazingId){
        GenericPersistenceManager.getInstance().putString(STORAGE_KEY_SHAZING_ID_VALIDATOR, shazingId);
    }

    /**
     * True if any of the three checks passes, tried in order with short-circuit. A family child
     * without any purchase still gets access through isFamilyChild.
     */
    public boolean hasAccess() {
        Log.d(TAG, "hasAccess");
        return hasSingleUserAccess() || hasFamilyAccess() || isFamilyChild();
    }

    /**
     * Asks billing first, then falls back to the cached "active_subscription" record. That record
     * counts only for the family product, with an expiry still in the future and neither expired
     * nor paused. Cancellation is not checked, so a canceled plan that expires in an hour still
     * grants access.
     */
    public boolean hasFamilyAccess() {
        if (MasterBillingUtils.getInstance().isPurchased("monthly_family_subscription")) {
            return true;
        }
        Subscription subscription = GenericPersistenceManager.getInstance().get("active_subscription", Subscription.class);
        return subscription != null
                && "monthly_family_subscription".equals(subscription.productId)
                && subscription.expiryTimeMillis > System.currentTimeMillis()
                && !subscription.isExpired
                && !subscription.isPaused;
    }


    /**
     * Same two-step check as hasFamilyAccess for the single-user product. A canceled but unexpired
     * cached record still returns true.
     */
    public boolean hasSingleUserAccess() {
        if (MasterBillingUtils.getInstance().isPurchased("monthly_singleuser_subscription")) {
            return true;
        }
        Subscription subscription = GenericPersistenceManager.getInstance().get("active_subscription", Subscription.class);
        return subscription != null
                && "monthly_singleuser_subscription".equals(subscription.productId)
                && subscription.expiryTimeMillis > System.currentTimeMillis()
                && !subscription.isExpired
                && !subscription.isPaused;
    }

    /**
     * Stricter than hasFamilyAccess. Billing must report auto-renewal, or the cached record must
     * also be uncanceled. A canceled plan with time left returns false here, while hasFamilyAccess
     * returns true.
     */
    public boolean isFamilyActiveSubscription() {
        if (MasterBillingUtils.getInstance().isAutoRenewed("monthly_family_subscription")) {
            return true;
        }
        Subscription subscription = GenericPersistenceManager.getInstance().get("active_subscription", Subscription.class);
        return subscription != null
                && "monthly_family_subscription".equals(subscription.productId)
                && subscription.expiryTimeMillis > System.currentTimeMillis()
                && !subscription.isCanceled
                && !subscription.isExpired
                && !subscription.isPaused;
    }


    /**
     * Single-user counterpart of isFamilyActiveSubscription. Auto-renewal in billing, or an
     * uncanceled, unexpired, unpaused cached record, gives true. The logs only say which source
     * answered.
     */
    public boolean isSingleUserActiveSubscription() {
        if(MasterBillingUtils.getInstance().isAutoRenewed("monthly_singleuser_subscription")){
            Log.d("hasSubscription", "isAutoRenewed is True!");
            return true;
        }

        Subscription subscription = GenericPersistenceManager.getInstance().get("active_subscription", Subscription.class);
        if(subscription != null
                && "monthly_singleuser_subscription".equals(subscription.productId)
                && subscription.expiryTimeMillis > System.currentTimeMillis()
                && !subscription.isCanceled
                && !subscription.isExpired
                && !subscription.isPaused) {
            Log.d("hasSubscription", "supscription stored in GenericPersistence");
            return true;
        }
        return false;
    }

    /**
     * Depends on the cached profile only, with no network call. It is false until init restores a
     * profile or fetchMe stores one.
     */
    public boolean isFamilyChild() {
        return mUserInfo != null ? mUserInfo.isChild() : false;
    }

    public boolean isAdmin() {
        return mUserInfo != null ? mUserInfo.isAdmin() : false;
    }

    /**
     * Fixed version string. registerPushToken also sends it as the app version in the demographic.
     */
    @Override
    public String getAppVersion() {
        return "1.10.5";
    }

    /**
     * Routed through hasAccess, so family children and cached subscriptions count as active for
     * the shared library.
     */
    @Override
    public boolean hasActiveSubscription() {
        return hasAccess();
    }

    /**
     * Fails on every call. Code using this broker has to call hasActiveSubscription instead.
     */
    @Override
    public boolean hasActiveSubscriptionCached() {
        throw new RuntimeException("Not to be used in Sylatia app");
    }

    /**
     * Returns the SDK key of the game that brought the user in, or "masterapp" when none was
     * saved.
     */
    @Override
    public String getSDKKey() {
        return GenericPersistenceManager.getInstance().getString("TRIGGERING_GAME_APP_SDK_KEY", "masterapp");
    }

    /**
     * Always false here, so registerPushToken always reports is_in_trial as "false".
     */
    @Override
    public boolean isInTrial() {
        return false;
    }

    @Override
    public String getUserId() {
        return mUserInfo != null ? mUserInfo.getId() : null;
    }

    /**
     * Reads the secure-settings Android ID through the stored context. It fails if init has not
     * run.
     */
    @Override
    public String getAndroidId() {
        return Settings.Secure.getString(mApplicationContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getFamilyId() {
        return mUserInfo != null ? mUserInfo.getFamilyId() : null;
    }

    /**
     * Package id of the game that brought the user in, or null when none was saved.
     */
    @Override
    public String getTriggeringGame() {
        return GenericPersistenceManager.getInstance().getString("TRIGGERING_GAME_APP_PACKAGE_ID", null);
    }

    /**
     * Returns false when the package is unknown. An installed but disabled package also gives
     * false, because the enabled flag is returned.
     */
    public boolean isPackageInstalled(String packageName) {
        try {
            ApplicationInfo applicationInfo = mApplicationContext.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the stored ID and secret as query parameters, so a missing value is sent as the text
     * "null". On success the raw response string is passed on. Every failure kind reports
     * failure(null) after recording it.
     */
    public void authorize(Callback callback) {
        CommonNetworkBroker.getInstance().sendGet(PATH_AUTHORIZE +
                        "?client_id=" + getShazingID() +
                        "&client_secret=" + getShazingSecret(),
                null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        // The response must be a JSON object holding an "id_token" string.
                        JsonObject resultObject = JsonParser.parseString((String) result).getAsJsonObject();
                        setShazingToken(resultObject.get("id_token").getAsString());
                        // The token is stored before being installed, so the retries other
                        // wrappers start from their success handlers already send the new token.
                        CommonNetworkBroker.getInstance().setAuthorization(getShazingToken());
                        Log.d("DEBUG::", "auth: token updated");
                        if (callback != null) {
                            callback.success(result);
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    // Unlike the endpoint wrappers, this does not re-authorize on auth failure,
                    // since that would only repeat this same request. It records the failure and
                    // reports it.
                    @Override
                    public void authFailure() {
                        Log.e(TAG, "MasterServiceBroker.authorize authFailure");
                        fireAuthFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                });
    }

    /**
     * Fetches the user profile, replaces mUserInfo and persists it as "USER" for the next init.
     * The callback receives the raw JSON string, not the parsed UserInfo.
     */
    public void fetchMe(Callback callback) {
        CommonNetworkBroker.getInstance().sendGet(PATH_ME,
                null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        // serializeNulls affects only serialization, so parsing here behaves as
                        // with a plain Gson.
                        mUserInfo = gson.fromJson((String) result, UserInfo.class);
                        GenericPersistenceManager.getInstance().set("USER", mUserInfo);
                        Log.d("DEBUG::", "fetchMe:" + result);
                        if (callback != null) {
                            callback.success(result);
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    // Re-authorizes and then calls fetchMe again with the same callback. If
                    // authorize fails, the caller gets failure(null). If the new token is refused
                    // again, the same cycle runs once more.
                    @Override
                    public void authFailure() {
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                fetchMe(callback);
                            }

                            @Override
                            public void failure(String error) {
                                Log.e(TAG, "fetchMe Failed to authorize: " + error);
                                if (callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }


    /**
     * Parses the family response into a Family and hands that object to the callback. Unlike
     * fetchMe, nothing is persisted.
     */
    public void fetchFamily(Callback callback) {
        CommonNetworkBroker.getInstance().sendGet(PATH_FAMILY,
                null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        Log.d("DEBUG::", "fetchFamily:" + result);
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        // The TypeToken resolves to the plain Family type, and Gson uses it to
                        // choose the target class.
                        Type familyType = new TypeToken<Family>() {
                        }.getType();
                        Family family = gson.fromJson((String) result, familyType);
                        if (callback != null) {
                            callback.success(family);
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void authFailure() {
                        // Same re-authorize-and-repeat pattern as fetchMe, keeping the original
                        // callback.
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                fetchFamily(callback);
                            }

                            @Override
                            public void failure(String error) {
                                Log.e(TAG, "fetchFamily Failed to authorize: " + error);
                                if (callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Parses the list of valid subscriptions, stores it as "VALID_SUBSCRIPTIONS" and delivers the
     * parsed list rather than the raw string.
     */
    public void fetchValidSubscriptions(Callback callback) {
        CommonNetworkBroker.getInstance().sendGet(PATH_VALID_SUBSCRIPTIONS,
                null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        Type resultType = new TypeToken<List<ValidSubscription>>() {}.getType();
                        List<ValidSubscription> validSubscriptions = gson.fromJson((String) result, resultType);
                        // The list is persisted before the callback runs, so anything the callback
                        // reads from storage already sees it.
                        GenericPersistenceManager.getInstance().set("VALID_SUBSCRIPTIONS", validSubscriptions);
                        Log.d("DEBUG::", "validSubscriptions:" + result);
                        if (callback != null) {
                            callback.success(validSubscriptions);
                        }
                    }
                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    @Override
                    public void authFailure() {
                        // Re-authorizes and repeats with the same callback. A failed authorization
                        // ends as failure(null).
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                fetchValidSubscriptions(callback);
                            }

                            @Override
                            public void failure(String error) {
                                Log.e(TAG, "fetchValidSubscriptions Failed to authorize: " + error);
                                if (callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Posts the purchase's product and token to the subscription endpoint. The response is only
     * logged, and the callback gets success(null) whatever it contains.
     */
    public void fetchSubscriptionInformation(Purchase purchase, Callback callback) {
        Map<String, String> bodyData = new HashMap<>();
        // Only the first product of the purchase is sent. A purchase listing several products
        // sends just that one.
        bodyData.put("productId", purchase.getProducts().get(0));
        bodyData.put("purchaseToken", purchase.getPurchaseToken());
        CommonNetworkBroker.getInstance().sendPost(PATH_SUBSCRIPTION,
                bodyData,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        Log.d("DEBUG::", "fetchSubscription:" + result);
                        Log.e(TAG, "subscription result:" + result);
                        if (callback != null) {
                            callback.success(null);
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    @Override
                    public void authFailure() {
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                // After re-authorizing, the same purchase object is posted again.
                                fetchSubscriptionInformation(purchase, callback);
                            }

                            @Override
                            public void failure(String error) {
                                Log.e(TAG, "fetchSubscriptionInformation Failed to authorize: " + error);
                                if (callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Runs each retry on a new thread. For retryCount > 0 it first sleeps 2^(retryCount-1)
     * seconds, then calls registerPurchase with retryCount + 1. Traced: the failure at count 0
     * retries at once, then come waits of 1000 ms, 2000 ms and 4000 ms for counts 1, 2 and 3.
     */
    private void registerPurchaseFailedRetry(Purchase purchase, Callback callback, int retryCount) {
        new Thread(() -> {
            if (retryCount > 0) {
                try {
                    double waitTimeMs = Math.pow(2, retryCount - 1) * 1000;
                    Thread.sleep((long) waitTimeMs);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends this retry thread with a RuntimeException,
                    // and registerPurchase is not called again from it.
                    throw new RuntimeException(e);
                }
            }
            registerPurchase(purchase, callback, retryCount + 1);
        }).start();
    }

    // Network, server and auth failures are retried with an exponential backoff
    public void registerPurchase(Purchase purchase, Callback callback) {
        // Starting at 0 makes the first retry happen with no delay.
        registerPurchase(purchase, callback, 0);
    }

    // retryCount sets the backoff delay before the next retry
    public void registerPurchase(Purchase purchase, Callback callback, int retryCount) {

        // The triggering game SDK key, if there is one, is sent along with the receipt
        String triggeringGameSdkKey = GenericPersistenceManager.getInstance().getString("TRIGGERING_GAME_APP_SDK_KEY", null);

        // The first product id stands for the whole purchase. The saved SDK key may be null.
        PlayReceipt playReceipt = new PlayReceipt(purchase.getOrderId(),
                purchase.getPackageName(), purchase.getProducts().get(0), purchase.getPurchaseTime(),
                0, purchase.getPurchaseToken(), purchase.isAutoRenewing(), triggeringGameSdkKey);


        CommonNetworkBroker.getInstance().sendPost(PATH_REGISTER_PURCHASE, playReceipt,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {

                        // On success the Purchase is saved under "STORAGE_PURCHASED" plus its
                        // first product id. For a family plan the key is "STORAGE_PURCHASED" +
                        // "monthly_family_subscription".
                        GenericPersistenceManager.getInstance().set("STORAGE_PURCHASED" + purchase.getProducts().get(0), purchase);
                        if (callback != null) {
                            callback.success(result);
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        // A plain HTTP failure clears that saved entry and, unlike most wrappers
                        // here, passes the server's description to the callback instead of null.
                        GenericPersistenceManager.getInstance().set("STORAGE_PURCHASED" + purchase.getProducts().get(0), null);
                        if (callback != null) {
                            callback.failure(description);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        // Network failures are retried only when a callback was given. With a null
                        // callback the failure is only recorded.
                        fireNetworkFailure();
                        if (callback != null) {
                            registerPurchaseFailedRetry(purchase, callback, retryCount);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            registerPurchaseFailedRetry(purchase, callback, retryCount);
                        }
                    }

                    @Override
                    public void authFailure() {
                        // A successful re-authorization restarts through the two-argument
                        // overload, so the backoff count goes back to 0. A failed one falls into
                        // the backoff retry with the current count.
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                registerPurchase(purchase, callback);
                            }

                            @Override
                            public void failure(String error) {
                                Log.e(TAG, "registerPurchase Failed to authorize: " + error);
                                if (callback != null) {
                                    registerPurchaseFailedRetry(purchase, callback, retryCount);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Posts the claim request. When the server returns a body, the returned secret and ID are
     * stored, secret first, because storing the ID immediately starts authorize. Both the storing
     * and the delivery sit inside the callback check, so the credentials are kept only when a
     * callback is passed.
     */
    public void claimIdentity(ClaimIdentityRequest claimIdentityRequest, Callback callback) {
        CommonNetworkBroker.getInstance().sendPost(PATH_CLAIM_IDENTITY, claimIdentityRequest,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        if (callback != null) {
                            if (result != null) {
                                JsonObject resultObject = JsonParser.parseString((String) result).getAsJsonObject();
                                setShazingSecret(resultObject.get("secret").getAsString());
                                setShazingID(resultObject.get("id").getAsString());
                            }
                            callback.success(result);
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        // A 404 counts as success(null), so callers tell "no match" apart from a
                        // real match by the null result.
                        if (code == 404) {
                            // The server doesn't have any matches
                            if (callback != null) {
                                callback.success(null);
                            }
                        } else {
                            fireGeneralFailure(Integer.toString(code), description);
                            if (callback != null) {
                                callback.failure(null);
                            }
                        }
                    }

                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    // No re-authorize-and-repeat here. An auth failure is recorded and reported
                    // straight to the caller.
                    @Override
                    public void authFailure() {
                        Log.e(TAG, "MasterServiceBroker.claimIdentity authFailure");
                        fireAuthFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                });
    }

    /**
     * Posts the SKU list as the request body. The response, the 404-as-no-match rule and the order
     * of storing secret then ID match claimIdentity.
     */
    public void claimIdentityFromHistory(List<String> skus, Callback callback) {
        CommonNetworkBroker.getInstance().sendPost(PATH_CLAIM_IDENTITY_FROM_HISTORY, skus,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        if (callback != null) {
                            if (result != null) {
                                JsonObject resultObject = JsonParser.parseString((String) result).getAsJsonObject();
                                setShazingSecret(resultObject.get("secret").getAsString());
                                setShazingID(resultObject.get("id").getAsString());
                            }
                            callback.success(result);
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        if (code == 404) {
                            // The server doesn't have any matches
                            if (callback != null) {
                                callback.success(null);
                            }
                        } else {
                            fireGeneralFailure(Integer.toString(code), description);
                            if (callback != null) {
                                callback.failure(null);
                            }
                        }
                    }

                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void authFailure() {
                        Log.e(TAG, "MasterServiceBroker.claimIdentityFromHistory authFailure");
                        fireAuthFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                });
    }

    /**
     * Posts with no body. The response must carry "secret" and "id". They are stored in that
     * order, which also starts authorize, before the callback hears of success. The success path
     * calls the callback without a null check, so a callback is required.
     */
    public void announceUser(Callback callback) {
        CommonNetworkBroker.getInstance().sendPost(PATH_USER_ANNOUNCE, null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        try {
                            JsonObject resultObject = JsonParser.parseString((String) result).getAsJsonObject();
                            setShazingSecret(resultObject.get("secret").getAsString());
                            setShazingID(resultObject.get("id").getAsString());
                            callback.success(result);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            callback.failure("An exception happened in announceUser");
                        }
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void authFailure() {
                        Log.e(TAG, "MasterServiceBroker.announceUser authFailure");
                        fireAuthFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                });
    }

    /**
     * Posts an invite request and passes the raw response on. The success path uses the callback
     * without a null check.
     */
    public void generateFamilyCode(FamilyInviteRequest familyInviteRequest, Callback callback) {
        CommonNetworkBroker.getInstance().sendPost(PATH_FAMILY_INVITE, familyInviteRequest,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        callback.success(result);
                    }

                    @Override
                    public void failure(int code, String description) {
                        // Recorded before mapping, so 403s are logged to Crashlytics as well.
                        fireGeneralFailure(Integer.toString(code), description);
                        // A 403 is reported with the localized full-house message instead of the
                        // server's description, any other status with none.
                        if(callback != null && (code == FULL_HOUSE_ERROR_CODE)) {
                            callback.failure(mApplicationContext.getString(R.string.full_house_error));
                        } else if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    @Override
                    public void authFailure() {
                        // Re-authorizes and posts the same invite request again with the original
                        // callback.
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                generateFamilyCode(familyInviteRequest, callback);
                            }

                            @Override
                            public void failure(String error) {
                                if(callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Two steps in order: delete the member (an active one by member id, a pending one by invite
     * id), then create a new invite under the same alias. A failure in either step goes to the
     * caller unchanged, including the full-house message from generateFamilyCode. A deleted member
     * is not restored if the second step fails.
     */
    public void regenerateFamilyCode(FamilyMember member, Callback callback) {
        deleteFamilyMember(member.getId(), member.isActive(), new Callback() {
            @Override
            public void success(Object result) {
                generateFamilyCode(new FamilyInviteRequest(member.getAlias()), new Callback() {
                    @Override
                    public void success(Object result) {
                        callback.success(result);
                    }

                    @Override
                    public void failure(String error) {
                        callback.failure(error);
                    }
                });
            }

            @Override
            public void failure(String error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Redeems an invite code with a PUT to "/family/invite/" + code and no body. The success path
     * needs a non-null callback.
     */
    public void applyFamilyCode(String code, Callback callback) {
        CommonNetworkBroker.getInstance().sendPut(PATH_FAMILY_INVITE + code, null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        callback.success(result);
                    }

                    // Inside this handler, the int parameter named code hides the invite code. The
                    // retry in authFailure, which has no such parameter, uses the method's code
                    // argument.
                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }


                    @Override
                    public void authFailure() {
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                // Repeats the redemption with the original invite code after
                                // re-authorizing.
                                applyFamilyCode(code, callback);
                            }

                            @Override
                            public void failure(String error) {
                                if(callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Renames a member by PUTting a FamilyMember built from the id, an empty second field and the
     * new alias. For id "7" the path is "/family/7/alias/".
     */
    public void editFamilyMember(String id, String alias, Callback callback) {
        CommonNetworkBroker.getInstance().sendPut(PATH_FAMILY_MEMBER + id + PATH_FAMILY_ALIAS, new FamilyMember(id, "", alias),
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        callback.success(result);
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void authFailure() {
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                editFamilyMember(id, alias, callback);
                            }

                            @Override
                            public void failure(String error) {
                                if(callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Active members are deleted at "/family/" + id and pending invites at "/family/invite/" + id.
     * With id "7" that is "/family/7" or "/family/invite/7".
     */
    public void deleteFamilyMember(String id, boolean isActive, Callback callback) {
        CommonNetworkBroker.getInstance().sendDelete((isActive ? PATH_FAMILY_MEMBER : PATH_FAMILY_INVITE) + id, null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        callback.success(result);
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    @Override
                    public void authFailure() {
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                // Repeats the delete with the same id and active flag, so the
                                // retry targets the same path.
                                deleteFamilyMember(id, isActive, callback);
                            }

                            @Override
                            public void failure(String error) {
                                if(callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Parses the supported-apps response into a list of SupportedCategory and delivers it without
     * storing it. The success path needs a non-null callback.
     */
    public void fetchAppsList(Callback callback) {
        CommonNetworkBroker.getInstance().sendGet(PATH_APPS_SUPPORTED,
                null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object result) {
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        Type listType = new TypeToken<List<SupportedCategory>>() {}.getType();
                        List<SupportedCategory> supportedApps = gson.fromJson((String) result, listType);
                        callback.success(supportedApps);
                    }

                    @Override
                    public void failure(int code, String description) {
                        fireGeneralFailure(Integer.toString(code), description);
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }

                    @Override
                    public void networkFailure() {
                        fireNetworkFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void serverFailure() {
                        fireServerFailure();
                        if (callback != null) {
                            callback.failure(null);
                        }
                    }
                    @Override
                    public void authFailure() {
                        MasterServiceBroker.this.authorize(new Callback() {
                            @Override
                            public void success(Object result) {
                                // After re-authorizing, the same listing request is sent again
                                // with the original callback.
                                fetchAppsList(callback);
                            }

                            @Override
                            public void failure(String error) {
                                if(callback != null) {
                                    callback.failure(null);
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Localized price from billing for the single-user product. The value is whatever
     * MasterBillingUtils holds for that product id.
     */
    public String getIndividualPrice() {
        return MasterBillingUtils.getInstance().getPrice("monthly_singleuser_subscription");
    }

    /**
     * Same lookup for the family product id.
     */
    public String getFamilyPrice() {
        return MasterBillingUtils.getInstance().getPrice("monthly_family_subscription");
    }

    /**
     * Logs and records a non-fatal Crashlytics exception whose message holds the status code and
     * server detail. It does not notify any callback; each wrapper does that itself.
     */
    public void fireGeneralFailure(String code, String detail) {
        Log.e(TAG, "GeneralFailure triggered");
        FirebaseCrashlytics.getInstance().recordException(new Exception("General Failure (" + code + "): " + detail));
    }

    /**
     * Records a fixed "Network failure" exception. The message carries no request details.
     */
    public void fireNetworkFailure() {
        Log.e(TAG, "NetworkFailure triggered");
        FirebaseCrashlytics.getInstance().recordException(new Exception("Network failure"));
    }

    /**
     * Records a fixed "Server failure" exception without request details.
     */
    public void fireServerFailure() {
        Log.e(TAG, "ServerFailure triggered");
        FirebaseCrashlytics.getInstance().recordException(new Exception("Server failure"));
    }

    /**
     * Called only where an auth failure is not retried through authorize: in authorize itself and
     * in the claim and announce calls.
     */
    public void fireAuthFailure() {
        Log.e(TAG, "AuthFailure triggered");
        FirebaseCrashlytics.getInstance().recordException(new Exception("Auth failure"));
    }

    /**
     * Registers or updates this device's push endpoint with Pinpoint. It sends device
     * demographics, a best-effort country, endpoint attributes and a user record. The endpoint id
     * is getUserId() + "|" + getAndroidId(), so without a profile it becomes "null|" followed by
     * the Android ID.
     */
    public void registerPushToken(String pushToken) {
        // Ensure always the right Demographic
        Demographic demographic = new Demographic(
                getAppVersion(),
                Locale.getDefault().getLanguage(),
                Build.MANUFACTURER,
                Build.MODEL,
                System.getProperty("os.version"),
                "Android",
                Build.VERSION.RELEASE,
                TimeZone.getDefault().getID()
        );

        // Ensure always the right Location
        TelephonyManager telephonyManager = ((TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE));
        // Country fallback: network country, then SIM country, then the locale's country, then
        // "XX". Each step replaces only a non-null value that is not two letters long. An empty
        // network code moves on to the SIM, and a SIM code of "us" is kept. A null value passes
        // through every step unchanged.
        String countryISO = telephonyManager.getNetworkCountryIso();
        if (countryISO != null && countryISO.length() != 2) {
            countryISO = telephonyManager.getSimCountryIso();
        }
        if (countryISO != null && countryISO.length() != 2) {
            countryISO = Locale.getDefault().getCountry();
        }
        if (countryISO != null && countryISO.length() != 2) {
            countryISO = "XX";
        }
        // Latitude and longitude are sent as 0.0, and only the country is filled in.
        Location location = new Location(0.0, 0.0,
                null,
                null,
                null,
                countryISO
        );

        // Endpoint attributes: each value is a one-element list, and a missing family, user or
        // triggering game gives a list holding null. The sdkkey is the literal "masterapp", not
        // getSDKKey().
        Map<String, List<String>> attributes = new HashMap<>();
        attributes.put("android_id", Arrays.asList(getAndroidId()));
        attributes.put("familyid", Arrays.asList(getFamilyId()));
        attributes.put("has_active_subscription", Arrays.asList(hasActiveSubscription() + ""));
        attributes.put("is_in_trial", Arrays.asList(isInTrial() + ""));
        attributes.put("sdkkey", Arrays.asList("masterapp"));
        attributes.put("triggering_game", Arrays.asList(getTriggeringGame()));
        attributes.put("userid", Arrays.asList(getUserId()));

        // User attributes repeat the endpoint set without triggering_game and userid. The user id
        // is passed to User separately.
        Map<String, List<String>> userAttributes = new HashMap<>();
        userAttributes.put("android_id", Arrays.asList(getAndroidId()));
        userAttributes.put("familyid", Arrays.asList(getFamilyId()));
        userAttributes.put("has_active_subscription", Arrays.asList(hasActiveSubscription() + ""));
        userAttributes.put("is_in_trial", Arrays.asList(isInTrial() + ""));
        userAttributes.put("sdkkey", Arrays.asList("masterapp"));
        User user = new User(getUserId(), userAttributes);

        // The call is asynchronous and the method returns at once. Success only logs the endpoint
        // id.
        PinpointService.getInstance().registerPushToken(pushToken, demographic, attributes, null, location, user, getUserId() + "|" + getAndroidId())
                .thenAccept(updatedEndpointId -> {
                    Log.d("DEBUG", "Updated Endpoint: " + updatedEndpointId);
                })
                .handleAsync((result, throwable) -> {
                    // A failure from the registration stage or the logging stage reaches here and
                    // is only logged. The returned empty string is never used.
                    if (throwable != null) {
                        Log.e("DEBUG", "Failed to create endpoint: " + throwable.getMessage());
                    }
                    return "";
                });
    }
}
