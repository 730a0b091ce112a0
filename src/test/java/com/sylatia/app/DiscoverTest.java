/*
 * Exercises the Discover tab of MainActivity against the test backend, and also
 * SupportedAppContainer and GameCategoryAdapter directly. Packages count as installed once install
 * registers a launcher activity with Robolectric's package manager. find walks the shown view tree
 * for a text, cards and names read the game cards of one section, started pops the next intent the
 * activity launched, and analytics reads the FirebaseAnalytics log lines. discover launches the
 * app, waits for sign-in, optionally points the apps fetch at a closed port, selects Discover and
 * waits for the list or for the retry prompt.
 */
package com.sylatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.SupportedAppContainer;
import com.sylatia.app.model.SupportedCategory;
import com.sylatia.app.presentation.MainActivity;
import com.sylatia.app.presentation.components.CustomGameCard;
import com.sylatia.app.presentation.components.GameCategoryAdapter;
import com.sylatia.commonlib.GenericPersistenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A very tall screen lets the category RecyclerView lay out more of its rows at once, since find
 * only sees views that are attached and shown.
 */
@Config(qualifiers = "w400dp-h2400dp")
public class DiscoverTest extends AppTest {
    /**
     * GAME prefixes every test package id; STORE is the Play listing URL, to which a package id is
     * appended.
     */
    static final String GAME = "com.example.games.", STORE = "https://play.google.com/store/apps/details?id=";

    /** Installs a package with a launcher activity, so getLaunchIntentForPackage answers. */
    static void install(String pkg) {
        // The component name pkg + ".Main" is reused when a test clears its filter to uninstall
        // the game.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its MAIN/LAUNCHER filter are needed before the package manager
        // resolves a launch intent for the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    MainActivity activity;

    /** Starts the app and selects Discover; with loaded false the apps fetch meets a closed port. */
    void discover(boolean loaded) throws Exception {
        activity = launch().get();
        waitUntil(() -> MasterServiceBroker.getInstance().getUserId() != null);
        if (!loaded) {
            // Port 0 picks a free port, and closing the socket on leaving the try makes that port
            // refuse connections, so the fetch fails.
            try (ServerSocket closed = new ServerSocket(0)) {
                url("http://127.0.0.1:" + closed.getLocalPort());
            }
        }
        // The bad URL is set before Discover is selected, so it is the one the fetch uses.
        nav().setSelectedItemId(R.id.navigation_discover);
        waitUntil(() -> find(loaded ? "ALL GAMES" : "Tap to retry") != null);
        // Clears intents started during launch, so started() later returns only what a test's taps
        // start.
        shadowOf(activity).clearNextStartedActivities();
    }

    static void url(String url) {
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, url);
    }

    BottomNavigationView nav() {
        return activity.findViewById(R.id.bottom_navigation);
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    View listed(String text) {
        View list = activity.findViewById(R.id.see_all_lv);
        // Null when the see-all screen is not showing.
        return list == null ? null : find(list, text);
    }

    View find(String text) {
        return find(activity.findViewById(R.id.flContent), text);
    }

    /**
     * Depth-first search returning the first TextView whose text matches, in child order. A hidden
     * view prunes its whole subtree. contentEquals compares against any CharSequence, including
     * styled text.
     */
    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static List<CustomGameCard> cards(View title) {
        // The section's card container is a sibling of its title, so it is found through the
        // title's parent; every child must be a CustomGameCard or the cast fails.
        ViewGroup content = ((View) title.getParent()).findViewById(R.id.section_games_ll);
        List<CustomGameCard> cards = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) cards.add((CustomGameCard) content.getChildAt(i));
        return cards;
    }

    static List<String> names(View title) {
        return cards(title).stream().map(c -> c.mGameTitle.getText().toString()).collect(Collectors.toList());
    }

    static List<String> analytics() {
        // Robolectric's ShadowLog captures these lines, for example "logEvent
        // sylatia_navigate_to_game {app_id=...}".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void discoverShowsYourAppsCategoriesAndBanner() throws Exception {
        install(GAME + "rocketrun");
        discover(true);
        // A successful fetch caches the supported-apps JSON under APPS_SUPPORTED.
        assertNotNull(GenericPersistenceManager.getInstance().getString("APPS_SUPPORTED", null));
        // Only the installed game appears under YOUR APPS, while ALL GAMES holds all eight.
        assertEquals(Arrays.asList("Rocket Run"), names(find("YOUR APPS")));
        assertNotNull(find("Discover more games"));
        assertEquals(8, cards(find("ALL GAMES")).size());
        assertEquals(Arrays.asList("Block Stack", "Maze Master", "Star Sorter"), names(find("PUZZLE")));
        assertEquals(Arrays.asList("Farm Friends", "Alphabet Zoo", "Bubble Pop"), names(find("KIDS")));
        // The subscribe banner switches the bottom navigation to Membership.
        activity.findViewById(R.id.BannerImg).performClick();
        assertEquals(R.id.navigation_membership, nav().getSelectedItemId());
    }

