package com.sylatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.app.payment.PromotionHandler;
import com.sylatia.app.presentation.MainActivity;
import com.sylatia.app.presentation.MembershipNewFragment;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.PinpointService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.Backend;

/**
 * Base of the app's tests: the backend stand-in runs and the app's custom environment points at
 * it, as the debug dialog would set it. The app's process-wide singletons are dropped after each
 * test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    /**
     * What the app reported to callback, in order: a success's result ("ok" for null), or "fail "
     * and the failure's message.
     */
    protected final List<Object> results = new ArrayList<>();
    protected final Callback callback = new Callback() {
        @Override
        public void success(Object result) {
            results.add(result == null ? "ok" : result);
        }

        @Override
        public void failure(String message) {
            results.add("fail " + message);
        }
    };

    @Before
    public void startBackend() {
        // The host's part: a device creates the manifest's providers at process start.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.sylatia.app.com.squareup.picasso");
        backend = Backend.start();
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT, CommonNetworkBroker.ENV_CUSTOM);
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, backend.url());
    }

    @After
    public void endProcess() throws Exception {
        backend.stop();
        BillingClient.reset();
        for (Class<?> type : new Class<?>[]{MasterServiceBroker.class, MasterBillingUtils.class, PromotionHandler.class,
                PinpointService.class, GenericPersistenceManager.class, CommonNetworkBroker.class, MainActivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        MembershipNewFragment.triggerPurchaseFlowOnCreate = false;
    }

    /**
     * Starts MainActivity as the launcher does and gives its window focus.
     */
    protected static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.sylatia.app", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /**
     * A request to the backend stand-in made beside the app, as another device would; returns the
     * response body.
     */
    protected String http(String method, String path, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Id and token of an identity made beside the app that owns a registered purchase.
     */
    protected String[] owner(String product, String purchaseToken) throws IOException {
        JsonObject identity = JsonParser.parseString(http("POST", "/user/announce", null, "")).getAsJsonObject();
        String id = identity.get("id").getAsString();
        String token = JsonParser.parseString(http("GET", "/authorize?client_id=" + id + "&client_secret="
                + identity.get("secret").getAsString(), null, null)).getAsJsonObject().get("id_token").getAsString();
        http("POST", "/purchase/google-play", token, "{\"productId\":\"" + product + "\",\"purchaseToken\":\"" + purchaseToken + "\"}");
        return new String[]{id, token};
    }

    /**
     * Makes the call with callback and returns what it reported.
     */
    protected Object await(Consumer<Callback> call) {
        int count = results.size();
        call.accept(callback);
        waitUntil(() -> results.size() > count);
        return results.get(count);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
