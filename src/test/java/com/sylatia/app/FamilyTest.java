/*
 * Exercises the family feature: the Profile tab's member list, add, edit, delete and renew
 * dialogs, the polling that redraws it, and the Family, FamilyMember and Utils rules behind it,
 * all against the test backend. parent() launches the app, buys a family subscription through
 * BillingClient, dismisses the celebration dialog and waits for the Profile tab. profile() then
 * opens that tab and waits for rows or for the retry prompt. Tests inspect the backend's side
 * through members() and count family fetches through the "fetchFamily:" debug log lines that
 * loads() tallies.
 */
package com.sylatia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.Family;
import com.sylatia.app.model.FamilyCode;
import com.sylatia.app.model.FamilyInviteRequest;
import com.sylatia.app.model.FamilyMember;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.Utils;
import com.sylatia.app.presentation.MainActivity;
import com.sylatia.app.presentation.components.dialogs.CustomCelebrationDialog;
import com.sylatia.app.presentation.components.dialogs.CustomFamilyMemberDialog;
import com.sylatia.app.presentation.components.dialogs.CustomServerErrorDialog;
import com.sylatia.app.presentation.components.dialogs.VerificationCodeDialog;
import com.sylatia.commonlib.GenericPersistenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FamilyTest extends AppTest {

    @Test
    public void profileTabListsAndAddsMembers() {
        // A new family shows three rows, including the admin's own row; the row at index 2 opens
        // the add dialog.
        View root = profile(parent());
        LinearLayout list = root.findViewById(R.id.family_members_lv);
        assertEquals(3, list.getChildCount());
        assertEquals("Admin", text(row(list, "You"), R.id.member_status_tv));

        list.getChildAt(2).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.alias_input)).setText(" Anna ");
        add.findViewById(R.id.dialog_positive_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof VerificationCodeDialog);
        View code = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Invite codes are six characters drawn from A-Z and 2-9, valid for one day, which shows
        // as "1.00:00:00".
        assertTrue(text(code, R.id.code_tv).matches("[A-Z2-9]{6}"));
        assertEquals("1.00:00:00", text(code, R.id.remaining_time_tv));
        waitUntil(() -> list.getChildCount() == 4);
        View anna = row(list, "Anna");
        assertEquals("Invite pending", text(anna, R.id.member_status_tv));
        // The row's own countdown has already ticked below a full day.
        assertTrue(text(anna, R.id.countdown_tv).matches("23:59:\\d\\d"));
        // members() lists the backend's members in its own order, with the admin first.
        assertTrue(members().get(1).contains("\"Anna\""));
    }

    @Test
    public void familyStatusRulesHashAndCountdown() {
        String me = identity();
        // Lenient JSON with unquoted keys. The first member's id is the current identity, even
        // though its status is CHILD.
        String json = "{id:'f',free_slots:2,members:[{id:'" + me + "',status:'CHILD'},{id:'p',status:'PARENT'},"
                + "{id:'c',status:'CHILD',alias:'ann'},{id:'i',status:'PENDING',alias:'Bo',expires_in:60}]}";
        Family family = new Gson().fromJson(json, Family.class);
        FamilyMember self = family.getMembers().get(0), parent = family.getMembers().get(1),
                child = family.getMembers().get(2), pending = family.getMembers().get(3);
        // The current user counts as admin whatever its status, and a PARENT is admin but not
        // active. A CHILD is active, and PENDING is neither active nor admin.
        assertTrue(self.isCurrentUser() && self.isAdmin() && parent.isAdmin() && !parent.isCurrentUser());
        assertTrue(child.isActive() && !child.isAdmin() && !child.isPending() && !parent.isActive());
        assertTrue(pending.isPending() && !pending.isActive() && !pending.isAdmin());
        // The first letter of the alias is upper-cased, and with no alias the result is an empty
        // string.
        assertEquals("A", child.getAliasFirstLetterUppercase());
        assertEquals("", parent.getAliasFirstLetterUppercase());
        assertEquals("i", family.getMembersListReversed().get(0).getId());
        assertEquals(me, family.getMembers().get(0).getId());
        assertTrue(family.hasPendingMembers());
        // A family with null members has no pending members.
        assertFalse(new Family("f", null, null, 0L, 0L).hasPendingMembers());

        // The hash ignores expires_in but changes with free slots, with the alias including its
        // case, and with a member's status.
        int hash = family.getStatusHash();
        assertEquals(hash, new Gson().fromJson(json, Family.class).getStatusHash());
        assertEquals(hash, new Gson().fromJson(json.replace("expires_in:60", "expires_in:5"), Family.class).getStatusHash());
        assertNotEquals(hash, new Gson().fromJson(json.replace("free_slots:2", "free_slots:1"), Family.class).getStatusHash());
        assertNotEquals(hash, new Gson().fromJson(json.replace("'ann'", "'Ann'"), Family.class).getStatusHash());
        pending.setStatus("CHILD");
        assertFalse(family.hasPendingMembers());
        assertNotEquals(hash, family.getStatusHash());

        // Zero gives an empty string, under an hour gives mm:ss, and under a day gives hh:mm:ss.
        // From a day on, days come first, as in 2*86400+3*3600+7 = 183607 s, which gives
        // "2.03:00:07".
        assertEquals("", Utils.getCountdownTime(null, 0));
        assertEquals("00:59", Utils.getCountdownTime(null, 59));
        assertEquals("01:01:01", Utils.getCountdownTime(null, 3661));
        assertEquals("1.00:00:00", Utils.getCountdownTime(null, 86400));
        assertEquals("2.03:00:07", Utils.getCountdownTime(null, 2 * 86400 + 3 * 3600 + 7));
    }

    @Test
    public void fullFamilyShowsFullHouse() {
        MainActivity activity = parent();
        LinearLayout list = profile(activity).findViewById(R.id.family_members_lv);
        // Filling the family after the list loaded means the app still offers the add row, and the
        // backend refuses the invite.
        backend.fillFamily(identity());
        list.getChildAt(2).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.alias_input)).setText("Zed");
        add.findViewById(R.id.dialog_positive_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomServerErrorDialog);
        assertEquals(activity.getString(R.string.full_house_error), dialogText());

        // After the refused invite the add row itself opens a new full-house error dialog instead
        // of the form.
        list = profile(activity).findViewById(R.id.family_members_lv);
        add = ShadowDialog.getLatestDialog();
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertNotSame(add, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomServerErrorDialog);
        assertEquals(activity.getString(R.string.full_house_error), dialogText());

        // A copy of list for the lambdas, because list is reassigned and so cannot be captured.
        LinearLayout full = list;
        long loads = loads();
        delete(row(full, "Member 2"));
        // Waits for both the row to go and a fresh fetch, so the add row reflects the freed slot.
        waitUntil(() -> row(full, "Member 2") == null && loads() > loads);
        full.getChildAt(full.getChildCount() - 1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomFamilyMemberDialog);
    }

    @Test
    public void editAndDeleteMembers() {
        MainActivity activity = parent();
        invite("Bo");
        backend.fillFamily(identity());
        LinearLayout list = profile(activity).findViewById(R.id.family_members_lv);

        // The first tap on a member row reveals its buttons container.
        View max = row(list, "Member 2");
        max.performClick();
        assertEquals(View.VISIBLE, max.findViewById(R.id.buttons_container_ll).getVisibility());
        max.findViewById(R.id.edit_details_btn).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.alias_input)).setText("  ");
        edit.findViewById(R.id.dialog_positive_btn).performClick();
        assertTrue(edit.isShowing() && !edit.findViewById(R.id.progress_bar).isShown());
        ((EditText) edit.findViewById(R.id.alias_input)).setText("Max");
        edit.findViewById(R.id.dialog_positive_btn).performClick();
        waitUntil(() -> !edit.isShowing());
        // The renamed row is the same View, updated in place, and the backend holds exactly one
        // "Max".
        assertSame(max, row(list, "Max"));
        assertEquals(1, members().stream().filter(m -> m.contains("\"Max\"")).count());
        assertFalse(members().toString().contains("Member 2"));

        View bo = row(list, "Bo");
        bo.performClick();
        // A pending invite has no Edit button but can still be deleted.
        assertEquals(View.GONE, bo.findViewById(R.id.edit_details_btn).getVisibility());
        delete(bo);
        waitUntil(() -> row(list, "Bo") == null);
        assertFalse(members().toString().contains("Bo"));

        String child = members().stream().filter(m -> m.contains("Member 3")).findFirst().get();
        delete(row(list, "Member 3"));
        waitUntil(() -> row(list, "Member 3") == null);
        String childId = JsonParser.parseString(child).getAsJsonObject().get("id").getAsString();
        // Removing an active child sets that user's status back to SINGLE on the backend.
        assertEquals("SINGLE", backend.users().get(childId).get("status").getAsString());

        // Pointing requests at an unknown path makes the delete fail: a generic error dialog shows
        // and the row stays.
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, backend.url() + "/gone");
        delete(row(list, "Member 4"));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomServerErrorDialog);
        assertEquals(activity.getString(R.string.something_went_wrong), dialogText());
        assertNotNull(row(list, "Member 4"));
    }

    @Test
    public void renewExpiredCode() {
        MainActivity activity = parent();
        String old = invite("Cy");
        invite("Dee");
        // Both invites expire on the backend. Editing the admin's own alias through the broker
        // then shows "Mom You" once the tab loads.
        backend.expireInvites();
        await(cb -> MasterServiceBroker.getInstance().editFamilyMember(identity(), "Mom", cb));
        LinearLayout list = profile(activity).findViewById(R.id.family_members_lv);
        assertNotNull(row(list, "Mom You"));
        View cy = row(list, "Cy");
        assertEquals("Invite expired", text(cy, R.id.member_status_tv));
        assertEquals(View.VISIBLE, cy.findViewById(R.id.renew_code_tv).getVisibility());
        // The backend's entries for Cy and Dee before renewal, so the tests can check that they
        // are replaced.
        String oldMember = members().get(1), dee = members().get(2);

        cy.findViewById(R.id.renew_code_tv).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof VerificationCodeDialog);
        // Renewal issues a new code and swaps the member entry, keeping three members, with Cy
        // pending again.
        assertNotEquals(old, dialogText(R.id.code_tv));
        waitUntil(() -> row(list, "Cy") != null && text(row(list, "Cy"), R.id.member_status_tv).equals("Invite pending"));
        assertEquals(3, members().size());
        assertFalse(members().contains(oldMember));
        assertTrue(members().toString().contains("\"Cy\""));

        // The screen is recreated, as on rotation, before the renewal answers.
        row(list, "Dee").findViewById(R.id.renew_code_tv).performClick();
        activity.recreate();
        waitUntil(() -> !members().contains(dee) && members().toString().contains("\"Dee\""));
        // The broker still answers a family fetch after the recreation.
        await(MasterServiceBroker.getInstance()::fetchFamily);
    }

    @Test
    public void pollsWhilePendingAndRedrawsOnChange() {
        MainActivity activity = parent();
        invite("Di");
        LinearLayout list = profile(activity).findViewById(R.id.family_members_lv);
        View di = row(list, "Di");
        long loads = loads();
        // Five seconds of looper time triggers exactly one more family fetch while an invite is
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> loads() == loads + 1);
        // An unchanged fetch keeps the same row View, so the list was not rebuilt.
        assertSame(di, row(list, "Di"));

        invite("Ed");
        // After a real change (the new invite "Ed"), the next poll rebuilds the rows, so Di gets a
        // new View.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> row(list, "Ed") != null);
        assertNotSame(di, row(list, "Di"));
    }

    @Test
    public void failedLoadOffersRetry() throws Exception {
        MainActivity activity = parent();
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, backend.url() + "/gone");
        View root = profile(activity);
        View retry = root.findViewById(R.id.tap_to_retry);
        LinearLayout list = root.findViewById(R.id.family_members_lv);
        // A failed first load shows the retry prompt and leaves the member list empty.
        assertTrue(retry.isShown() && list.getChildCount() == 0);
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, backend.url());
        retry.performClick();
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, retry.getVisibility());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer contexts match by path prefix, so every /family request gets a family with no
        // members.
        server.createContext("/family", exchange -> {
            byte[] body = "{id:'f',free_slots:5,members:[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        long loads = loads();
        // Reselecting Profile refetches, and once that load is counted the progress bar must be
        // hidden.
        activity.findViewById(R.id.navigation_profile).performClick();
        waitUntil(() -> loads() > loads);
        server.stop(0);
        assertFalse(activity.findViewById(R.id.progress_bar).isShown());
    }

    @Test
    public void applyFamilyCodeMakesChild() throws Exception {
        String me = identity();
        // owner() makes a separate identity that buys its own family subscription and creates an
        // invite whose code this app then applies.
        String token = owner("monthly_family_subscription", "p1")[1];
        String code = JsonParser.parseString(http("POST", "/family/invite/", token, "{\"alias\":\"Kid\"}")).getAsJsonObject().get("code").getAsString();
        MasterServiceBroker broker = MasterServiceBroker.getInstance();
        waitUntil(() -> broker.getUserId() != null);
        assertFalse(broker.hasAccess());
        // Not the parent of a family: the invite's 404 reaches the callback as a failure.
        assertEquals("fail null", await(cb -> broker.generateFamilyCode(new FamilyInviteRequest("Kid"), cb)));

        // An unknown code fails; the real one turns this user into a CHILD on the backend.
        assertEquals("fail null", await(cb -> broker.applyFamilyCode("ZZZZZZ", cb)));
        await(cb -> broker.applyFamilyCode(code, cb));
        assertEquals("CHILD", backend.users().get(me).get("status").getAsString());
        // fetchMe refreshes the broker, which then reports a family child with access but no
        // family access of its own.
        await(broker::fetchMe);
        assertTrue(broker.isFamilyChild() && broker.hasAccess() && !broker.hasFamilyAccess());
        // A child has the Profile tab but no subscription of its own, so it starts on Membership.
        BottomNavigationView navigation = launch().get().findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_membership, navigation.getSelectedItemId());
        assertTrue(navigation.getMenu().findItem(R.id.navigation_profile).isVisible());
    }

    private MainActivity parent() {
        MainActivity activity = launch().get();
        waitUntil(() -> MasterServiceBroker.getInstance().getUserId() != null);
        // Before the purchase the Profile tab is hidden.
        assertFalse(activity.findViewById(R.id.navigation_profile).isShown());
        BillingClient.completePurchase("monthly_family_subscription");
        // Waits for access and the celebration dialog, whose positive button must be tapped before
        // the Profile tab shows.
        waitUntil(() -> MasterServiceBroker.getInstance().hasAccess() && ShadowDialog.getLatestDialog() instanceof CustomCelebrationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        waitUntil(() -> activity.findViewById(R.id.navigation_profile).isShown());
        return activity;
    }

    private static View profile(MainActivity activity) {
        activity.findViewById(R.id.navigation_profile).performClick();
        // Running the looper commits the fragment transaction, so the tab's fragment has a view to
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
        // More than two rows means members have loaded, while the retry prompt means the load
        // failed.
        waitUntil(() -> ((LinearLayout) root.findViewById(R.id.family_members_lv)).getChildCount() > 2
                || root.findViewById(R.id.tap_to_retry).isShown());
        return root;
    }

    private String identity() {
        // The identity id is set asynchronously after sign-in.
        waitUntil(() -> MasterServiceBroker.getInstance().getShazingID() != null);
        return MasterServiceBroker.getInstance().getShazingID();
    }

    private List<String> members() {
        List<String> members = new ArrayList<>();
        // Each member as its JSON text, in the backend's order, for substring checks.
        backend.family(identity()).getAsJsonArray("members").forEach(m -> members.add(m.toString()));
        return members;
    }

    private static String invite(String alias) {
        String[] code = new String[1];
        // The failure callback records nothing, so a failed invite leaves code[0] null until
        // waitUntil throws after ten seconds.
        MasterServiceBroker.getInstance().generateFamilyCode(new FamilyInviteRequest(alias), new Callback() {
            public void success(Object result) {
                code[0] = new FamilyCode(result).getCode();
            }

            public void failure(String message) {
            }
        });
        waitUntil(() -> code[0] != null);
        return code[0];
    }

    private static void delete(View row) {
        // Delete asks for confirmation; the positive button of the newest dialog confirms it.
        row.findViewById(R.id.delete_user_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
    }

    private static long loads() {
        // Counts every "fetchFamily:" debug line logged so far; the number only grows, so tests
        // compare it with a value read earlier.
        return ShadowLog.getLogsForTag("DEBUG::").stream().filter(l -> l.msg.startsWith("fetchFamily:")).count();
    }

    private static View row(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a name view, such as the add row, are skipped. The match is on exact
            // text, so "Mom You" differs from "Mom".
            TextView tv = list.getChildAt(i).findViewById(R.id.member_name_tv);
            if (tv != null && tv.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        return dialogText(R.id.dialog_message_tv);
    }

    private static String dialogText(int id) {
        // Reads from the newest dialog's decor view, so it depends on the intended dialog being
        // the latest one shown.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }
}
