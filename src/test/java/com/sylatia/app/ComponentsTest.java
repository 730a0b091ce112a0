/*
 * Drives the app's list adapters and custom views directly on a bare Activity, checking what rows
 * show and what taps do. Each test builds its own list, feeds an adapter with games parsed from
 * JSON or with family members fetched through MasterServiceBroker, and uses waitUntil to run the
 * main looper before asserting. The settings test depends on GenericPersistenceManager values at
 * the moment each adapter is created, and the family test buys a family subscription through
 * BillingClient before anything can be listed.
 */
package com.sylatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylatia.app.model.Family;
import com.sylatia.app.model.FamilyInviteRequest;
import com.sylatia.app.model.FamilyMember;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.SettingType;
import com.sylatia.app.model.SupportedApp;
import com.sylatia.app.presentation.components.CustomFamilyMemberAdapter;
import com.sylatia.app.presentation.components.CustomSearchGamesAdapter;
import com.sylatia.app.presentation.components.NonScrollingListView;
import com.sylatia.app.presentation.components.SettingsAdapter;
import com.sylatia.app.presentation.components.dialogs.CustomFamilyMemberDialog;
import com.sylatia.commonlib.GenericPersistenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ComponentsTest extends AppTest {
    Activity activity;

    @Before
    public void screen() {
        // A plain Activity supplies the context and window for views built by hand; it shows
        // nothing until a test sets content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Joins entries with List.toString, so games("a", "b") parses
     * "[{'id':'com.example.games.a','name':'a'}, {'id':'com.example.games.b','name':'b'}]"; Gson
     * reads the single quotes leniently.
     */
    static List<SupportedApp> games(String... names) {
        List<String> json = new ArrayList<>();
        for (String name : names) json.add("{'id':'com.example.games." + name + "','name':'" + name + "'}");
        return new Gson().fromJson(json.toString(), new TypeToken<List<SupportedApp>>() {}.getType());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAdapterShowsEnvironmentAndReportsTaps() {
        RecyclerView.Adapter stored = new SettingsAdapter();
        GenericPersistenceManager.getInstance().set(GenericPersistenceManager.KEY_ENVIRONMENT, null);
        // Created with no environment stored. Writing "custom" on the next line does not change
        // this adapter's row, which still reads "prod", so each adapter keeps the value it saw
        // when it was constructed.
        SettingsAdapter adapter = new SettingsAdapter();
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT, "custom");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // RecyclerView adds its children only during a layout pass on the looper, so the row count
        // is polled.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Environment", text(list.getChildAt(0), R.id.title));
        assertEquals("prod", text(list.getChildAt(0), R.id.subtitle));
        // Binds the earlier adapter's holder by hand without attaching it to the list, just to
        // read the subtitle it renders.
        RecyclerView.ViewHolder holder = stored.createViewHolder(list, 0);
        stored.bindViewHolder(holder, 0);
        assertEquals("custom", text(holder.itemView, R.id.subtitle));

        // updateEnvironment redraws through the looper, so the new subtitle is polled for.
        adapter.updateEnvironment("test");
        waitUntil(() -> text(list.getChildAt(0), R.id.subtitle).equals("test"));
        Object[] selected = new Object[2];
        // Records the setting type and position that a tap on a row reports.
        adapter.setAdapterListener((type, position) -> { selected[0] = type; selected[1] = position; });
        list.getChildAt(0).performClick();
        assertEquals(SettingType.ENVIRONMENT, selected[0]);
        assertEquals(0, selected[1]);
    }

    @Test
    public void searchGamesAdapterShowsTitlesAndOpensGameOrStore() {
        // Only rocketrun gets a launcher activity, so row 0 counts as installed and row 1 as
        // missing.
        DiscoverTest.install("com.example.games.rocketrun");
        ListView list = new ListView(activity);
        CustomSearchGamesAdapter adapter = new CustomSearchGamesAdapter(games("rocketrun", "kiteflight"), activity);
        // Passing a null convertView makes each call inflate a fresh row.
        View installed = adapter.getView(0, null, list), missing = adapter.getView(1, null, list);
        assertEquals("kiteflight", text(missing, R.id.search_game_title_tv));
        // An installed game's row starts the package's launch intent, while a missing one opens
        // the store page for its id.
        installed.performClick();
        assertEquals("com.example.games.rocketrun", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        missing.performClick();
        assertEquals(DiscoverTest.STORE + "com.example.games.kiteflight", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nonScrollingListViewTakesTheHeightOfAllRows() {
        NonScrollingListView list = new NonScrollingListView(activity);
        // Attaching the list to a parent gives it layout params, which the last assertion reads.
        new FrameLayout(activity).addView(list);
        list.setAdapter(new CustomSearchGamesAdapter(games("a", "b", "c", "d", "e", "f"), activity));
        View row = list.getAdapter().getView(0, null, list);
        // One row measured at the same 400 px width with unbounded height gives the per-row height
        // to compare against.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // The AT_MOST 100 limit is deliberately small: the list still measures at least six rows
        // tall and writes that height into its layout params.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertTrue(list.getMeasuredHeight() >= 6 * row.getMeasuredHeight());
        assertEquals(list.getMeasuredHeight(), list.getLayoutParams().height);
    }

    @Test
    public void familyMemberAdapterListsMembersAndEditsAndDeletesThroughBroker() {
        MasterServiceBroker broker = MasterServiceBroker.getInstance();
        // The broker signs in against the backend on its own, so the user id appears
        // asynchronously.
        waitUntil(() -> broker.getUserId() != null);
        String me = broker.getUserId();
        // The completed family purchase makes the backend create a family for this user.
        BillingClient.completePurchase("monthly_family_subscription");
        waitUntil(() -> backend.family(me) != null);
        // The invite's answer is results[0]; fetchFamily's Family is results[1].
        broker.generateFamilyCode(new FamilyInviteRequest("Kid"), callback);
        waitUntil(() -> results.size() == 1);
        // Fills the family's remaining slots with active members such as "Member 2".
        backend.fillFamily(me);
        broker.fetchFamily(callback);
        waitUntil(() -> results.size() == 2);
        ArrayList<FamilyMember> members = ((Family) results.get(1)).getMembers();
        // Renames the first member, the current user, so the row shows the alias followed by
        // "You".
        members.get(0).setAlias("Mom");
        // The adapter puts an add row at position 0, so member i appears at position i + 1 and the
        // count is one more than the member count.
        CustomFamilyMemberAdapter adapter = new CustomFamilyMemberAdapter(members, activity, () -> { });
        ListView list = new ListView(activity);
        int count = members.size() + 1;
        assertEquals(count, adapter.getCount());

        // Tapping the add row opens the member dialog.
        adapter.getView(0, null, list).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomFamilyMemberDialog);
        // Expected text and colour of rows 1 to 3: the admin (self), the pending invite and an
        // active member.
        String[] names = {"Mom You", "Kid", "Member 2"}, statuses = {"Admin", "Invite pending", "Active"};
        int[] colors = {R.color.admin_text_color, R.color.pending_text_color, R.color.active_text_color};
        for (int p = 1; p <= 3; p++) {
            View row = adapter.getView(p, null, list);
            assertEquals(names[p - 1], text(row, R.id.member_name_tv));
            assertEquals(statuses[p - 1], text(row, R.id.member_status_tv));
            assertEquals(activity.getColor(colors[p - 1]), ((TextView) row.findViewById(R.id.member_status_tv)).getCurrentTextColor());
        }

        // Row 3 is "Member 2". The first tap opens its buttons, then Edit opens the alias dialog.
        View child = adapter.getView(3, null, list);
        child.performClick();
        child.findViewById(R.id.edit_details_btn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alias_input)).setText("Ann");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        // The dialog closes only after the edit has been answered, which is why the backend
        // already holds the new alias.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ann", text(adapter.getView(3, null, list), R.id.member_name_tv));
        assertTrue(backend.family(me).toString().contains("\"alias\":\"Ann\""));

        // Row 2 is the pending "Kid" invite; deleting it asks for confirmation first, then removes
        // it both from the adapter and from the backend.
        adapter.getView(2, null, list).findViewById(R.id.delete_user_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(count - 1, adapter.getCount());
        assertFalse(backend.family(me).toString().contains("\"Kid\""));
    }
}