    @Test
    public void failedFetchShowsTapToRetryAndTapRetries() throws Exception {
        discover(false);
        // After a failed fetch the category list is gone and only the retry prompt shows.
        assertEquals(View.GONE, activity.findViewById(R.id.game_category_rv).getVisibility());
        url(backend.url());
        // The retry refetches from the restored backend URL. With nothing installed, no YOUR APPS
        // section appears.
        find("Tap to retry").performClick();
        waitUntil(() -> find("PUZZLE") != null);
        assertEquals(View.GONE, activity.findViewById(R.id.tap_to_retry).getVisibility());
        assertNull(find("YOUR APPS"));
    }

    @Test
    public void seeAllListsCategoryWithPlayOrDownload() throws Exception {
        install(GAME + "starsorter");
        // Registers an activity for Block Stack's store link, so the download tap has a target
        // that resolves.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE + GAME + "blockstack"));
        ResolveInfo playStore = new ResolveInfo();
        playStore.activityInfo = new ActivityInfo();
        playStore.activityInfo.packageName = playStore.activityInfo.name = "store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, playStore);
        discover(true);

        // Tapping a section title opens its see-all list, whose rows hold the title text as a
        // child.
        find("PUZZLE").performClick();
        waitUntil(() -> listed("Puzzle") != null && listed("Star Sorter") != null);
        View star = (View) listed("Star Sorter").getParent(), block = (View) listed("Block Stack").getParent();
        // An installed game offers only Play, and an uninstalled one offers only Download.
        assertTrue(star.findViewById(R.id.play_game_btn).isShown() && !star.findViewById(R.id.download_game_btn).isShown());
        assertTrue(block.findViewById(R.id.download_game_btn).isShown() && !block.findViewById(R.id.play_game_btn).isShown());
        star.findViewById(R.id.play_game_btn).performClick();
        assertEquals(GAME + "starsorter", started().getComponent().getPackageName());
        block.findViewById(R.id.download_game_btn).performClick();
        assertEquals(store.getData(), started().getData());

        // Back returns to Discover, where YOUR APPS opens a see-all list of installed games only.
        activity.onBackPressed();
        waitUntil(() -> find("YOUR APPS") != null);
        find("YOUR APPS").performClick();
        waitUntil(() -> listed("Your apps") != null);
        assertNotNull(listed("Star Sorter"));
        assertTrue(listed("Block Stack") == null && listed("Maze Master") == null);
        // Uninstalled while listed: Play starts nothing.
        shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(new ComponentName(GAME + "starsorter", GAME + "starsorter.Main"));
        shadowOf(activity).clearNextStartedActivities();
        ((View) listed("Star Sorter").getParent()).findViewById(R.id.play_game_btn).performClick();
        assertNull(started());
    }

