/*
 * Holds one process-wide HTTP client that every broker call goes through. The four sendX helpers
 * fill in the master-service root, the default timeout and authorization. send builds the OkHttp
 * request, enqueues it and returns to the main looper with the result. The bearer token is shared
 * state that setAuthorization sets and each send reads. initInstance must run before getInstance
 * returns anything but null. GenericPersistenceManager must be initialised first, because every
 * send reads the environment, the custom URL and the log switch from it.
 */
package com.sylatia.commonlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends HTTP requests on OkHttp's threads and reports each outcome to its CallbackNetwork on the
 * main looper. The master-service root follows the stored environment at every request; in the
 * custom environment every request, whatever its root, goes to the stored custom URL.
 */
public class CommonNetworkBroker {
    public static final String ENV_PROD = "prod";
    public static final String ENV_TEST = "test";
    public static final String ENV_CUSTOM = "custom";
    private static final String TAG = "CommonNetworkBroker";
    private static final String ROOT_PROD = "https://master-service.example";
    private static final String ROOT_TEST = "https://master-service-test.example";
    private static final int TIMEOUT_SECONDS = 30;
    public static final int METHOD_GET = 0;
    private static final int METHOD_POST = 1;
    private static final int METHOD_PUT = 2;
    private static final int METHOD_DELETE = 3;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static CommonNetworkBroker INSTANCE;

    /**
     * Base client; each send derives a copy with its own call timeout, which shares this client's
     * connection pool and dispatcher.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();
    private String mAuthorization;

    /**
     * The context is not used, and a second call keeps the first instance.
     */
    public static void initInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CommonNetworkBroker();
        }
    }

    public static CommonNetworkBroker getInstance() {
        return INSTANCE;
    }

    /**
     * The token sent as "Authorization: Bearer <token>" on authorized requests; null sends none.
     */
    public void setAuthorization(String token) {
        mAuthorization = token;
    }

    /**
     * All four helpers send with authorization on, to the root of the environment stored at the
     * time of the call.
     */
    public void sendGet(String path, Object body, CallbackNetwork callback) {
        send(METHOD_GET, masterServiceRoot(), TIMEOUT_SECONDS, path, body, callback, true);
    }

    public void sendPost(String path, Object body, CallbackNetwork callback) {
        send(METHOD_POST, masterServiceRoot(), TIMEOUT_SECONDS, path, body, callback, true);
    }

    public void sendPut(String path, Object body, CallbackNetwork callback) {
        send(METHOD_PUT, masterServiceRoot(), TIMEOUT_SECONDS, path, body, callback, true);
    }

    public void sendDelete(String path, Object body, CallbackNetwork callback) {
        send(METHOD_DELETE, masterServiceRoot(), TIMEOUT_SECONDS, path, body, callback, true);
    }

    /**
     * method is 0 GET, 1 POST, 2 PUT or 3 DELETE. A String body is sent as it is, any other
     * object as its Gson JSON; a GET sends no body.
     */
    public void send(int method, String rootUrl, int timeoutSeconds, String path, Object body,
                     final CallbackNetwork callback, boolean authorized) {
        // With no custom URL saved the root is empty, so the url is just the path, and the builder
        // below rejects it, which ends in networkFailure.
        if (ENV_CUSTOM.equals(environment())) {
            rootUrl = customRoot();
        }
        final String url = rootUrl + path;
        // The JSON text is computed for GET as well, but it is never attached to a GET and is
        // logged only for other methods.
        String text = body == null ? null : body instanceof String ? (String) body : mGson.toJson(body);
        RequestBody requestBody = text == null ? null : RequestBody.create(text, JSON);
        // OkHttp requires a body for POST and PUT, so a null body becomes an empty JSON body;
        // DELETE may go without one.
        if (requestBody == null && (method == METHOD_POST || method == METHOD_PUT)) {
            requestBody = RequestBody.create("", JSON);
        }

        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid URL " + url);
            // Posted rather than called directly, so the callback runs on the main looper as on
            // every other path.
            mMainHandler.post(callback::networkFailure);
            return;
        }
        switch (method) {
            case METHOD_GET:
                builder.get();
                break;
            case METHOD_POST:
                builder.post(requestBody);
                break;
            case METHOD_PUT:
                builder.put(requestBody);
                break;
            // Any method code other than 0, 1 or 2 is sent as DELETE.
            default:
                builder.delete(requestBody);
                break;
        }
        if (authorized && mAuthorization != null) {
            builder.header("Authorization", "Bearer " + mAuthorization);
        }
        final Request request = builder.build();
        // Read once per request, so the request and response lines of one call are logged or
        // skipped together.
        final boolean log = GenericPersistenceManager.getInstance().getBoolean(GenericPersistenceManager.SHOW_NETWORK_LOG, false);
        if (log) {
            Log.d(TAG, "--> " + request.method() + " " + url + (text == null || method == METHOD_GET ? "" : " " + text));
        }

        OkHttpClient client = mClient.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (log) {
                    Log.d(TAG, "<-- " + url + " failed: " + e);
                }
                mMainHandler.post(callback::networkFailure);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                // The body is read and closed on OkHttp's thread, so the main-thread callback gets
                // plain text and does no I/O; a missing body becomes an empty string.
                final String responseBody = response.body() == null ? "" : response.body().string();
                response.close();
                if (log) {
                    Log.d(TAG, "<-- " + code + " " + url + " " + responseBody);
                }
                mMainHandler.post(() -> {
                    // For example, 204 goes to success, 401 to authFailure, 503 to serverFailure,
                    // and 404 or 409 to failure with the body text.
                    if (code >= 200 && code < 300) {
                        callback.success(responseBody);
                    } else if (code == 401) {
                        callback.authFailure();
                    } else if (code >= 500) {
                        callback.serverFailure();
                    } else {
                        callback.failure(code, responseBody);
                    }
                });
            }
        });
    }

    /**
     * Any value other than test, including custom and unknown values, selects the production root;
     * in custom mode send then replaces it anyway.
     */
    private String masterServiceRoot() {
        return ENV_TEST.equals(environment()) ? ROOT_TEST : ROOT_PROD;
    }

    private String environment() {
        return GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.KEY_ENVIRONMENT, ENV_PROD);
    }

    /**
     * The custom URL as the debug dialog saved it, without a trailing slash.
     */
    private String customRoot() {
        String url = GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.CUSTOM_ENV_URL, "");
        // Only one trailing slash is removed, so a path starting with a slash does not produce a
        // double slash; a value ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
