/*
 * Drives the membership flow of MainActivity end to end under Robolectric: each test launches the
 * activity, waits until the broker holds a user id and a price, then clicks through the membership
 * and promo screens and finishes purchases through the test billing client. Assertions read three
 * things: log lines written under the BillingClient and FirebaseCrashlytics tags, the receipts the
 * fake backend records by purchase token, and keys in GenericPersistenceManager. The helpers count
 * and flow rebuild the exact log text a step must produce. Tests that write store keys directly
 * read broker answers straight after, so each answer follows the store as it stands at that call.
 */
package com.sylatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sylatia.app.gcm.model.Subscription;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.app.payment.PromotionCode;
import com.sylatia.app.presentation.MainActivity;
import com.sylatia.app.presentation.PolicyActivity;
import com.sylatia.app.presentation.components.dialogs.CustomCelebrationDialog;
import com.sylatia.app.presentation.components.dialogs.CustomFamilyPlayerDialog;
import com.sylatia.commonlib.GenericPersistenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

public class MembershipTest extends AppTest {
    private static final String SINGLE = MasterBillingUtils.PRODUCT_SINGLEUSER;
    private static final String FAMILY = MasterBillingUtils.PRODUCT_FAMILY;
    /**
     * One day in milliseconds (24 × 3,600,000 = 86,400,000), used to place an expiry or start time
     * a day before or after now.
     */
    private static final long DAY = 24 * 3600_000L;

    /**
     * Shared broker instance; every helper and test reads the same object, so state set in one
     * step is seen by the next.
     */
    private static MasterServiceBroker broker() {
        return MasterServiceBroker.getInstance();
    }

    private static MasterBillingUtils billing() {
        return MasterBillingUtils.getInstance();
    }

    /**
     * Counts log entries under the tag whose message contains text anywhere, so a longer message
     * that includes it also counts; tests take a count before an action and wait for it to grow.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Rebuilds the line the billing client logs when a flow starts; a null oldToken is
     * concatenated as the word "null", e.g. flow(SINGLE, "x", null) ends with
     * "oldPurchaseToken=null", which is how a fresh purchase with no replaced subscription is
     * matched.
     */
    private static String flow(String product, String offerToken, String oldToken) {
        return "launchBillingFlow productId=" + product + " offerToken=" + offerToken + " oldPurchaseToken=" + oldToken;
    }

    /**
     * Returns as soon as any matching line exists, so a line logged earlier in the same test also
     * satisfies the wait.
     */
    private static void waitForFlow(String line) {
        waitUntil(() -> count("BillingClient", line) > 0);
    }

    /**
     * Later assertions read the displayed price and the receipt owner, so this waits for both the
     * user id and a non-empty individual price before handing back the activity.
     */
    private static MainActivity start() {
        MainActivity activity = launch().get();
        waitUntil(() -> broker().getUserId() != null && !broker().getIndividualPrice().isEmpty());
        return activity;
    }