    @Test
    public void gameCardLaunchesInstalledGameOrOpensStoreDialog() throws Exception {
        install(GAME + "bubblepop");
        discover(true);
        List<CustomGameCard> all = cards(find("ALL GAMES"));

        // ALL GAMES lists Bubble Pop first and Block Stack second. The installed one launches at
        // once and logs navigate_to_game.
        all.get(0).performClick();
        assertEquals(GAME + "bubblepop", started().getComponent().getPackageName());
        assertTrue(analytics().contains("logEvent sylatia_navigate_to_game {app_id=" + GAME + "bubblepop}"));

        // An uninstalled game logs navigate_to_store but starts nothing until the store dialog is
        // confirmed. Confirming opens the Play URL with ACTION_VIEW and closes the dialog.
        all.get(1).performClick();
        assertTrue(analytics().contains("logEvent sylatia_navigate_to_store {app_id=" + GAME + "blockstack}"));
        assertTrue(started() == null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW + " " + STORE + GAME + "blockstack", opened.getAction() + " " + opened.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startReportsEachListedGameInstalledOrNot() {
        install(GAME + "bubblepop");
        // Launching alone, without opening Discover, makes the app log one installed or
        // not-installed event per listed game.
        launch();
        waitUntil(() -> analytics().stream().anyMatch(m -> m.startsWith("logEvent sylatia_game")));
        // The assertion fixes both the order and the count: bubblepop installed, then rocketrun
        // and wordgarden not installed.
        assertEquals(Arrays.asList("logEvent sylatia_game_installed {app_id=" + GAME + "bubblepop}",
                        "logEvent sylatia_game_not_installed {app_id=" + GAME + "rocketrun}",
                        "logEvent sylatia_game_not_installed {app_id=" + GAME + "wordgarden}"),
                analytics().stream().filter(m -> m.startsWith("logEvent sylatia_game")).collect(Collectors.toList()));
    }

    /**
     * "All Games" holds a and b, "puzzle" holds b, and "kids" holds c. Only a has a name, and the
     * JSON uses lenient single quotes.
     */
    static SupportedAppContainer container() {
        String a = "{'id':'" + GAME + "a','name':'A'}", b = "{'id':'" + GAME + "b'}", c = "{'id':'" + GAME + "c'}";
        List<SupportedCategory> list = new Gson().fromJson("[{'tag':'All Games','games':[" + a + "," + b + "]},{'tag':'puzzle','games':["
                + b + "]},{'tag':'kids','games':[" + c + "]}]", new TypeToken<List<SupportedCategory>>() {}.getType());
        return new SupportedAppContainer(list, RuntimeEnvironment.getApplication());
    }

    @Test
    public void containerListsCategoriesAndInstalledGamesOfAllGames() {
        SupportedAppContainer container = container();
        // Two fixed entries come before the tags, which keep their JSON order.
        assertEquals(Arrays.asList("Your apps", "Discover more games", "All Games", "puzzle", "kids"), container.getCategories());
        assertEquals(GAME + "b", container.getApps("puzzle").get(0).getId());
        // An unknown tag yields an empty list, and nothing counts as installed yet.
        assertTrue(container.getApps("racing").isEmpty() && container.getYourApps().isEmpty());
        // Installing after the container was built still takes effect, so installed state is read
        // at call time. Only b counts as one of your apps because your apps come from All Games,
        // and c is only in kids.
        install(GAME + "b");
        install(GAME + "c");
        assertEquals(1, container.getYourApps().size());
        assertTrue(container.getYourApps().get(0).isInstalled() && container.getApps("puzzle").get(0).isInstalled());
    }

    @Test
    public void adapterPlacesHeaderLabelBannerAndCategoryRows() {
        String[] seen = new String[2];
        boolean[] subscriber = {false};
        // One object serves both listeners: it records see-all and banner taps and reports
        // subscription status from subscriber[0].
        class Listener implements GameCategoryAdapter.SeeAllCallbackListener, GameCategoryAdapter.SubscribeBannerCallbackListener {
            public void onSeeAllCallback(String category) { seen[0] = category; }
            public void bannerClicked() { seen[1] = "banner"; }
            public boolean hasSubscription() { return subscriber[0]; }
        }
        Listener listener = new Listener();
        // Views are inflated under the app theme rather than the bare application context.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        GameCategoryAdapter adapter = new GameCategoryAdapter(container(), listener, listener, new HashMap<>());
        // Seven rows: header, your apps, the "Discover more games" label, All Games, puzzle, the
        // banner, then kids.
        assertEquals(7, adapter.getItemCount());
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int p = 0; p < 7; p++) {
            rows.add(adapter.createViewHolder(parent, adapter.getItemViewType(p)));
            adapter.bindViewHolder(rows.get(p), p);
        }
        // The header's family code link is hidden for this listener.
        assertEquals(View.GONE, rows.get(0).itemView.findViewById(R.id.apply_family_code_tv).getVisibility());
        assertNotNull(rows.get(2).itemView.findViewById(R.id.download_more_games_tv));
        TextView yours = rows.get(1).itemView.findViewById(R.id.game_section_title_tv);
        // The your-apps title stays hidden while nothing is installed.
        assertEquals(View.GONE, yours.getVisibility());
        // Titles are the tags in upper case. The banner row, at position 5, has no title.
        String[] titles = {"ALL GAMES", "PUZZLE", null, "KIDS"};
        for (int p = 3; p < 7; p++) {
            TextView title = rows.get(p).itemView.findViewById(R.id.game_section_title_tv);
            assertEquals(titles[p - 3], title == null ? null : title.getText().toString());
        }
        // A title tap reports the raw tag, "puzzle", not the displayed text.
        rows.get(4).itemView.findViewById(R.id.game_section_title_tv).performClick();
        assertEquals("puzzle", seen[0]);
        rows.get(5).itemView.findViewById(R.id.BannerImg).performClick();
        assertEquals("banner", seen[1]);

        // Rebinding after the install shows the your-apps row with game A.
        install(GAME + "a");
        adapter.bindViewHolder(rows.get(1), 1);
        assertEquals(View.VISIBLE, yours.getVisibility());
        assertEquals(Arrays.asList("A"), names(yours));
        // Once hasSubscription answers true, rebinding the banner row hides the banner.
        subscriber[0] = true;
        adapter.bindViewHolder(rows.get(5), 5);
        assertEquals(View.GONE, rows.get(5).itemView.findViewById(R.id.BannerImg).getVisibility());
    }
}
