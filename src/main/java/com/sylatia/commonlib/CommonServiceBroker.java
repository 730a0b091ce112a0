/*
 * Lets app brokers report named events. A subclass answers the identity and subscription
 * questions, and registerEvent collects those answers into a JSON object and posts it through
 * CommonNetworkBroker. CommonNetworkBroker and its persistence must be initialised before the
 * first event.
 */
package com.sylatia.commonlib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of an app's service broker: the identity attributes a subclass supplies, and events sent
 * to the backend with those attributes.
 */
public abstract class CommonServiceBroker {
    private static final String TAG = "CommonServiceBroker";
    private static final String PATH_EVENT = "/event";

    public abstract String getAppVersion();

    public abstract boolean hasActiveSubscription();

    public abstract boolean hasActiveSubscriptionCached();

    public abstract String getSDKKey();

    public abstract boolean isInTrial();

    public abstract String getUserId();

    public abstract String getAndroidId();

    public abstract String getFamilyId();

    public abstract String getTriggeringGame();

    /**
     * Posts the event with the broker's attributes. The outcome is only logged.
     */
    public void registerEvent(final String eventName) {
        // The getters are called on the caller's thread when registerEvent runs, so the event
        // carries the state as it was then, not when the request is sent.
        Map<String, Object> event = new HashMap<>();
        event.put("event", eventName);
        event.put("sdkkey", getSDKKey());
        event.put("userid", getUserId());
        event.put("android_id", getAndroidId());
        event.put("familyid", getFamilyId());
        event.put("triggering_game", getTriggeringGame());
        event.put("app_version", getAppVersion());
        // Uses the live check, not hasActiveSubscriptionCached.
        event.put("has_active_subscription", hasActiveSubscription());
        event.put("is_in_trial", isInTrial());
        // Sent with authorization, so the event carries the bearer token whenever one is set;
        // failures are not retried and never reach the caller.
        CommonNetworkBroker.getInstance().sendPost(PATH_EVENT, event, new CallbackNetwork() {
            @Override
            public void success(Object result) {
                Log.d(TAG, "registerEvent " + eventName + " sent");
            }

            @Override
            public void failure(int code, String description) {
                Log.e(TAG, "registerEvent " + eventName + " failed (" + code + "): " + description);
            }

            @Override
            public void networkFailure() {
                Log.e(TAG, "registerEvent " + eventName + " failed: network");
            }

            @Override
            public void serverFailure() {
                Log.e(TAG, "registerEvent " + eventName + " failed: server");
            }

            @Override
            public void authFailure() {
                Log.e(TAG, "registerEvent " + eventName + " failed: auth");
            }
        });
    }
}
