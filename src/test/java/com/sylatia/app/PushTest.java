/*
 * Exercises push handling and push-token registration under Robolectric. Subscription push bodies
 * are fed straight into the messaging service's onMessageReceived. Each test then reads the
 * persisted active subscription and the broker's access flags to check which push types update,
 * pause, cancel or end a subscription, and how order ids decide whether a push applies. Other
 * tests drive the Pinpoint client against a local HttpServer to check registration outcomes,
 * credential caching and request signing. State lives in the shared persistence manager and broker
 * singletons, so each check depends on the pushes made before it in the same test.
 */
package com.sylatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.sylatia.app.gcm.MultiscriptionFirebaseMessagingService;
import com.sylatia.app.gcm.model.Subscription;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.PinpointApiClient;
import com.sylatia.commonlib.retrofit.pinpoint.PinpointService;
import com.sylatia.commonlib.retrofit.pinpoint.model.EndpointBatchRequest;
import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import java9.util.concurrent.CompletableFuture;

public class PushTest extends AppTest {
    private static final String SINGLE = "monthly_singleuser_subscription";
    /**
     * Keys for persisted billing purchases: a fixed prefix followed by a product id, so
     * STORED_SINGLE pairs with SINGLE.
     */
    private static final String STORED_SINGLE = "STORAGE_PURCHASEDmonthly_singleuser_subscription";
    private static final String STORED_FAMILY = "STORAGE_PURCHASEDmonthly_family_subscription";
    private final GenericPersistenceManager gpm = GenericPersistenceManager.getInstance();
    private final MasterServiceBroker broker = MasterServiceBroker.getInstance();
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private final long day = 24 * 3600_000L;
    /**
     * Captured once per test instance, so every expiry passed to push and compared afterwards uses
     * the same base.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Created lazily by the first push and then reused, so later pushes and the notification
     * checks see the same service instance.
     */
    private MultiscriptionFirebaseMessagingService service;

