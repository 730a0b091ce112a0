/*
 * Runs at process start: it initialises the shared MasterServiceBroker with the application
 * context and registers the notification channel that MultiscriptionFirebaseMessagingService posts
 * to.
 */
package com.sylatia.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.sylatia.app.model.MasterServiceBroker;

public class MasterApplication extends Application {
    public static final int USER_ID_RETRY_SLEEP_INTERVAL = 200;
    public static final int USER_ID_RETRY_COUNT = 50;

    @Override
    public void onCreate() {
        super.onCreate();
        // Receives the application context rather than this, and runs before the channel is
        // registered.
        MasterServiceBroker.getInstance().init(getApplicationContext());
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            String channelId = getString(R.string.notification_channel_id);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the one MultiscriptionFirebaseMessagingService passes to
            // NotificationCompat.Builder, or its notifications target an unregistered channel on
            // API 26+; creating a channel with an existing id again does not duplicate it.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
