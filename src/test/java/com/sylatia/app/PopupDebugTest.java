/*
 * Exercises MainActivity's popup message inbox, its hidden debug dialog, the terms screen and two
 * broker requests under Robolectric. A popup is found as the latest dialog that is a showing
 * PopupActivity, and analytics events are matched in FirebaseAnalytics log lines. Flags in
 * GenericPersistenceManager record whether each message id was shown and whether the user opened
 * it. Message lists and the active subscription are written into the store as JSON just before
 * viewablePopupMessages or showPopup is called, so what those calls return or show depends on
 * those writes.
 */
package com.sylatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.ValidSubscription;
import com.sylatia.app.presentation.MainActivity;
import com.sylatia.app.presentation.PopupActivity;
import com.sylatia.app.presentation.TermsAndConditionsFragment;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class PopupDebugTest extends AppTest {
    private final GenericPersistenceManager gpm = GenericPersistenceManager.getInstance();

    /**
     * Matches the whole log message as a regex, so only events for message id msg-join count.
     */
    private static boolean event(String name) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(item -> item.msg.matches("logEvent sylatia_message_" + name + " \\{.*msg_id=msg-join}"));
    }

    /**
     * Yields null when the latest dialog is some other kind or has been closed, letting waits poll
     * for a visible popup.
     */
    private static Dialog popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof PopupActivity && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void unseenPopupShowsAndItsButtonsWork() {
        // Marking the policy page as shown lets the first start show the unseen popup by itself.
        gpm.putBoolean(MainActivity.HAS_SHOWN_POLICY_PAGE, true);
        MainActivity activity = launch().get();
        waitUntil(() -> popup() != null);
        Dialog first = popup();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_count).getVisibility());
        String shown = text(first, R.id.popup_text);
        // The displayed text must start with the message's opening words and contain no "**".
        assertTrue(shown, shown.startsWith("One membership, all games") && !shown.contains("**"));
        // Showing the popup persists its shown flag and logs the first_read and shown events.
        assertTrue(gpm.getBoolean("POPUP_SHOWN_msg-join", false));
        assertTrue(event("first_read"));
        assertTrue(event("shown"));

        // The popup button starts a billing flow for the single-user product, closes the popup and
        // logs link_clicked; an automatic showing leaves the opened-by-user flag unset.
        first.findViewById(R.id.popup_button).performClick();
        waitUntil(() -> ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(item -> item.msg.startsWith("launchBillingFlow productId=monthly_singleuser_subscription")));
        assertFalse(first.isShowing());
        assertTrue(event("link_clicked"));
        assertFalse(gpm.getBoolean("POPUP_OPENED_BY_USER_msg-join", false));

        // Opening from the inbox creates a new dialog and sets the opened-by-user flag; the
        // secondary button closes it and logs closed.
        activity.findViewById(R.id.inbox_container).performClick();
        Dialog again = popup();
        assertNotNull(again);
        assertNotEquals(first, again);
        assertTrue(gpm.getBoolean("POPUP_OPENED_BY_USER_msg-join", false));
        again.findViewById(R.id.popup_button_secondary).performClick();
        waitUntil(() -> !again.isShowing());
        assertTrue(event("closed"));

        activity.showPopupMessages();
        // Once every message has been seen, the inbox count is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.inbox_count).getVisibility());
    }

    @Test
    public void viewableMessagesAndShowPopupBounds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPopupMessages();
        waitUntil(() -> popup() != null);
        // Closing the default message first leaves no popup showing before the custom list is
        // stored.
        popup().findViewById(R.id.close_button).performClick();

        // Five messages: a for non-subscribers only, b for subscribers with a redirect link, c for
        // both, d for both but not enabled, e enabled with no audience flag.
        gpm.putString("POPUP_MESSAGES", "{\"messages\":["
                + "{'id':'a','enabled':true,'show_to_nonsubscribers':true},"
                + "{'id':'b','enabled':true,'show_to_subscribers':true,'button_redirect_enabled':true,"
                + "'button_redirect_link':'www.example.com/b'},"
                + "{'id':'c','enabled':true,'show_to_subscribers':true,'show_to_nonsubscribers':true},"
                + "{'id':'d','show_to_subscribers':true,'show_to_nonsubscribers':true},"
                + "{'id':'e','enabled':true}]}");
        // Unseen messages come one after another as each is closed.
        activity.showPopupMessages();
        // Only a has been shown so far; c is shown and flagged only after a is closed.
        assertTrue(gpm.getBoolean("POPUP_SHOWN_a", false));
        assertFalse(gpm.getBoolean("POPUP_SHOWN_c", false));
        popup().findViewById(R.id.close_button).performClick();
        assertTrue(gpm.getBoolean("POPUP_SHOWN_c", false));
        popup().findViewById(R.id.close_button).performClick();
        assertNull(popup());

        // As a non-subscriber, only a and c are viewable.
        assertEquals("[a, c]", ids(activity));
        activity.showPopup(false, 2, callback);
        activity.showPopup(true, 1, callback);
        // Index 2 is past the two viewable messages, and a true first argument refuses c because
        // it was already seen.
        assertEquals("[fail out of bounds, Already Shown]", results.toString());
        // With false, an already seen message opens anyway and sets its opened-by-user flag.
        activity.showPopup(false, 1, callback);
        assertTrue(gpm.getBoolean("POPUP_OPENED_BY_USER_c", false));
        popup().findViewById(R.id.close_button).performClick();

        // A subscription expiring a minute from now makes the user a subscriber, so b replaces a
        // in the viewable list.
        gpm.putString("active_subscription", "{'orderId':'GPA.1','productId':'monthly_singleuser_subscription',"
                + "'expiryTimeMillis':" + (System.currentTimeMillis() + 60_000) + "}");
        assertEquals("[b, c]", ids(activity));
        activity.showPopup(true, 0, callback);
        popup().findViewById(R.id.popup_button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com/b", view.getDataString());
        assertNotNull(popup());

        gpm.putString("POPUP_MESSAGES", "{\"messages\":[]}");
        assertEquals("[]", ids(activity));
        activity.showPopup(false, 0, callback);
        // With no viewable messages, showPopup reports "fail no popups".
        assertEquals("fail no popups", results.get(results.size() - 1));

        // A message without text closes itself at once; back still reports the close.
        gpm.putString("POPUP_MESSAGES", "{\"messages\":[{'id':'f','enabled':true,'show_to_subscribers':true,'content_text':''}]}");
        assertEquals("[f]", ids(activity));
        activity.showPopup(false, 0, callback);
        // The callback receives "ok" for the back press.
        popup().onBackPressed();
        assertEquals("ok", results.get(results.size() - 1));
    }

    /**
     * Lists the ids of the viewable messages in order, e.g. "[a, c]".
     */
    private static String ids(MainActivity activity) {
        List<String> ids = new ArrayList<>();
        activity.viewablePopupMessages().forEach(message -> ids.add(message.id));
        return ids.toString();
    }

    @Test
    public void debugDialogSharesAndSavesSettings() {
        MainActivity activity = launch().get();
        // As a debug build is; the end shows that another build opens nothing.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        waitUntil(() -> MasterServiceBroker.getInstance().getUserId() != null);
        String userId = MasterServiceBroker.getInstance().getUserId();
        // The environment starts as test, so saving a custom backend below shows up as a change.
        gpm.putString(GenericPersistenceManager.KEY_ENVIRONMENT, CommonNetworkBroker.ENV_TEST);
        View toolbar = activity.findViewById(R.id.toolbar);
        // Nine taps on the toolbar open no dialog; the tenth opens the debug AlertDialog with the
        // user id and app version.
        for (int i = 0; i < 9; i++) {
            toolbar.performClick();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        toolbar.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String info = text(dialog, R.id.text_debug_info);
        assertTrue(info, info.contains("User id: " + userId) && info.contains("App version: 1.10.5"));

        // Picks a custom backend URL and turns on both switches before saving.
        dialog.findViewById(R.id.backend_custom_button).performClick();
        ((EditText) dialog.findViewById(R.id.ip_address_input)).setText(backend.url() + "/saved");
        dialog.findViewById(R.id.subscription_notification_switch).performClick();
        dialog.findViewById(R.id.network_log_switch).performClick();
        // The restart ends the process when the launch intent resolves: here it does not.
        shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(new ComponentName(activity, MainActivity.class));
        // Saving stores the custom environment, its URL and both switch flags, and clears each
        // listed key.
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals(CommonNetworkBroker.ENV_CUSTOM, gpm.getString(GenericPersistenceManager.KEY_ENVIRONMENT, null));
        assertEquals(backend.url() + "/saved", gpm.getString(GenericPersistenceManager.CUSTOM_ENV_URL, null));
        assertTrue(gpm.getBoolean("SHOW_SUBSCRIPTION_NOTIFICATIONS", false));
        assertTrue(gpm.getBoolean(GenericPersistenceManager.SHOW_NETWORK_LOG, false));
        for (String key : new String[]{"USER", "APPS_SUPPORTED", "STORAGE_KEY_SHAZING_ID", "STORAGE_KEY_SHAZING_SECRET",
                "STORAGE_KEY_SHAZING_ID_VALIDATOR"}) {
            assertNull(key, gpm.getString(key, null));
        }

        // The positive button closes the dialog and starts a chooser wrapping a send intent whose
        // text equals the shown debug info.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(info, send.getStringExtra(Intent.EXTRA_TEXT));

        // Without the debuggable flag, ten taps open nothing new, so the latest dialog is still
        // the closed one.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        for (int i = 0; i < 10; i++) {
            toolbar.performClick();
        }
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void termsScreenOpensAndFirstStartShowsNoPopup() {
        MainActivity activity = launch().get();
        // The policy screen opens on the first start, so no popup shows by itself.
        waitUntil(() -> activity.findViewById(R.id.inbox_container).getVisibility() == View.VISIBLE);
        // No popup shows by itself even once the inbox is visible.
        assertNull(popup());
        // The terms fragment must end up in flContent.
        activity.showTermsAndConditions();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof TermsAndConditionsFragment);
    }

    @Test
    public void brokerFetchesValidSubscriptionsAndSubscriptionInformation() {
        MasterServiceBroker broker = MasterServiceBroker.getInstance();
        waitUntil(() -> broker.getUserId() != null);
        // The completed purchase must reach the backend before valid subscriptions are fetched.
        Purchase purchase = BillingClient.completePurchase("monthly_singleuser_subscription");
        waitUntil(() -> !backend.purchases().isEmpty());

        broker.fetchValidSubscriptions(callback);
        waitUntil(() -> results.size() == 1);
        @SuppressWarnings("unchecked")
        List<ValidSubscription> valid = (List<ValidSubscription>) results.get(0);
        // Exactly one valid subscription comes back, for the bought product, owned by the current
        // user and not yet expired.
        assertEquals(1, valid.size());
        assertEquals("monthly_singleuser_subscription", valid.get(0).getProductId());
        assertEquals(broker.getUserId(), valid.get(0).getSubscriptionOwner());
        assertTrue(valid.get(0).getExpiresAt() > System.currentTimeMillis());
        // The same list, serialized by Gson, is stored under VALID_SUBSCRIPTIONS.
        assertEquals(gpm.getString("VALID_SUBSCRIPTIONS", null), new com.google.gson.Gson().toJson(valid));

        // Fetching subscription information reports "ok" and sends the purchase token and product
        // id to the subscription endpoint.
        broker.fetchSubscriptionInformation(purchase, callback);
        waitUntil(() -> results.size() == 2);
        assertEquals("ok", results.get(1));
        String sent = backend.lastBody("/google-play/subscription");
        assertTrue(sent, sent.contains(purchase.getPurchaseToken()) && sent.contains("\"productId\":\"monthly_singleuser_subscription\""));
    }
}