    /**
     * Delivers a subscription push under the pinpoint.jsonBody data key. The product is always
     * SINGLE and the start time is always one day before now; only the type, order id and expiry
     * vary.
     */
    private void push(String type, String orderId, long expiry) {
        if (service == null) {
            service = Robolectric.buildService(MultiscriptionFirebaseMessagingService.class).create().get();
        }
        // For example, push("RENEWED", "GPA.1..0", now + 2 * day) gives Type RENEWED,
        // notificationType SUBSCRIPTION_RENEWED, that order id and an expiryTimeMillis two days
        // after now.
        String json = "{\"Type\":\"" + type + "\",\"notificationType\":\"SUBSCRIPTION_" + type + "\",\"orderId\":\"" + orderId
                + "\",\"productId\":\"" + SINGLE + "\",\"startTimeMillis\":" + (now - day) + ",\"expiryTimeMillis\":" + expiry + "}";
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("pinpoint.jsonBody", json).build());
    }

    /**
     * Reads the subscription persisted under ACTIVE_SUBSCRIPTION as a Subscription object.
     */
    private Subscription active() {
        return gpm.get(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, Subscription.class);
    }

    /**
     * Persists a minimal billing purchase under the given key. The product list always holds
     * SINGLE, even under STORED_FAMILY; only the key and the order id differ.
     */
    private void storeBillingPurchase(String key, String orderId) {
        gpm.putString(key, "{\"orderId\":\"" + orderId + "\",\"products\":[\"" + SINGLE + "\"],\"autoRenewing\":false}");
    }

    @Test
    public void purchasedPushStoresSubscriptionAndNotifies() {
        // Set before the push, because the checks at the end of this test expect exactly one
        // notification to have been posted.
        gpm.putBoolean(MultiscriptionFirebaseMessagingService.SHOW_SUBSCRIPTION_NOTIFICATIONS, true);
        // A family purchase with a different order id, which is expected to be removed once the
        // single-user purchase arrives.
        storeBillingPurchase(STORED_FAMILY, "GPA.0");
        push("PURCHASED", "GPA.1", now + day);
        Subscription stored = active();
        assertEquals("GPA.1", stored.orderId);
        assertEquals(SINGLE, stored.productId);
        assertEquals(now + day, stored.expiryTimeMillis);
        assertNull(gpm.getString(STORED_FAMILY, null));
        // Access now comes from the new single-user subscription and not from the removed family
        // purchase.
        assertTrue(broker.hasAccess() && broker.isSingleUserActiveSubscription() && !broker.isFamilyActiveSubscription());

        // Robolectric's shadow NotificationManager keeps every posted notification, so a count of
        // one means the push posted exactly one.
        List<Notification> posted = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_channel_id), posted.get(0).getChannelId());
        assertEquals("PURCHASED", shadowOf(posted.get(0)).getContentTitle());
        // The content text is the order id followed by the plan kind.
        assertEquals("GPA.1 - SINGLE", shadowOf(posted.get(0)).getContentText());
    }

    @Test
    public void pushTypesFollowOrderIdsAndAccessRules() {
        push("PURCHASED", "GPA.1", now + day);
        // Raw stored JSON, kept to prove that the next two messages leave it exactly unchanged.
        String before = gpm.getString(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, null);
        // A message without the pinpoint.jsonBody key must be ignored.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("other", "{}").build());
        // GPA.2..0 has a different base from the active GPA.1, so this renewal must not touch the
        // stored subscription.
        push("RENEWED", "GPA.2..0", now + 9 * day);
        assertEquals(before, gpm.getString(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, null));
        // No notification was posted by any push so far; this test never turns the notification
        // setting on.
        assertTrue(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // GPA.1..0 shares the base GPA.1, so it counts as a renewal: the stored order id stays the
        // base while the expiry moves to now + 2 days.
        push("RENEWED", "GPA.1..0", now + 2 * day);
        assertEquals("GPA.1", active().orderId);
        assertEquals(now + 2 * day, active().expiryTimeMillis);

        // A paused subscription stays stored but no longer grants access.
        push("PAUSED", "GPA.1..1", now + 2 * day);
        assertTrue(active().isPaused);
        assertFalse(broker.hasAccess());
        push("RECOVERED", "GPA.1..2", now + 3 * day);
        assertTrue(broker.hasAccess() && broker.isSingleUserActiveSubscription());

        // Unlike a purchase push, a cancellation must leave this stored family billing purchase in
        // place.
        storeBillingPurchase(STORED_FAMILY, "GPA.7");
        push("CANCELED", "GPA.1..2", now + 3 * day);
        assertTrue(active().isCanceled);
        assertNotNull(gpm.getString(STORED_FAMILY, null));
        assertEquals("GPA.1", active().orderId);
        // Removing the family purchase isolates the canceled subscription. It still grants access,
        // but it no longer counts as an active single-user subscription.
        gpm.set(STORED_FAMILY, null);
        assertTrue(broker.hasAccess());
        assertFalse(broker.isSingleUserActiveSubscription());
        // Stored with a suffixed id of the active order, and expected to be removed by the EXPIRED
        // push below.
        storeBillingPurchase(STORED_SINGLE, "GPA.1..2");
        push("EXPIRED", "GPA.1..3", now + 3 * day);
        assertTrue(active().isExpired);
        assertNull(gpm.getString(STORED_SINGLE, null));
        assertFalse(broker.hasAccess());

        // Stored from billing only: a revocation of that order still ends it.
        gpm.set(MultiscriptionFirebaseMessagingService.ACTIVE_SUBSCRIPTION, null);
        // With no active subscription stored, access comes only from this billing purchase.
        storeBillingPurchase(STORED_SINGLE, "GPA.5");
        assertTrue(broker.hasAccess());
        // GPA.5..0 matches the billing order GPA.5 by its base. The push removes that purchase and
        // leaves an expired active subscription behind.
        push("REVOKED", "GPA.5..0", now + day);
        assertNull(gpm.getString(STORED_SINGLE, null));
        assertTrue(active().isExpired);
        assertFalse(broker.hasAccess());
    }

    @Test
    public void startRegistersPushToken() {
        // Fixes ANDROID_ID so that the endpoint id, the user id followed by "|" and the android
        // id, is predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        launch();
        waitUntil(() -> broker.getUserId() != null);
        // The first start registers before the identity exists; the next start carries the user id.
        launch();
        String id = broker.getUserId() + "|a1b2c3d4";
        // Registration runs asynchronously, and the backend records endpoints by their id.
        waitUntil(() -> backend.endpoints().containsKey(id));
        JsonObject endpoint = backend.endpoints().get(id);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), endpoint.get("Address").getAsString());
        assertEquals("GCM", endpoint.get("ChannelType").getAsString());
        JsonObject attributes = endpoint.getAsJsonObject("Attributes");
        assertEquals(broker.getUserId(), attributes.getAsJsonArray("userid").get(0).getAsString());
        assertEquals("a1b2c3d4", attributes.getAsJsonArray("android_id").get(0).getAsString());
        // Attribute values are arrays of strings; no subscription exists in this test, so the flag
        // is "false".
        assertEquals("false", attributes.getAsJsonArray("has_active_subscription").get(0).getAsString());
        assertEquals(broker.getUserId(), endpoint.getAsJsonObject("User").get("UserId").getAsString());
        // Only the country code's length of two is checked, not its value.
        assertEquals(2, endpoint.getAsJsonObject("Location").get("Country").getAsString().length());
        assertEquals("1.10.5", endpoint.getAsJsonObject("Demographic").get("AppVersion").getAsString());
    }

    /**
     * Builds credentials with fixed secret and session values; the expiry is kept as the text form
     * of the Instant.
     */
    private static SdkCredentials credentials(String key, Instant expiry) {
        SdkCredentials credentials = new SdkCredentials();
        credentials.access_key_id = key;
        credentials.secret_key = "secret";
        credentials.session_token = "session";
        credentials.expiry = expiry.toString();
        return credentials;
    }

    /**
     * Waits with waitUntil until the future is done, so get returns at once with the value or
     * throws ExecutionException carrying the failure.
     */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        waitUntil(future::isDone);
        return future.get();
    }

    /**
     * Registers a token as the broker does; returns the result, or "fail " and the cause's message.
     */
    private static String register() throws Exception {
        try {
            // Only the token and the last argument are given; all other arguments are null.
            return await(PinpointService.getInstance().registerPushToken("token", null, null, null, null, null, "id"));
        } catch (ExecutionException e) {
            // The failure's message becomes part of the result; for example, an HTTP 500 answer
            // gives "fail HTTP 500".
            return "fail " + e.getCause().getMessage();
        }
    }

    @Test
    public void pushTokenRegistrationReportsEveryOutcome() throws Exception {
        // The start's identity chain ends first: one that met the server below would retry into the next test.
        waitUntil(() -> broker.getUserId() != null);
        // A one-element array lets the handler lambda read a status that the test changes between
        // calls.
        int[] status = {200};
        // Port 0 asks for any free port, and the actual port is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends only headers, with no response body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        // Points the Pinpoint client at the local server through the custom environment URL.
        gpm.putString(GenericPersistenceManager.CUSTOM_ENV_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        // Stored credentials valid for ten minutes, so the first two registrations need no
        // credential fetch.
        gpm.set("SDK_CREDENTIALS", credentials("AKID", Instant.now().plusSeconds(600)));
        // A 200 answer resolves to the status code as text.
        assertEquals("200", register());
        status[0] = 500;
        assertEquals("fail HTTP 500", register());

        // Expired credentials and no server: the fetch fails, and so does the registration.
        await(PinpointService.getInstance().getSdkCredentials()).expiry = Instant.now().minusSeconds(1).toString();
        // The expired credentials force a fetch, and with the server stopped that fetch fails, so
        // registration fails too. Only the prefix is checked, because the message comes from the
        // connection error.
        server.stop(0);
        assertTrue(register().startsWith("fail "));
    }

    @Test
    public void credentialsAreReusedUntilExpiry() throws Exception {
        gpm.set("SDK_CREDENTIALS", credentials("AKIDDISK", Instant.now().plusSeconds(600)));
        // The first fetch returns the credentials stored on disk.
        SdkCredentials fromDisk = await(PinpointService.getInstance().getSdkCredentials());
        assertEquals("AKIDDISK", fromDisk.access_key_id);
        // Replacing the stored value does not change the result, and no request reaches
        // /v1/credentials, so the credentials from the first fetch are held and reused.
        gpm.set("SDK_CREDENTIALS", credentials("AKIDOTHER", Instant.now().plusSeconds(600)));
        assertEquals("AKIDDISK", await(PinpointService.getInstance().getSdkCredentials()).access_key_id);
        assertNull(backend.lastBody("/v1/credentials"));

        // Expiring the returned object forces a network fetch, which shows the service hands back
        // the very instance it keeps.
        fromDisk.expiry = Instant.now().minusSeconds(1).toString();
        SdkCredentials fetched = await(PinpointService.getInstance().getSdkCredentials());
        // The fetched key is checked only by its prefix, and the fetched credentials must also be
        // written back to storage.
        assertTrue(fetched.access_key_id, fetched.access_key_id.startsWith("ASIA"));
        assertEquals(fetched.access_key_id, gpm.get("SDK_CREDENTIALS", SdkCredentials.class).access_key_id);
    }

    @Test
    public void pinpointRequestsAreSignedWithSigV4() throws Exception {
        // getSignatureKey is private, so it is called by reflection with a secret, a date stamp, a
        // region and a service.
        Method derive = PinpointApiClient.class.getDeclaredMethod("getSignatureKey", String.class, String.class, String.class, String.class);
        derive.setAccessible(true);
        byte[] key = (byte[]) derive.invoke(null, "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "20120215", "us-east-1", "iam");
        // Comparing the derived key with a fixed hex digest checks the whole HMAC chain of the key
        // derivation.
        assertEquals("f4780e2d9f65fa895f9c67b32ce1baf0b0d8a43505a000a1a9e090d414db404d", PinpointApiClient.bytesToHex(key));

        // Collects the headers of each request in arrival order; the first entry belongs to the
        // signed request.
        List<Map<String, List<String>>> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/apps/APP/";
            // Credentials that expire right now are still used for signing. The region and service
            // in the credential scope come from the client, not from the URL.
            int code = new PinpointApiClient(credentials("AKIDEXAMPLE", Instant.now()), base).getClient()
                    .updateEndpoint(new EndpointBatchRequest(new ArrayList<>())).execute().code();
            assertEquals(202, code);
            // Without credentials the request still goes out, for the server to refuse.
            PinpointApiClient unsigned = new PinpointApiClient();
            Field baseUrl = PinpointApiClient.class.getDeclaredField("baseUrl");
            baseUrl.setAccessible(true);
            baseUrl.set(unsigned, base);
            assertEquals(202, unsigned.getClient().updateEndpoint(new EndpointBatchRequest(new ArrayList<>())).execute().code());
        } finally {
            server.stop(0);
        }
        // Only the signed request is checked. HttpServer stores header names with the first letter
        // upper case and the rest lower case, hence lookups such as X-amz-date.
        Map<String, List<String>> headers = seen.get(0);
        String date = headers.get("X-amz-date").get(0);
        // The x-amz-date header must have eight digits, a T, six digits and then a Z.
        assertTrue(date, date.matches("\\d{8}T\\d{6}Z"));
        assertEquals("session", headers.get("X-amz-security-token").get(0));
        String authorization = headers.get("Authorization").get(0);
        // The credential scope must use the date part of x-amz-date, and only content-type, host
        // and x-amz-date may be signed. The 64-hex-digit signature is matched by shape only, not
        // recomputed.
        assertTrue(authorization, authorization.matches("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/" + date.substring(0, 8)
                + "/eu-central-1/mobiletargeting/aws4_request, SignedHeaders=content-type;host;x-amz-date, Signature=[0-9a-f]{64}"));
    }
}
