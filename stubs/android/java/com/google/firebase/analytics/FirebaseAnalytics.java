// Stand-in for Firebase Analytics (its servers and the project's Firebase config cannot be had here).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/** Writes each event and user id to logcat under the tag "FirebaseAnalytics" instead of sending it. */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    /** The context is not used here. */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Logs e.g. "logEvent sylatia_game_installed {app_id=com.example.x}", keys sorted. */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder();
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "logEvent " + name + " {" + text + "}");
    }

    /** Logs "setUserId <id>". */
    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }
}
