package com.sylatia.app.gcm.model;

/**
 * The subscription changes a push notification reports; Gson reads them by name.
 */
public enum SubscriptionNotificationType {
    SUBSCRIPTION_PURCHASED,
    SUBSCRIPTION_RENEWED,
    SUBSCRIPTION_RECOVERED,
    SUBSCRIPTION_CANCELED,
    SUBSCRIPTION_EXPIRED,
    SUBSCRIPTION_REVOKED,
    SUBSCRIPTION_PAUSED,
    SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED
}