    /**
     * Polls until the fragment in flContent has a view containing id, so a fragment swap made
     * after a click has finished; it returns that fragment's root view, not the view with the
     * given id.
     */
    private static View screen(MainActivity activity, int id) {
        waitUntil(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
            return fragment != null && fragment.getView() != null && fragment.getView().findViewById(id) != null;
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Tests navigate between tabs only through the bottom navigation's selected item; selected
     * reads that same item back.
     */
    private static void select(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
    }

    private static int selected(MainActivity activity) {
        return ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId();
    }

    /**
     * Builds a Purchase without the billing flow by parsing JSON with Gson; the unquoted keys and
     * single quotes parse because Gson.fromJson reads leniently, and an empty token yields
     * purchaseToken '' for the rejection case.
     */
    private static Purchase purchase(String product, String token, boolean autoRenewing) {
        return new Gson().fromJson("{orderId:'GPA.1',packageName:'com.sylatia.app',products:['" + product
                + "'],purchaseToken:'" + token + "',autoRenewing:" + autoRenewing + "}", Purchase.class);
    }

    @Test
    public void newMembershipIsBoughtRegisteredAndCelebrated() {
        // The first launch lands on the membership tab and also starts PolicyActivity, which the
        // next assertion checks.
        MainActivity activity = start();
        assertEquals(R.id.navigation_membership, selected(activity));
        assertEquals(PolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        View membership = screen(activity, R.id.subscribe_btn);
        assertEquals("€4.99 per month", text(membership, R.id.new_membership_trial_price_tv));
        assertEquals("Subscribe for €4.99", text(membership, R.id.subscribe_btn));

        // The click disables the button; the test client reports this first flow as canceled by
        // the user, so there is no access yet and the backend holds no receipt.
        membership.findViewById(R.id.subscribe_btn).performClick();
        assertFalse(membership.findViewById(R.id.subscribe_btn).isEnabled());
        waitUntil(() -> count("FirebaseCrashlytics", "BILLINGEVENT_USER_CANCELED") > 0);
        waitForFlow(flow(SINGLE, "offer-token-singleuser-base", null));
        // The flag is already set once the flow line appears.
        assertTrue(MainActivity.forceSamePageOnNextFocusChange);
        assertFalse(broker().hasAccess());
        assertTrue(backend.purchases().isEmpty());

        // Completing the purchase must give access, show the celebration dialog and log a zero
        // response code before the receipt is read.
        Purchase purchase = BillingClient.completePurchase(SINGLE);
        waitUntil(() -> broker().hasAccess() && ShadowDialog.getLatestDialog() instanceof CustomCelebrationDialog
                && count("mBillingListener", "responseCode: 0") > 0);
        // The backend stores the receipt under the purchase token, with the current user id as
        // owner and the bought product id.
        JsonObject receipt = backend.purchases().get(purchase.getPurchaseToken());
        assertEquals(broker().getUserId(), receipt.get("owner").getAsString());
        assertEquals(SINGLE, receipt.get("productId").getAsString());

        // Confirming the celebration switches to the discover tab and posts exactly one
        // notification.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertEquals(R.id.navigation_discover, selected(activity));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void promoCodeIsCheckedAndBoughtWithItsOffer() {
        MainActivity activity = start();
        screen(activity, R.id.promo_call_to_action).findViewById(R.id.promo_call_to_action).performClick();
        View promo = screen(activity, R.id.promo_code_input);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_btn).getVisibility());
        TextView description = promo.findViewById(R.id.promo_description);
        View subscribe = promo.findViewById(R.id.subscribe_btn);

        // Each row pairs an entry with its expected message; " welcome", with a leading space and
        // in lower case, must still be accepted.
        String[][] cases = {{"SPRING", "This promo code is not valid."}, {"NOSUCH", "This promo code is not valid."},
                {"OLDPROMO", "This offer has already been used."}, {" welcome", "Your first month is free."}};
        for (String[] entry : cases) {
            // Clearing the text first makes the wait below see the new message instead of the one
            // left from the previous row.
            description.setText("");
            ((EditText) promo.findViewById(R.id.promo_code_input)).setText(entry[0]);
            promo.findViewById(R.id.apply_promo_btn).performClick();
            waitUntil(() -> description.getText().length() > 0);
            assertEquals(entry[0], entry[1], description.getText().toString());
            // Validity is read from the message prefix: a valid code hides the error icon and
            // shows the subscribe button, an invalid one does the reverse.
            boolean valid = entry[1].startsWith("Your");
            assertEquals(valid ? View.GONE : View.VISIBLE, promo.findViewById(R.id.error_icon).getVisibility());
            assertEquals(valid ? View.VISIBLE : View.GONE, subscribe.getVisibility());
        }

        // Subscribing after a valid code must start the flow with the promo offer token rather
        // than the base one.
        subscribe.performClick();
        waitForFlow(flow(SINGLE, "offer-token-singleuser-promo-first-month-free", null));
        // Back returns to the promo call-to-action on the membership tab and hides the back button
        // again.
        activity.findViewById(R.id.back_btn).performClick();
        screen(activity, R.id.promo_call_to_action);
        assertEquals(View.GONE, activity.findViewById(R.id.back_btn).getVisibility());
        assertEquals(R.id.navigation_membership, selected(activity));

        Purchase purchase = BillingClient.completePurchase(SINGLE);
        waitUntil(() -> backend.purchases().containsKey(purchase.getPurchaseToken()));
        // The receipt registered for the promo purchase carries the SDK key of the triggering
        // game.
        assertEquals("sdk-key-bubblepop", backend.purchases().get(purchase.getPurchaseToken()).get("triggeringGameSdkKey").getAsString());
    }

    @Test
    public void recreatedScreenOpensPromoAndAFileWithoutCodesMeansInvalidCode() {
        // With an empty promotions asset, no entry can match any code.
        backend.replaceAsset("promotions.json", "");
        ActivityController<MainActivity> controller = launch();
        waitUntil(() -> broker().getUserId() != null && !broker().getIndividualPrice().isEmpty());
        screen(controller.get(), R.id.promo_call_to_action);
        // The system recreates the screen from its saved state; the window has no focus yet.
        Bundle state = new Bundle();
        // Saving state and destroying the controller, then building a new activity from that
        // bundle, reproduces a screen restored by the system.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        screen(activity, R.id.promo_call_to_action).findViewById(R.id.promo_call_to_action).performClick();
        View promo = screen(activity, R.id.promo_code_input);
        TextView description = promo.findViewById(R.id.promo_description);
        ((EditText) promo.findViewById(R.id.promo_code_input)).setText("WELCOME");
        // Both an empty file and an empty JSON object must make even "WELCOME" read as not valid.
        for (String file : new String[]{"", "{}"}) {
            backend.replaceAsset("promotions.json", file);
            description.setText("");
            promo.findViewById(R.id.apply_promo_btn).performClick();
            waitUntil(() -> description.getText().length() > 0);
            assertEquals("This promo code is not valid.", description.getText().toString());
        }
    }

    @Test
    public void existingMembershipLeadsToPlayAndFamilyToProfile() {
        MainActivity activity = start();
        // A bought single plan switches the membership tab to the existing-membership screen.
        BillingClient.completePurchase(SINGLE);
        waitUntil(() -> broker().hasAccess());
        select(activity, R.id.navigation_membership);
        View existing = screen(activity, R.id.existing_membership_cancellation_tv);
        assertEquals("Manage or cancel your membership in Google Play", text(existing, R.id.existing_membership_cancellation_tv));
        // Clearing started activities drops the PolicyActivity launch from start, so the next read
        // returns the intent this click starts.
        shadowOf(activity).clearNextStartedActivities();
        existing.findViewById(R.id.existing_membership_cancellation_tv).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link opens Play's subscription page for the owned product, with more query
        // parameters after the ampersand.
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/account/subscriptions?sku=" + SINGLE + "&"));

        // Buying the family plan on top shows the family dialog; confirming it moves to the
        // profile tab.
        BillingClient.completePurchase(FAMILY);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomFamilyPlayerDialog && broker().hasFamilyAccess());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        waitUntil(() -> selected(activity) == R.id.navigation_profile);

        select(activity, R.id.navigation_membership);
        View family = screen(activity, R.id.existing_membership_cancellation_tv);
        // With family access the same text view names the family plan, and its link points at the
        // family product.
        assertEquals("Manage or cancel your family plan in Google Play", text(family, R.id.existing_membership_cancellation_tv));
        family.findViewById(R.id.existing_membership_cancellation_tv).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("sku=" + FAMILY + "&"));
    }

    @Test
    public void upgradeAndDowngradeReplaceTheOwnedSubscription() {
        MainActivity activity = start();
        Purchase single = BillingClient.completePurchase(SINGLE);
        waitUntil(() -> billing().isPurchased(SINGLE));
        // Upgrading passes the owned single token as the old purchase token so the family plan
        // replaces it.
        billing().upgradeSubscription(activity);
        waitForFlow(flow(FAMILY, "offer-token-family-base", single.getPurchaseToken()));

        Purchase family = BillingClient.completePurchase(FAMILY);
        // Once the family purchase completes, the single product no longer counts as purchased;
        // the downgrade then passes the family token.
        waitUntil(() -> billing().isPurchased(FAMILY) && !billing().isPurchased(SINGLE));
        billing().downgradeSubscription(activity);
        waitForFlow(flow(SINGLE, "offer-token-singleuser-base", family.getPurchaseToken()));
    }

    @Test
    public void offerChoiceFollowsTheActivePromoCode() {
        MainActivity activity = start();
        // A valid code makes the callback receive a PromotionCode, and the next purchase, even
        // with the product id upper-cased, uses the promo offer for SINGLE.
        billing().activatePromoCode("WELCOME", callback);
        waitUntil(() -> results.size() == 1);
        assertTrue(results.get(0) instanceof PromotionCode);
        billing().purchase(activity, SINGLE.toUpperCase());
        waitForFlow(flow(SINGLE, "offer-token-singleuser-promo-first-month-free", null));

        // An invalid code reports "fail Invalid code" and clears the current promo, so the
        // following purchase falls back to the base offer.
        billing().activatePromoCode("SPRING", callback);
        waitUntil(() -> results.size() == 2);
        assertEquals("fail Invalid code", results.get(1));
        assertNull(billing().getCurrentPromoCode());
        billing().purchase(activity, SINGLE);
        waitForFlow(flow(SINGLE, "offer-token-singleuser-base", null));
        // The SDK key and triggering game read here are the ones the purchase flow left on the
        // broker.
        assertEquals("sdk-key-bubblepop", broker().getSDKKey());
        assertEquals("com.example.games.bubblepop", broker().getTriggeringGame());
    }

    @Test
    public void priceWithoutDigitsFallsBack() {
        // "Free" has no digits, so SINGLE falls back to "USD 4.99"; "9,99 zł" has digits and is
        // kept as given, with 9,990,000 micro units meaning 9.99.
        billing().updatePriceOnId(SINGLE, "Free", 0L, "EUR");
        billing().updatePriceOnId(FAMILY, "9,99 zł", 9990000L, "PLN");
        assertEquals("USD 4.99", billing().getPrice(SINGLE));
        assertEquals("9,99 zł", billing().getPrice(FAMILY));
        assertEquals(9990000L, (long) billing().getPriceMicroUnits(FAMILY));
        // The currency code follows the last update, here PLN.
        assertEquals("PLN", billing().getCurrencyCode());
    }

    @Test
    public void accessAndActiveSubscriptionRules() {
        long now = System.currentTimeMillis();
        GenericPersistenceManager store = GenericPersistenceManager.getInstance();
        // {canceled, expired, paused, expiry} -> single access, single active, family access
        Object[][] cases = {
                {false, false, false, now + DAY, true, true, false},
                {true, false, false, now + DAY, true, false, false},
                {false, true, false, now + DAY, false, false, false},
                {false, false, true, now + DAY, false, false, false},
                {false, false, false, now - DAY, false, false, false}};
        for (Object[] c : cases) {
            // Constructor arguments are order id, product, start, expiry, then canceled, expired
            // and paused, taken from the row.
            store.set("active_subscription", new Subscription("o", SINGLE, now - DAY, (long) c[3], (boolean) c[0], (boolean) c[1], (boolean) c[2]));
            // The row name, e.g. "true/false/false/true", labels which case failed.
            String name = c[0] + "/" + c[1] + "/" + c[2] + "/" + ((long) c[3] > now);
            // A canceled but unexpired plan still grants access without being active; expired,
            // paused or a past expiry deny both; hasAccess must equal single-user access in every
            // row.
            assertEquals(name, c[4], broker().hasSingleUserAccess());
            assertEquals(name, c[5], broker().isSingleUserActiveSubscription());
            assertEquals(name, c[6], broker().hasFamilyAccess() || broker().isFamilyActiveSubscription());
            assertEquals(name, c[4], broker().hasAccess());
        }
        // A canceled family plan still grants family access, is not active, and gives no
        // single-user access.
        store.set("active_subscription", new Subscription("o", FAMILY, now - DAY, now + DAY, true, false, false));
        assertTrue(broker().hasFamilyAccess());
        assertFalse(broker().isFamilyActiveSubscription());
        assertFalse(broker().hasSingleUserAccess());

        // With no active subscription, stored purchases decide: a non-renewing single purchase
        // grants access but is not active, while an auto-renewing family purchase counts as
        // active.
        store.set("active_subscription", null);
        store.set("STORAGE_PURCHASED" + SINGLE, purchase(SINGLE, "t1", false));
        assertTrue(broker().hasSingleUserAccess());
        assertFalse(broker().isSingleUserActiveSubscription());
        store.set("STORAGE_PURCHASED" + FAMILY, purchase(FAMILY, "t2", true));
        assertTrue(broker().isFamilyActiveSubscription());
    }

    @Test
    public void registrationRejectedClearsAndNetworkFailureRetriesWithBackoff() throws Exception {
        waitUntil(() -> broker().getUserId() != null);
        GenericPersistenceManager store = GenericPersistenceManager.getInstance();
        // A stored purchase is in place first so the rejection below can be seen to remove it.
        store.set("STORAGE_PURCHASED" + SINGLE, purchase(SINGLE, "t1", true));
        // An empty purchase token is refused with a failure message, and the stored single
        // purchase is cleared.
        broker().registerPurchase(purchase(SINGLE, "", true), callback);
        waitUntil(() -> results.size() == 1);
        assertEquals("fail The receipt has no purchaseToken", results.get(0));
        assertFalse(billing().isPurchased(SINGLE));

        int port;
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so each request to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        store.putString(GenericPersistenceManager.CUSTOM_ENV_URL, "http://127.0.0.1:" + port);
        // Failures logged before this point are the baseline for the three new ones.
        long failures = count("FirebaseCrashlytics", "Network failure");
        long begin = System.currentTimeMillis();
        broker().registerPurchase(purchase(SINGLE, "t2", true), callback);
        waitUntil(() -> count("FirebaseCrashlytics", "Network failure") >= failures + 3);
        // Three failures taking at least one second shows the retries are spaced out, not
        // immediate.
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        // Pointing back at the fake backend lets a later retry succeed, so the callback gets a
        // non-failure result and t2 is registered and counted as purchased.
        store.putString(GenericPersistenceManager.CUSTOM_ENV_URL, backend.url());
        waitUntil(() -> results.size() == 2);
        assertFalse(results.get(1).toString().startsWith("fail"));
        assertTrue(backend.purchases().containsKey("t2"));
        assertTrue(billing().isPurchased(SINGLE));
    }
}
