// Stand-in for Firebase Crashlytics (its servers and the project's Firebase config cannot be had here).
package com.google.firebase.crashlytics;

import android.util.Log;

/** Writes each report to logcat under the tag "FirebaseCrashlytics" instead of sending it. */
public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Logs "recordException <throwable>" at WARN, with its stack trace. */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException " + throwable, throwable);
    }

    /** Logs "log <message>". */
    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    /** Logs "setUserId <id>". */
    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }
}
