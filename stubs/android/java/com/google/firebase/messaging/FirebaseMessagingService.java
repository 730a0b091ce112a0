// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (its servers and the project's Firebase config cannot be had here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service for incoming messages; here only a test delivers one, by calling onMessageReceived. */
public class FirebaseMessagingService extends Service {
    /** Does nothing; subclasses handle the message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
