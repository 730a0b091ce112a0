package com.sylatia.commonlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Process-wide key-value store on SharedPreferences. Objects are kept as their Gson JSON, so
 * get(key, type) returns a new copy each time. initInstance must run before any other call.
 */
public class GenericPersistenceManager {
    public static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
    public static final String CUSTOM_ENV_URL = "CUSTOM_ENV_URL";
    public static final String SHOW_NETWORK_LOG = "SHOW_NETWORK_LOG";
    private static final String PREFERENCES_NAME = "GenericPersistenceManager";
    private static GenericPersistenceManager INSTANCE;

    private final Gson mGson = new Gson();
    private SharedPreferences mPreferences;

    public static GenericPersistenceManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GenericPersistenceManager();
        }
        return INSTANCE;
    }

    /**
     * Only the first call has any effect.
     */
    public void initInstance(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public <T> T get(String key, Class<T> type) {
        return get(key, (Type) type);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public <T> T get(String key, Type type) {
        String json = mPreferences.getString(key, null);
        return json == null ? null : mGson.fromJson(json, type);
    }

    /**
     * Stores the object as JSON; null removes the key.
     */
    public void set(String key, Object value) {
        putString(key, value == null ? null : mGson.toJson(value));
    }

    /**
     * Writes pending changes to disk before returning.
     */
    public void commit() {
        mPreferences.edit().commit();
    }

    public boolean environmentIsProduction() {
        return CommonNetworkBroker.ENV_PROD.equals(getString(KEY_ENVIRONMENT, CommonNetworkBroker.ENV_PROD));
    }

    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
