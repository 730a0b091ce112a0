/*
 * Checks what the app does at start under Robolectric. It covers which tab and menu items show
 * with and without a stored subscription, and the policy screen that appears only once. It also
 * covers the identity the broker obtains from the backend, whether fresh or claimed from an
 * earlier purchase or from its hashed history, along with the user content provider and the
 * app-open event. The tests share the broker and persistence singletons, and they wait for
 * asynchronous start-up with waitUntil before asserting.
 */
package com.sylatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sylatia.app.gcm.model.Subscription;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.UserInfo;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.app.presentation.MainActivity;
import com.sylatia.app.presentation.PolicyActivity;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

public class StartTest extends AppTest {
    private static final String SINGLE = "monthly_singleuser_subscription";
    private final MasterServiceBroker broker = MasterServiceBroker.getInstance();
    private final GenericPersistenceManager store = GenericPersistenceManager.getInstance();

    @Test
    public void startWithoutSubscriptionShowsMembershipWithoutProfile() {
        // Without a subscription the app opens on Membership with Profile hidden, and the
        // notification channel already exists after start.
        MainActivity activity = launch().get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.notification_channel_id)));
        assertNotNull(CommonNetworkBroker.getInstance());
        assertNotNull(activity.findViewById(R.id.toolbar));
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_membership, navigation.getSelectedItemId());
        assertFalse(navigation.getMenu().findItem(R.id.navigation_profile).isVisible());
    }

    @Test
    public void startWithActiveSubscriptionShowsDiscoverAndProfile() {
        long now = System.currentTimeMillis();
        // Stored before launch so that start-up sees it; it expires a day later (86,400,000 ms)
        // and all three flags are false.
        store.set("active_subscription", new Subscription("GPA.1", SINGLE, now, now + 86_400_000L, false, false, false));
        BottomNavigationView navigation = launch().get().findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_discover, navigation.getSelectedItemId());
        assertTrue(navigation.getMenu().findItem(R.id.navigation_profile).isVisible());
    }

    @Test
    public void policyShownOnceOnFirstStart() {
        ActivityController<MainActivity> controller = launch();
        // The first launch starts PolicyActivity; its recorded intent is reused to build that
        // activity.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), intent.getComponent().getClassName());
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        // Accepting finishes the policy screen and records HAS_SHOWN_POLICY_PAGE.
        policy.findViewById(R.id.policy_accept_tv).performClick();
        assertTrue(policy.isFinishing());
        assertTrue(store.getBoolean(MainActivity.HAS_SHOWN_POLICY_PAGE, false));
        // Gives focus back to the main activity once the policy screen has closed.
        controller.windowFocusChanged(true);
        BottomNavigationView navigation = controller.get().findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_membership, navigation.getSelectedItemId());
        // A second launch starts nothing because the flag is now set.
        assertNull(shadowOf(launch().get()).getNextStartedActivity());
    }

    @Test
    public void freshInstallAnnouncesAuthorizesAndRenewsExpiredToken() {
        launch();
        // Start-up counts as done once an id exists and a /family request has reached the backend.
        waitUntil(() -> broker.getUserId() != null && backend.lastBody("/family") != null);
        String id = broker.getUserId();
        assertEquals(id, broker.getShazingID());
        assertNotNull(broker.getShazingSecret());
        // A fresh install has no validator, unlike an identity claimed from a purchase.
        assertNull(broker.getShazingIDValidator());
        assertEquals(id, store.get("USER", UserInfo.class).getId());
        assertEquals(1, backend.users().size());
        String token = broker.getShazingToken();
        // After the backend expires every token, fetchMe must still succeed and must leave a
        // different token behind.
        backend.expireTokens();
        assertFalse(String.valueOf(await(broker::fetchMe)).startsWith("fail"));
        assertNotEquals(token, broker.getShazingToken());
    }

    @Test
    public void identityClaimedFromOwnedPurchase() throws IOException {
        // The purchase exists before the app runs, so the app must find it at start.
        Purchase purchase = earlierPurchase();
        // The first element that owner returns is the id the broker is expected to adopt.
        String owner = owner(SINGLE, purchase.getPurchaseToken())[0];
        waitUntil(() -> owner.equals(broker.getUserId()) && MasterBillingUtils.getInstance().isPurchased(SINGLE));
        assertEquals("GOOGLE_BILLING", broker.getShazingIDValidator());
        // Claiming adopts the existing user instead of creating a second one.
        assertEquals(1, backend.users().size());
    }

    @Test
    public void identityClaimedFromHashedHistory() throws IOException {
        Purchase purchase = earlierPurchase();
        String owner = owner(SINGLE, purchase.getPurchaseToken())[0];
        // With subscriptions ended, the claim goes through the history endpoint, whose body must
        // contain the MD5 hash of the purchase token.
        BillingClient.endSubscriptions();
        waitUntil(() -> owner.equals(broker.getUserId()));
        assertEquals("GOOGLE_BILLING", broker.getShazingIDValidator());
        assertTrue(backend.lastBody("/purchase/claim-identity-from-history")
                .contains(MasterBillingUtils.MD5_Hash(purchase.getPurchaseToken())));
        assertEquals(1, backend.users().size());
    }

    @Test
    public void providerAnswersStoredUser() {
        waitUntil(() -> broker.getUserId() != null);
        long before = System.currentTimeMillis();
        // The provider answers with exactly one row describing the stored user.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.sylatia.app.userprovider"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(broker.getShazingSecret(), cursor.getString(cursor.getColumnIndex("authtoken")));
        // The access value is the text "false" because no subscription exists. The time value is
        // taken at query time, so it is no earlier than the moment recorded before the query.
        assertEquals("false", cursor.getString(cursor.getColumnIndex("access")));
        assertTrue(cursor.getLong(cursor.getColumnIndex("time")) >= before);
        assertEquals(broker.getUserId(), cursor.getString(cursor.getColumnIndex("userid")));
        // No family exists, so familyid is null.
        assertNull(cursor.getString(cursor.getColumnIndex("familyid")));
    }

    @Test
    public void appOpenEventCarriesUser() {
        waitUntil(() -> broker.getUserId() != null);
        launch();
        // Events without a userid are skipped; the check uses the first event sent after the id
        // became known.
        waitUntil(() -> backend.events().stream().anyMatch(e -> e.has("userid")));
        JsonObject event = backend.events().stream().filter(e -> e.has("userid")).findFirst().get();
        assertEquals("EVENT_SYLATIA_APP_OPEN", event.get("event").getAsString());
        assertEquals(broker.getUserId(), event.get("userid").getAsString());
        assertEquals("masterapp", event.get("sdkkey").getAsString());
        assertEquals("1.10.5", event.get("app_version").getAsString());
        assertFalse(event.get("has_active_subscription").getAsBoolean());
    }

    /** A purchase made before this start: another client gets it, not the app's listener. */
    private static Purchase earlierPurchase() {
        // This client exists only to receive the purchase, and its listener ignores it.
        BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build();
        return BillingClient.completePurchase(SINGLE);
    }
}
