// Stand-in for Firebase Cloud Messaging's RemoteMessage (its servers and the project's Firebase config cannot be had here).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A message's data payload. */
public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Makes a message, e.g. for a test to pass to FirebaseMessagingService.onMessageReceived. */
    public static final class Builder {
        private final Map<String, String> data = new HashMap<>();

        /** to: the addressee, as in the real API; not kept here. */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
