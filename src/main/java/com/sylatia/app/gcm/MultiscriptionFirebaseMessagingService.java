/*
 * Handles Firebase data messages that carry a subscription change as JSON under
 * "pinpoint.jsonBody". The body is parsed into a SubscriptionNotification, optionally shown to the
 * user, and then used to rewrite the persisted active subscription according to its type. State is
 * shared through GenericPersistenceManager: the ACTIVE_SUBSCRIPTION entry and two stored Billing
 * API purchase entries, which several branches clear. Messages without that key are only logged.
 * Exceptions are caught and printed or logged, never rethrown.
 */
package com.sylatia.app.gcm;

import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylatia.app.R;
import com.sylatia.app.gcm.model.Subscription;
import com.sylatia.app.gcm.model.SubscriptionNotification;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MultiscriptionFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Persistence key of the Subscription record; it is read to filter changes that belong to
     * other orders and overwritten by each accepted change.
     */
    public static final String ACTIVE_SUBSCRIPTION = "active_subscription";
    private static final int NOTIF_ID = 1253;

    private static final String NOTIFICATION_CONTENT_TYPE = "type";
    private static final String NOTIFICATION_CONTENT_TITLE = "title";
    private static final String NOTIFICATION_CONTENT_BODY = "body";
    private static final String SUBSCRIPTION_CHANGE_BODY = "pinpoint.jsonBody";
    private static final String NOTIFICATION_CONTENT_TYPE_EXPIRED_SUBSCRIPTION = "EXPIRED_SUBSCRIPTION";
    /**
     * Persistence flag; user-visible notifications are posted only while it is stored as true, and
     * it defaults to false.
     */
    public static final String SHOW_SUBSCRIPTION_NOTIFICATIONS = "SHOW_SUBSCRIPTION_NOTIFICATIONS";

    /**
     * Gson type tokens used to read the stored entries back as Subscription and Purchase objects.
     */
    private Type subscriptionType = new TypeToken<Subscription>() {
    }.getType();
    private Type purchaseType = new TypeToken<Purchase>() {
    }.getType();


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            super.onMessageReceived(remoteMessage);

            // Check if message contains a data payload.
            if (remoteMessage.getData() == null) {
                return;
            }
            // Logs every data key and value, including the raw change body.
            for (String key : remoteMessage.getData().keySet()) {
                String message = remoteMessage.getData().get(key);
                Log.d("MessagingService", "Key: " + key + " Value: " + message);
            }

            // Only messages with the subscription change body go further; any other message ends
            // here after logging.
            if (!remoteMessage.getData().containsKey(SUBSCRIPTION_CHANGE_BODY)) {
                return;
            }

            try {
                // The notification is posted before any state changes, and both share this try, so
                // an exception while posting skips the state update.
                SubscriptionNotification notification = extractNotification(remoteMessage);
                sendNotification(notification);

                // Either value may be null; a null active subscription disables the order filter
                // in the branches below.
                final Subscription activeSubscription = GenericPersistenceManager.getInstance().get(ACTIVE_SUBSCRIPTION, subscriptionType);
                final Purchase storedFromBillingAPIPurchase = getStoredFromBillingAPIPurchase();

                // A null notification or notification type throws here and is caught by the inner
                // catch, leaving storage unchanged.
                switch (notification.notificationType) {
                    case SUBSCRIPTION_RECOVERED:
                    case SUBSCRIPTION_RENEWED:
                    // Prefix filter: a notification order id with a ".." suffix still matches its
                    // base, for example "A1..0" against a stored "A1"; any other order returns
                    // without touching storage.
                    if (activeSubscription!= null && !notification.orderId.startsWith(activeSubscription.orderId)) {
                        Log.d("MessagingService", "Not for this subscription");
                        return;
                    }
                        // Stored under the base order id. The last three booleans are set one per
                        // branch (the first in CANCELED, the second in EXPIRED and REVOKED, the
                        // third in PAUSED), and here all are false.
                        final Subscription renewedSubscription = new Subscription(getOriginalOrderId(notification.orderId), notification.productId, notification.startTimeMillis, notification.expiryTimeMillis, false, false, false);

                        GenericPersistenceManager.getInstance().set(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, renewedSubscription);
                        Log.d("MessagingService", "Changed expiry time of active subscription");

                        Log.d("MessagingService", "Removed stored Billing API data");
                        // In this branch both stored Billing API purchases are cleared
                        // unconditionally, whereas the expired and canceled branches clear them
                        // only when the order matches.
                        GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_singleuser_subscription", null);
                        GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_family_subscription", null);
                        break;

                case SUBSCRIPTION_EXPIRED:
                case SUBSCRIPTION_REVOKED:
                    if (activeSubscription!= null && !notification.orderId.startsWith(activeSubscription.orderId)) {
                        Log.d("MessagingService", "Not for this subscription");
                        return;
                    }
                        String orderId = getOriginalOrderId(notification.orderId);
                        final Subscription expiredSubscription = new Subscription(orderId, notification.productId, notification.startTimeMillis, notification.expiryTimeMillis, false, true, false);

                        GenericPersistenceManager.getInstance().set(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, expiredSubscription);
                        Log.d("MessagingService", "Expired active subscription");
                        // Clears the stored purchases only when the stored purchase (single-user
                        // is checked first) has the same base order id; for example stored "A1..2"
                        // and notified "A1..3" both reduce to "A1" and match.
                        if (storedFromBillingAPIPurchase != null && orderId.equals(getOriginalOrderId(storedFromBillingAPIPurchase.getOrderId()))) {
                            Log.d("MessagingService", "Removed stored Billing API data");
                            GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_singleuser_subscription", null);
                            GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_family_subscription", null);
                        }
                        break;

                case SUBSCRIPTION_PAUSED:
                    if (activeSubscription!= null && !notification.orderId.startsWith(activeSubscription.orderId)) {
                        Log.d("MessagingService", "Not for this subscription");
                        return;
                    }
                        final Subscription pausedSubscription = new Subscription(getOriginalOrderId(notification.orderId), notification.productId, notification.startTimeMillis, notification.expiryTimeMillis, false, false, true);

                        GenericPersistenceManager.getInstance().set(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, pausedSubscription);
                        Log.d("MessagingService", "Removed stored Billing API data");
                        GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_singleuser_subscription", null);
                        GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_family_subscription", null);
                        break;

                case SUBSCRIPTION_CANCELED:
                    if (activeSubscription!= null && !notification.orderId.startsWith(activeSubscription.orderId)) {
                        Log.d("MessagingService", "Not for this subscription");
                        return;
                    }
                        // orderId was declared in the expired branch; switch cases share one
                        // scope, so it must be assigned again here.
                        orderId = getOriginalOrderId(notification.orderId);
                        final Subscription canceledSubscription = new Subscription(orderId, notification.productId, notification.startTimeMillis, notification.expiryTimeMillis, true, false, false);

                        GenericPersistenceManager.getInstance().set(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, canceledSubscription);
                        Log.d("MessagingService", "Set cancel reason of active subscription");
                        if (storedFromBillingAPIPurchase != null && orderId.equals(getOriginalOrderId(storedFromBillingAPIPurchase.getOrderId()))) {
                            Log.d("MessagingService", "Removed stored Billing API data");
                            GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_singleuser_subscription", null);
                            GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_family_subscription", null);
                        }

                    break;

                // Only logs; persisted state stays the same whether or not the order matches.
                case SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED:
                    if (activeSubscription!= null && !notification.orderId.startsWith(activeSubscription.orderId)) {
                        Log.d("MessagingService", "Not for this subscription");
                    }
                    break;

                case SUBSCRIPTION_PURCHASED:
                    // This branch has no order filter and stores notification.orderId as received,
                    // without removing a ".." suffix, replacing any existing active subscription.
                    final Subscription purchasedSubscription = new Subscription(notification.orderId, notification.productId, notification.startTimeMillis, notification.expiryTimeMillis, false, false, false);

                    GenericPersistenceManager.getInstance().set(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, purchasedSubscription);
                    Log.d("MessagingService", "Removed stored Billing API data");
                    GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_singleuser_subscription", null);
                    GenericPersistenceManager.getInstance().set("STORAGE_PURCHASEDmonthly_family_subscription", null);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("MessagingService", "Error when handling firebase message: " + e.getMessage());
        }
    }

    /**
     * Returns the single-user purchase if one is stored, otherwise the family purchase, otherwise
     * null; both entries are read in every case.
     */
    private Purchase getStoredFromBillingAPIPurchase() {
        final Purchase singleSubscription = GenericPersistenceManager.getInstance().get("STORAGE_PURCHASEDmonthly_singleuser_subscription", purchaseType);
        final Purchase familySubscription = GenericPersistenceManager.getInstance().get("STORAGE_PURCHASEDmonthly_family_subscription", purchaseType);
        if (singleSubscription != null) {
            return singleSubscription;
        }
        if (familySubscription != null) {
            return familySubscription;
        }
        return null;
    }

    private SubscriptionNotification extractNotification(final RemoteMessage remoteMessage) {
        final String subscriptionChangeNotification = remoteMessage.getData().get(SUBSCRIPTION_CHANGE_BODY);
        final Gson gson = new Gson();
        // Gson returns null for a null or empty body, so the caller can receive null here.
        final SubscriptionNotification subscriptionNotification = gson.fromJson(subscriptionChangeNotification, SubscriptionNotification.class);
        return subscriptionNotification;
    }

    private void sendNotification(final SubscriptionNotification notification) {
        if (GenericPersistenceManager.getInstance().getBoolean(SHOW_SUBSCRIPTION_NOTIFICATIONS, false)) {
            StringBuilder title = new StringBuilder(notification.typeName);
            StringBuilder body = new StringBuilder();
            // Every listed case breaks without appending, so the title is always typeName and the
            // body is built the same way for each type.
            switch (notification.notificationType) {
                case SUBSCRIPTION_CANCELED:
                    break;
                case SUBSCRIPTION_RENEWED:
                    break;
                case SUBSCRIPTION_PAUSED:
                    break;
                case SUBSCRIPTION_RECOVERED:
                    break;
                case SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED:
                    break;
            }
            // Any productId other than "monthly_singleuser_subscription" is labelled FAMILY; for
            // example order "A1..0" with the single-user product gives "A1..0 - SINGLE".
            body.append(notification.orderId + " - " + (notification.productId.equals("monthly_singleuser_subscription") ? "SINGLE" : "FAMILY"));

            StringBuilder details = new StringBuilder();
            details.append(" productId: " + notification.productId);
            details.append(" orderId: " + notification.orderId);
            details.append(" Valid [" + getDateFromTimeStamp(notification.startTimeMillis) + " - " + getDateFromTimeStamp(notification.expiryTimeMillis));


            // The channel id must match the channel registered in MasterApplication.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title.toString())
                    .setContentText(body.toString())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The id is the current millis cast to int, which keeps its low 32 bits and may be
            // negative; it changes on each call, so a new notification does not replace earlier
            // ones.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    /**
     * Formats in the device's default time zone and locale; for example 0 in UTC gives "1970-01-01
     * 00:00:00".
     */
    private static String getDateFromTimeStamp(final long epochInMillis) {
        SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(epochInMillis);
        return dateFormat.format(date);
    }

    /**
     * Returns the text before the first "..", so "A1..3" becomes "A1"; an id without ".." is
     * returned unchanged, and null becomes "".
     */
    private static String getOriginalOrderId(String orderId) {
        if (orderId != null) {
            final int renewalSuffixIndex = orderId.indexOf("..");
            if (renewalSuffixIndex != -1) {
                orderId = orderId.substring(0, renewalSuffixIndex);
            }
        } else {
            orderId = "";
        }
        return orderId;
    }
}
