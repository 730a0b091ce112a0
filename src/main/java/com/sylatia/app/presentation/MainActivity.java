/*
 * Hosts a three-tab screen (discover, membership, profile) and, each time the window gains focus,
 * picks a tab from the subscription state and the launch source: a labelled clipboard entry, an
 * intent extra, or a stored triggering game. Every tab change goes through the bottom navigation
 * listener, which clears the back stack and adds a fresh fragment, so other methods rebuild a tab
 * just by selecting it again. Popup messages are fetched once per instance, filtered by subscriber
 * status into a second stored list, and shown by index. A finished purchase relaunches the
 * originating game or moves to discover, then posts a notification.
 */
package com.sylatia.app.presentation;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sylatia.app.InstalledAppsChecker;
import com.sylatia.app.R;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.app.payment.PromotionHandler;
import com.sylatia.app.presentation.components.CustomGameCard;
import com.sylatia.app.presentation.components.GameCategoryAdapter;
import com.sylatia.app.presentation.components.PopupMessage;
import com.sylatia.app.presentation.components.PopupMessageData;
import com.sylatia.commonlib.CallbackNetwork;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;

import io.noties.markwon.Markwon;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the single callback target for billing price and purchase events, both membership
 * fragments, the shared base fragment and the category adapter, and turns each callback into a tab
 * selection, a pushed fragment or a progress bar change.
 */
public class MainActivity extends AppCompatActivity implements MasterBillingUtils.IAPListener, MembershipExistingFragment.FragmentCallback, MembershipNewFragment.FragmentCallback, BaseFragment.BaseFragmentCallback, GameCategoryAdapter.SeeAllCallbackListener, GameCategoryAdapter.SubscribeBannerCallbackListener {

    private static final String TAG = "MainActivity";

    /**
     * Static so another screen can set it before this activity regains focus; the focus check then
     * reselects the current tab once instead of choosing one by subscription, and clears the flag.
     */
    public static boolean forceSamePageOnNextFocusChange = false;
    /**
     * Shared markdown renderer, built in onCreate with web link detection and image loading; it
     * stays null until the first onCreate has run.
     */
    public static Markwon markwon;
    public static final String HAS_SHOWN_POLICY_PAGE = "HAS_SHOWN_POLICY_PAGE";
    /**
     * Built lazily and kept across instances, so repeated policy launches reuse one intent object.
     */
    private static Intent policyActivityIntent;
    /**
     * Transition codes passed to addFragment: the two slide codes choose the slide direction,
     * hierarchical grows and shrinks around the centre, and minimal plays no animation.
     */
    private static final int TRANSITION_SLIDE_ORDER_RIGHT = 1;
    private static final int TRANSITION_SLIDE_ORDER_LEFT = 2;
    private static final int TRANSITION_HIERARCHICAL = 3;
    private static final int TRANSITION_MINIMAL = 4;
    /**
     * Process wide, so only the very first automatic jump to the membership tab after launch is
     * made without an animation.
     */
    private static boolean firstTimeSkipMembershipTransition = false;
    /**
     * Set by purchaseDone when no game could be relaunched; the next focus check uses it once to
     * avoid sending a user it still sees as unsubscribed back to the membership tab.
     */
    private static boolean justFinishedPurchaseFlow = false;

    /**
     * Captured when a purchase starts, so purchaseDone can return to the right game even if later
     * focus checks have changed isOpenedWithinGame and sourceAppPackageId.
     */
    private boolean isOpenedWithinGameOnPurchaseBegin;
    private String sourceAppPackageIdOnPurchaseBegin;

    /**
     * Package and SDK key of the game that opened this screen; they come from the clipboard, the
     * launch intent or stored values, and are written back to storage on every focus check.
     */
    private String sourceAppPackageId;
    private String sourceAppSdkKey;
    /**
     * True when the screen was opened from inside a game; it is reset to false at the start of
     * each focus check and decides whether price updates force the membership tab.
     */
    protected boolean isOpenedWithinGame;

    /**
     * Per-instance cache flag: once set, fetchPopupMessages answers from the stored copy and makes
     * no network call.
     */
    private boolean HAS_DOWNLOADED_MESSAGES = false;

    private ClipboardManager clipboard;

    /**
     * Set when the policy screen is launched by this instance, and blocks the automatic popup run
     * so the two do not compete.
     */
    protected boolean HAS_SHOWN_POLICY_ACTIVITY = false;
    private static final String POPUP_MESSAGES = "POPUP_MESSAGES";
    private static final String VIEWABLE_POPUP_MESSAGES = "VIEWABLE_POPUP_MESSAGES";
    private BottomNavigationView mBottomNavigation;
    /**
     * Category card cache handed to every new discover fragment, so the same map outlives tab
     * switches that rebuild the fragment.
     */
    private Map<String, List<CustomGameCard>> mCategoryContentViewCache;

    private ProgressBar mProgressBar;

    /**
     * One-shot flag that makes the next tab selection use no animation; the listener clears it as
     * soon as it has read it.
     */
    private boolean mBottomNavigationSkipTransition = false;

    /**
     * Counts toolbar taps toward the tap count that opens the debug dialog.
     */
    private int mDebugCounter = 0;

    /**
     * Backend choice in the debug dialog; it starts as the stored environment and changes as radio
     * buttons are tapped.
     */
    private String mSelectedEnvironment;

    /**
     * Number of showProgressBar calls since the last hide; it only serves to tell whether a hide
     * has anything to undo.
     */
    private int mProgressBarCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        mBottomNavigation = findViewById(R.id.bottom_navigation);
        // Created here and never replaced, so each discover fragment built later shares this one
        // instance.
        mCategoryContentViewCache = new HashMap<String, List<CustomGameCard>>();

        // Kept for handleClipboard, which reads and then clears the primary clip on every focus
        // gain.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        setSupportActionBar(toolbar);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is only reset after the dialog opens, so ten taps are needed before
                // the first dialog and ten more before the next.
                mDebugCounter++;

                // The debug info holds the account secret and token and lets the backend be
                // switched, so only a debuggable build opens it.
                if (mDebugCounter >= 10 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    // The same buffer feeds both the dialog text and the share intent, so what is
                    // shared matches what is displayed.
                    final StringBuffer debugInfoBuffer = new  StringBuffer();

                    debugInfoBuffer.append("User id: " + MasterServiceBroker.getInstance().getUserId());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Family id: " + MasterServiceBroker.getInstance().getFamilyId());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("App version: " + MasterServiceBroker.getInstance().getAppVersion());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Family price: " + MasterServiceBroker.getInstance().getFamilyPrice());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Indiviual price: " + MasterServiceBroker.getInstance().getIndividualPrice());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Shazing ID: " + MasterServiceBroker.getInstance().getShazingID());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Shazing Secret: " + MasterServiceBroker.getInstance().getShazingSecret());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Triggering game: " + MasterServiceBroker.getInstance().getTriggeringGame());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Shazing Token: " + MasterServiceBroker.getInstance().getShazingToken());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Family active subscription: " + MasterServiceBroker.getInstance().isFamilyActiveSubscription());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Single user active subscription: " + MasterServiceBroker.getInstance().isSingleUserActiveSubscription());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Is admin member: " + MasterServiceBroker.getInstance().isAdmin());
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Is family member: " + MasterServiceBroker.getInstance().isFamilyChild());


                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("OS version: " + System.getProperty("os.version"));
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("SDK version: " + Build.VERSION.SDK);
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Device: " + Build.DEVICE);
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Model: " + Build.MODEL);
                    debugInfoBuffer.append("\n\n");
                    debugInfoBuffer.append("Product: " + Build.PRODUCT);
                    debugInfoBuffer.append("\n\n");



                    String debugInfo = debugInfoBuffer.toString();
                    View view = createDebugDialogView(debugInfo);

                    // The dialog view also holds the environment controls and a save button, whose
                    // handler restarts the app, so saving here ends the session.
                    new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Debug info")
                                .setView(view)
                                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, debugInfoBuffer.toString());
                                        sendIntent.setType("text/plain");

                                        Intent shareIntent = Intent.createChooser(sendIntent, "Share using");
                                        startActivity(shareIntent);
                                    }
                                }).show();

                            // Reset right after showing, so the following taps count from zero
                            // again.
                            mDebugCounter = 0;
                }
            }
        });

        // Plugins: bare web addresses in rendered text become links, and markdown images are
        // loaded.
        markwon = Markwon.builder(this.getApplicationContext())
                .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS))
                .usePlugin(ImagesPlugin.create())
                .build();

        InstalledAppsChecker.logApps(this.getApplicationContext());

        mProgressBar = findViewById(R.id.progress_bar);

        // The whole tab flow lives here: clear the back stack, pick an animation, then add a new
        // fragment for the chosen tab. The return value is always true, even when the activity is
        // finishing or an error is caught, so the item is still marked selected.
        mBottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                try {
                    // Fragment transactions are skipped once the activity is destroyed or
                    // finishing, because late billing or focus callbacks can still select tabs.
                    if (MainActivity.this.isActive()) {
                        FragmentManager fm = getSupportFragmentManager();
                        // Dropping the whole stack before each switch leaves just the new tab
                        // fragment on it, which is what onBackPressed counts on.
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        // Start with the order-right code; it becomes order-left only when a
                        // different tab is picked and no skip is pending. Reselecting the current
                        // tab, or a pending skip, keeps order-right, and every case below turns
                        // that into no animation.
                        int transition = TRANSITION_SLIDE_ORDER_RIGHT;
                        if (mBottomNavigation.getSelectedItemId() != item.getItemId()) {
                            if (!mBottomNavigationSkipTransition) {
                                transition = TRANSITION_SLIDE_ORDER_LEFT;
                            }
                        }

                        if (mBottomNavigationSkipTransition) {
                            mBottomNavigationSkipTransition = false;
                        }

                        switch (item.getItemId()) {
                            case R.id.navigation_discover:
                                // Discover turns order-left into order-right, sliding in with
                                // slide_in_left; profile to discover, for example, animates, while
                                // discover to discover does not.
                                addFragment(DiscoverFragment.createInstance(mCategoryContentViewCache), transition == TRANSITION_SLIDE_ORDER_LEFT ? TRANSITION_SLIDE_ORDER_RIGHT : TRANSITION_MINIMAL);
                                break;
                            case R.id.navigation_membership:
                                // The direction depends on where the user comes from: from
                                // discover the new fragment slides in from the right, from profile
                                // it slides in from the left.
                                int transitionMembership = TRANSITION_SLIDE_ORDER_RIGHT;
                                if (getSelectedItem() == R.id.navigation_discover) {
                                    transitionMembership = TRANSITION_SLIDE_ORDER_LEFT;
                                }

                                // Users with access and an active single or family subscription
                                // see the existing membership page; everyone else, with or without
                                // access, gets the signup page with the current launch source.
                                if (MasterServiceBroker.getInstance().hasAccess()) {
                                    if (MasterServiceBroker.getInstance().isSingleUserActiveSubscription() || MasterServiceBroker.getInstance().isFamilyActiveSubscription()) {
                                        addFragment(MembershipExistingFragment.createInstance(), transition == TRANSITION_SLIDE_ORDER_LEFT ? transitionMembership : TRANSITION_MINIMAL);

                                    } else {
                                        addFragment(MembershipNewFragment.createInstance(MainActivity.this.isOpenedWithinGame, MainActivity.this.sourceAppPackageId, MainActivity.this), transition == TRANSITION_SLIDE_ORDER_LEFT ? transitionMembership : TRANSITION_MINIMAL);
                                    }
                                } else {
                                    addFragment(MembershipNewFragment.createInstance(MainActivity.this.isOpenedWithinGame, MainActivity.this.sourceAppPackageId, MainActivity.this), transition == TRANSITION_SLIDE_ORDER_LEFT ? transitionMembership : TRANSITION_MINIMAL);
                                }
                                break;
                            case R.id.navigation_profile:
                                // Profile keeps order-left, so it always slides in with
                                // slide_in_right when reached from another tab.
                                addFragment(ProfileFragment.createInstance(), transition != TRANSITION_SLIDE_ORDER_LEFT ? TRANSITION_MINIMAL : TRANSITION_SLIDE_ORDER_LEFT);
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Failures are reported to Crashlytics instead of crashing, and the selection
                    // still counts as done.
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Error while running onNavigationItemSelected: ");
                    crashlytics.recordException(e);
                }

                return true;
            }
        });

        // Startup order matters: the open event and tab visibility come first, then price listener
        // registration, crash user id and push token registration, which completes later on its
        // own.
        MasterServiceBroker.getInstance().registerEvent("EVENT_SYLATIA_APP_OPEN");

        updateStates();

        // Registers this activity for pricesUpdated and productPurchaseChanged, which can arrive
        // at any time afterwards.
        MasterBillingUtils.getInstance().registerPriceUpdateListener(this);

        FirebaseCrashlytics.getInstance().setUserId(MasterServiceBroker.getInstance().getUserId());

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token request is ignored, so no push token is registered until
                        // a later launch succeeds.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log
                        Log.d("FIREBASE:", token);

                        MasterServiceBroker.getInstance().registerPushToken(token);


                    }
                });

        PromotionHandler.init(getApplicationContext());
    }

    /**
     * Selecting the tab runs the navigation listener, so a fresh membership fragment is built even
     * if that tab is already active.
     */
    public void clickMembershipMenuItem() {
        mBottomNavigation.setSelectedItemId(R.id.navigation_membership);
    }

    /**
     * Returns true only when it has launched the policy screen, which happens while the stored
     * HAS_SHOWN_POLICY_PAGE flag is false; that flag is only read here. The launch also sets
     * HAS_SHOWN_POLICY_ACTIVITY, which stops automatic popups in this instance.
     */
    public boolean startPolicyActivity() {
        boolean hasShownPolicyActivity = GenericPersistenceManager.getInstance().getBoolean(HAS_SHOWN_POLICY_PAGE, false);
        if (!hasShownPolicyActivity) {
            if (policyActivityIntent == null) {
                policyActivityIntent = new Intent(getApplicationContext(), PolicyActivity.class);
            }
            HAS_SHOWN_POLICY_ACTIVITY = true;
            startActivity(policyActivityIntent);
            return true;
        }

        return false;
    }

    /**
     * Same effect as clickMembershipMenuItem: closing the promotion screen lands on a rebuilt
     * membership tab.
     */
    public void closePromoScreen () {
        mBottomNavigation.setSelectedItemId(R.id.navigation_membership);
    }

    /**
     * Walks the viewable popups by index: each success, when a popup closes or is skipped, moves
     * to i + 1, and the chain stops at the first failure, normally the out-of-bounds case after
     * the last message. For three messages it calls showPopup with 0, 1, 2 and 3, and the call
     * with 3 ends it.
     */
    private void popupShowAllAutomaticRecursiveFunction(final boolean automatic, final int i) {
        showPopup(automatic, i, new Callback() {
            @Override
            public void success(Object object) {
                popupShowAllAutomaticRecursiveFunction(automatic, i+1);
            }

            @Override
            public void failure(String reason) {
                Log.d("popupAuto", "Failure");
            }
        });
    }

    /**
     * Entry point for the inbox: fetch or reuse the message list, refresh the viewable list, set
     * the inbox icon and badge, and maybe start the automatic run.
     */
    public void showPopupMessages() {
        fetchPopupMessages(new Callback() {
            @Override
            public void success(Object object) {
                // Show message to the user
                int notifications = popupNotifications();

                View inboxView = findViewById(R.id.inbox_container);
                // No viewable message hides the inbox but keeps its space in the layout, since
                // INVISIBLE does not collapse the view.
                if (notifications == 0) {
                    inboxView.setVisibility(View.INVISIBLE);
                } else {
                    inboxView.setVisibility(View.VISIBLE);

                    PopupMessageData pmd = (PopupMessageData)object;
                    GenericPersistenceManager gpm = GenericPersistenceManager.getInstance();
                    boolean showIndicator = false;
                    boolean hasAccess = MasterServiceBroker.getInstance().hasAccess();

                    // The badge shows as soon as one enabled message meant for this user's access
                    // level has not been opened; disabled or off-target messages never trigger it.
                    for(PopupMessage message:pmd.messages) {
                        // Is enabled?
                        if (message.enabled) {
                            // Viewable?
                            boolean viewable = false;
                            if (hasAccess && message.show_to_subscribers) {
                                viewable = true;
                            } else if (!hasAccess && message.show_to_nonsubscribers) {
                                viewable = true;
                            }

                            if (viewable) {
                                // Has been opened?
                                if (!gpm.getBoolean("POPUP_OPENED_BY_USER_" + message.id, false)) {
                                    showIndicator = true;
                                    break;
                                }
                            }
                        }
                    }
                    findViewById(R.id.inbox_count).setVisibility(showIndicator ? View.VISIBLE : View.GONE);

                    inboxView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A manual run passes automatic = false, so messages already shown
                            // automatically are shown again.
                            popupShowAllAutomaticRecursiveFunction(false, 0);
                        }
                    });

                    // The automatic run starts only if this instance has not launched the policy
                    // screen.
                    if (!HAS_SHOWN_POLICY_ACTIVITY) {
                        popupShowAllAutomaticRecursiveFunction(true, 0);
                    }
                }
            }

            @Override
            public void failure(String reason) {
                Log.e("MainActivity", "Failed to fetch popup messages");
            }
        });
    }

    /**
     * Delivers the message list through callback: from storage when this instance has already
     * downloaded it, otherwise by one GET for messages.json on the host for the current
     * environment. Every network error path reports failure to the caller with an empty reason.
     */
    public void fetchPopupMessages(final Callback callback) {
        CallbackNetwork callbackNetwork = new CallbackNetwork() {
            @Override
            public void success(Object response) {
                Log.d("fetchPopupList", "Recieved list of popup messages");

                Gson gson = new Gson();
                PopupMessageData pmd;
                // Malformed JSON is reported as failure and leaves both the stored list and the
                // download flag as they were, so the next call tries the network again.
                try {
                    pmd = gson.fromJson((String) response, PopupMessageData.class);
                } catch (JsonSyntaxException jse) {
                    Log.e("fetchPopupMessage", "Invalid json syntax!");
                    callback.failure("Invalid Json");
                    return;
                }

                // The parsed list is saved under POPUP_MESSAGES before the flag is set, so later
                // calls and viewablePopupMessages read the same data.
                GenericPersistenceManager.getInstance().set(POPUP_MESSAGES, pmd);

                HAS_DOWNLOADED_MESSAGES = true;

                callback.success(pmd);
            }

            @Override
            public void failure(int i, String reason) {
                Log.e("fetchPopupList", "Failed to load popup json (failure)");
                Log.e("fetchPopupList", i + ": " + reason);

                callback.failure("");
            }

            @Override
            public void networkFailure() {
                Log.e("fetchPopupList", "Failed to load popup json (networkFailure)");

                callback.failure("");
            }

            @Override
            public void serverFailure() {
                Log.e("fetchPopupList", "Failed to load popup json (serverFailure)");

                callback.failure("");
            }

            @Override
            public void authFailure() {
                Log.e("fetchPopupList", "Failed to load popup json (authFailure)");

                callback.failure("");
            }
        };

        // The shortcut reads storage instead of a field, so it returns whatever was last saved
        // under POPUP_MESSAGES.
        if (HAS_DOWNLOADED_MESSAGES) {
            callback.success(GenericPersistenceManager.getInstance().get(POPUP_MESSAGES, PopupMessageData.class));
            return;
        }

        String rootUrl;
        if (GenericPersistenceManager.getInstance().environmentIsProduction()) {
            rootUrl = "https://popup-assets.example";
        } else {
            rootUrl = "https://popup-assets-test.example";
        }

        Log.d("fetchPopupList", "Sending network request");

        MasterServiceBroker.getInstance().init(getApplicationContext());
        CommonNetworkBroker.getInstance().send(CommonNetworkBroker.METHOD_GET, rootUrl, 5, "/messages.json", "{}", callbackNetwork, false);
    }

    /**
     * Filters the stored list to enabled messages for the user's current access level and saves
     * the result under VIEWABLE_POPUP_MESSAGES, which showPopup indexes into. Example: an enabled
     * message with show_to_subscribers true and show_to_nonsubscribers false is kept only when
     * hasAccess is true. Returns an empty list, and saves nothing, when no list has been stored
     * yet.
     */
    public ArrayList<PopupMessage> viewablePopupMessages() {
        PopupMessageData pmd = GenericPersistenceManager.getInstance().get(POPUP_MESSAGES, PopupMessageData.class);

        ArrayList<PopupMessage> messages = new ArrayList<PopupMessage>();
        if (pmd == null) {
            return messages;
        }

        for (PopupMessage message : pmd.messages) {
            // Is enabled
            if (message.enabled) {
                boolean hasAccess = MasterServiceBroker.getInstance().hasAccess();

                if (hasAccess && message.show_to_subscribers) {
                    messages.add(message);
                } else if (!hasAccess && message.show_to_nonsubscribers) {
                    messages.add(message);
                }
            }
        }

        // The filtered list is stored wrapped in a new PopupMessageData, the same type the loader
        // reads back.
        PopupMessageData pmd2 = new PopupMessageData();
        pmd2.messages = messages;

        GenericPersistenceManager.getInstance().set(VIEWABLE_POPUP_MESSAGES, pmd2);

        return messages;
    }

    /**
     * Count of viewable messages; as a side effect it refreshes the stored viewable list.
     */
    public int popupNotifications() {
        ArrayList<PopupMessage> messages = viewablePopupMessages();
        return messages.size();
    }

    /**
     * Shows the message at messageIndex from the last saved viewable list; its callback receives
     * failure when the list is empty or the index is past the end, and success at once when an
     * automatic run meets a message already marked as shown. Otherwise the callback is handed to
     * the popup's close handler.
     */
    public void showPopup(final boolean automatic, final int messageIndex, final Callback callback) {
        Log.d("showPopup", "POPUP!");

        PopupMessageData pmd = GenericPersistenceManager.getInstance().get(VIEWABLE_POPUP_MESSAGES, PopupMessageData.class);
        if (pmd == null || pmd.messages.size() == 0) {
            Log.d("showPopup", "No popups to show");
            callback.failure("no popups");
            return;
        }

        if (messageIndex >= pmd.messages.size()) {
            Log.d("showPopup", "No message with index " + messageIndex);
            callback.failure("out of bounds");
            return;
        }

        PopupMessage message = pmd.messages.get(messageIndex);

        final String messageId = message.id;

        if (automatic) {
            // Only automatic runs honour the shown flag; a run the user starts from the inbox
            // shows every message.
            if (GenericPersistenceManager.getInstance().getBoolean("POPUP_SHOWN_" + messageId, false)) {
                Log.d("showPopup", "Popup already shown");
                callback.success("Already Shown");
                return;
            }
        }

        final PopupActivity popupActivity = new PopupActivity(this, message, automatic);

        popupActivity.onClose(callback);

        try {
            popupActivity.show();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the id of the first checked menu item, or 0 when none is checked; the listener uses
     * it to tell whether the previous tab was discover.
     */
    private int getSelectedItem() {
        Menu selected = mBottomNavigation.getMenu();

        for (int i = 0; i < mBottomNavigation.getMenu().size(); i++) {
            MenuItem menuItem = selected.getItem(i);
            if (menuItem.isChecked()) {
                return menuItem.getItemId();
            }
        }
        return 0;
    }

    @Override
    public void bannerClicked() {
        mBottomNavigation.setSelectedItemId(R.id.navigation_membership);
    }

    /**
     * Answers true for either an active single or an active family subscription, the same test the
     * focus check uses.
     */
    @Override
    public boolean hasSubscription() {
        return (MasterServiceBroker.getInstance().isSingleUserActiveSubscription() || MasterServiceBroker.getInstance().isFamilyActiveSubscription());
    }

    private View createDebugDialogView(String debugInfo) {
        // Falls back to production when no environment is stored.
        String environment = GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.KEY_ENVIRONMENT, CommonNetworkBroker.ENV_PROD);
        View debugDialogView = LayoutInflater.from(this).inflate(R.layout.layout_debug_dialog, null, false);
        TextView debugInfoText = debugDialogView.findViewById(R.id.text_debug_info);
        debugInfoText.setText(debugInfo);

        RadioButton testRadioButton = debugDialogView.findViewById(R.id.backend_test_button);
        testRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedEnvironment = CommonNetworkBroker.ENV_TEST;
            }
        });
        RadioButton prodRadioButton = debugDialogView.findViewById(R.id.backend_prod_button);
        prodRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedEnvironment = CommonNetworkBroker.ENV_PROD;
            }
        });

        RadioButton customRadioButton = debugDialogView.findViewById(R.id.backend_custom_button);
        EditText ipAddressInput = debugDialogView.findViewById(R.id.ip_address_input);
        customRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedEnvironment = CommonNetworkBroker.ENV_CUSTOM;
            }
        });

        SwitchCompat subscriptionNotificationsSwitch = debugDialogView.findViewById(R.id.subscription_notification_switch);
        SwitchCompat showNetworkLogSwitch = debugDialogView.findViewById(R.id.network_log_switch);

        Button saveButton = debugDialogView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedEnvironment != null) {
                    if (mSelectedEnvironment.equals(CommonNetworkBroker.ENV_CUSTOM)) {
                        // An empty address box saves a fixed placeholder URL instead of an empty
                        // string.
                        String ipToSave = ipAddressInput.getText().toString().isEmpty() ? "http://ms_no_ipaddress:3000" : ipAddressInput.getText().toString();
                        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, ipToSave);
                    }

                    // All settings are written and committed before the restart, because
                    // clearStateAndRestart ends the process.
                    GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.KEY_ENVIRONMENT, mSelectedEnvironment);
                    GenericPersistenceManager.getInstance().putBoolean("SHOW_SUBSCRIPTION_NOTIFICATIONS", subscriptionNotificationsSwitch.isChecked());
                    GenericPersistenceManager.getInstance().putBoolean(GenericPersistenceManager.SHOW_NETWORK_LOG, showNetworkLogSwitch.isChecked());
                    GenericPersistenceManager.getInstance().commit();

                    clearStateAndRestart();
                }
            }
        });

        // Pre-selects the radio button that matches the stored value; any value other than test or
        // prod is treated as custom and fills the address box with the saved custom URL.
        if (environment.contentEquals(CommonNetworkBroker.ENV_TEST)) {
            testRadioButton.setChecked(true);
            mSelectedEnvironment = environment;
        } else if (environment.contentEquals(CommonNetworkBroker.ENV_PROD)) {
            prodRadioButton.setChecked(true);
            mSelectedEnvironment = environment;
        } else {
            customRadioButton.setChecked(true);
            mSelectedEnvironment = environment;
            String customString = GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.CUSTOM_ENV_URL, "");
            ipAddressInput.setText(customString);
        }

        subscriptionNotificationsSwitch.setChecked(GenericPersistenceManager.getInstance().getBoolean("SHOW_SUBSCRIPTION_NOTIFICATIONS", false));
        showNetworkLogSwitch.setChecked(GenericPersistenceManager.getInstance().getBoolean(GenericPersistenceManager.SHOW_NETWORK_LOG, false));

        return debugDialogView;
    }

    @Override
    public void showActivityProgressBar() {
        showProgressBar();
    }

    @Override
    public void hideActivityProgressBar() {
        hideProgressBar();
    }

    /**
     * Runs the launch-source check on each focus gain, for example after a dialog, popup or other
     * app closes, so the tab choice is remade each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Intent intent = getIntent();
            triggeringGameIntentAndClipboardCheck(intent);
        }
    }

    /**
     * Copies the source ids from the intent extras; either may become null when the extra is
     * missing.
     */
    private void handleIntent(Intent intent) {
        sourceAppPackageId = intent.getStringExtra("SOURCE_APPLICATION_PACKAGE_ID");
        sourceAppSdkKey = intent.getStringExtra("SOURCE_APPLICATION_SDK_KEY");
    }

    /**
     * Reads a clip whose label must match exactly and whose text is comma separated as sdk key,
     * package id, an unused field and an optional origin. Example: "k1,com.game,x,discover" sets
     * key k1, package com.game and isOpenedWithinGame false; with only three fields or any other
     * origin it becomes true. Any exception, such as no clip, no label or fewer than two fields,
     * is reported to Crashlytics and returns false.
     */
    private boolean handleClipboard() {
        // Get clipboard, if we come from sylatia games
        ClipData clipData = null;
        String firstPart = null;

        try {
            clipData = clipboard.getPrimaryClip();
            ClipDescription clipDescription = clipData.getDescription();
            firstPart = clipDescription.getLabel().toString();

            if (firstPart.equals("Sylatia")) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                Log.d(TAG, "Read from clipboard: value = " + item.getText().toString());
                String [] parts = item.getText().toString().split(",");

                sourceAppSdkKey = parts[0];
                sourceAppPackageId = parts[1];

                // The clip is replaced with empty text so the next focus gain does not read the
                // same hand-off again.
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                Log.d(TAG, "parts: " + parts);

                if (parts.length > 3) {
                    String origin = parts[3];
                    switch (origin) {
                        case "discover":
                            isOpenedWithinGame = false;
                            break;
                        default:
                            isOpenedWithinGame = true;
                            break;
                    }
                } else {
                    isOpenedWithinGame = true;
                }
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Clipboard read error!");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Error while reading clipboard: ");
            crashlytics.recordException(e);
        }
        return false;
    }

    /**
     * Order of precedence for the launch source: clipboard first, then an intent flagged as opened
     * within a game, then the stored triggering game. Found ids are saved for later launches, and
     * then a tab is chosen.
     */
    private void triggeringGameIntentAndClipboardCheck(Intent intent) {
        Log.d(TAG, "Enter handleIntent()");
        Log.d(TAG, "Intent: " + intent);

        Boolean hasSubscription;
        // Reset on every call, so only a fresh clipboard or intent hand-off marks this focus as
        // opened from a game; the stored-game fallback never does.
        isOpenedWithinGame = false;

        if (MasterServiceBroker.getInstance().isSingleUserActiveSubscription() || MasterServiceBroker.getInstance().isFamilyActiveSubscription()) {
            hasSubscription = true;
        } else {
            hasSubscription = false;
        }

        Log.d(TAG, "isOpenedWithinGame: " + isOpenedWithinGame);
        Log.d(TAG, "sourceAppPackageId: " + sourceAppPackageId);
        Log.d(TAG, "sourceAppSdkKey: " + sourceAppSdkKey);
        Log.d(TAG, "hasSubscription: " + hasSubscription);


        String triggeringGame = GenericPersistenceManager.getInstance().getString("TRIGGERING_GAME_APP_PACKAGE_ID", "");
        Log.d(TAG, "Checking clipboard...");
        if (handleClipboard()) {
            Log.d(TAG, "Found clipboard from " + sourceAppPackageId);
        } else if (intent.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false)) {
            handleIntent(intent);
            isOpenedWithinGame = true;
            Log.d("MainActivity ", "Found intent from: " + sourceAppPackageId);
        } else if (triggeringGame != null && !triggeringGame.trim().isEmpty()){
            // Falls back to the stored ids, keeping the current values when a key is missing.
            sourceAppPackageId = GenericPersistenceManager.getInstance().getString("TRIGGERING_GAME_APP_PACKAGE_ID", sourceAppPackageId);
            sourceAppSdkKey = GenericPersistenceManager.getInstance().getString("TRIGGERING_GAME_APP_SDK_KEY", sourceAppSdkKey);
        }


        // Blank ids are not written, so earlier stored values survive a launch that carries none.
        if (sourceAppPackageId != null && !sourceAppPackageId.trim().isEmpty()) {
            GenericPersistenceManager.getInstance().putString("TRIGGERING_GAME_APP_PACKAGE_ID", sourceAppPackageId);
        }
        if (sourceAppSdkKey != null && !sourceAppSdkKey.trim().isEmpty()) {
            GenericPersistenceManager.getInstance().putString("TRIGGERING_GAME_APP_SDK_KEY", sourceAppSdkKey);
        }

        // Tab choice: a forced reselect wins; otherwise unsubscribed users go to membership unless
        // a purchase just finished, consuming that flag once, and subscribed users go to discover.
        if (forceSamePageOnNextFocusChange) {
            Log.d(TAG, "forceSamePageOnNextFocusChange is true");
            forceSamePageOnNextFocusChange = false;
            mBottomNavigation.setSelectedItemId(mBottomNavigation.getSelectedItemId());
        } else {
            if (!hasSubscription) {
                if (!justFinishedPurchaseFlow) {
                    Log.d(TAG, "Navigating to membership signup");

                    // The first membership jump in the process sets the skip flag, so the listener
                    // keeps the order-right code and membership appears with no animation.
                    if (!firstTimeSkipMembershipTransition) {
                        firstTimeSkipMembershipTransition = true;
                        mBottomNavigationSkipTransition = true;
                    }
                    mBottomNavigation.setSelectedItemId(R.id.navigation_membership);
                } else {
                    justFinishedPurchaseFlow = false;
                }
            } else {
                Log.d(TAG, "Navigating to discover page");
                mBottomNavigation.setSelectedItemId(R.id.navigation_discover);
            }
        }
    }

    /**
     * Wires each membership fragment as it attaches: the existing-membership page sends manage
     * requests to the profile tab, the signup page reports to this activity.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        if (fragment instanceof  MembershipExistingFragment) {
            ((MembershipExistingFragment) fragment).setFragmentCallback(new MembershipExistingFragment.FragmentCallback() {
                @Override
                public void manageSubscription() {
                    mBottomNavigation.setSelectedItemId(R.id.navigation_profile);
                }
            });
        }

        if (fragment instanceof MembershipNewFragment) {
            ((MembershipNewFragment) fragment).setFragmentCallback(this);
        }
    }

    /**
     * Public entry for pushing a page on top of the current tab; it uses the hierarchical grow and
     * shrink animation.
     */
    public void addFragment(Fragment fragment) {
        addFragment(fragment, TRANSITION_HIERARCHICAL);
    }

    private void addFragment(Fragment fragment, int transition) {
        addFragment(fragment, transition, null);
    }
    /**
     * The enter animation defaults to slide_in_right for order-left and slide_in_left otherwise,
     * with fade_out on exit; the checks below override it for order-right, hierarchical and
     * minimal. The same pair is used for back-stack pops. Errors during commit, such as committing
     * after state is saved, are printed and the fragment is not shown.
     */
    private void addFragment(Fragment fragment, int transition, String extra) {

        int inTransition = transition == TRANSITION_SLIDE_ORDER_LEFT ? R.anim.slide_in_right : R.anim.slide_in_left;
        int outTransition = R.anim.fade_out;

        if (transition == TRANSITION_SLIDE_ORDER_RIGHT) {
            inTransition = R.anim.slide_in_left;
            outTransition = R.anim.fade_out;
        }

        if (transition == TRANSITION_HIERARCHICAL) {
            inTransition = R.anim.grow_fade_in_center;
            outTransition = R.anim.shrink_fade_out_center;
        }

        if (transition == TRANSITION_MINIMAL) {
            inTransition = R.anim.none;
            outTransition = R.anim.none;
        }

        try {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(inTransition, outTransition, inTransition, outTransition)
                    .replace(R.id.flContent, fragment)
                    .addToBackStack(extra)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty here; the callback set in onAttachFragment handles manage requests from the
     * existing-membership page.
     */
    @Override
    public void manageSubscription() {

    }

    @Override
    public void onBackPressed() {
        // The tab fragment is itself a back-stack entry, so one entry means only the tab is
        // showing and back closes the activity instead of leaving an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * A purchase change may grant or remove access, so the profile tab's visibility is recomputed.
     */
    @Override
    public void productPurchaseChanged(ArrayList<String> skuList) {
        updateStates();
    }

    /**
     * The profile tab is visible only while the user has access.
     */
    private void updateStates() {
        mBottomNavigation.getMenu().findItem(R.id.navigation_profile).setVisible(MasterServiceBroker.getInstance().hasAccess());
    }

    /**
     * Reselecting membership rebuilds it, so a game-originated visit sees the new prices; other
     * visits keep their current tab.
     */
    @Override
    public void pricesUpdated() {
        if (isActive()) {
            if (isOpenedWithinGame) {
                mBottomNavigation.setSelectedItemId(R.id.navigation_membership);
            }
        }
    }

    private boolean isActive() {
        return !isDestroyed() && ! isFinishing();
    }

    /**
     * Rebuilds the membership page only if it is the tab already showing, so a purchase update
     * never pulls the user away from another tab.
     */
    @Override
    public void updatePurchase() {
        if (isActive()) {
            if (mBottomNavigation.getSelectedItemId() == R.id.navigation_membership) {
                mBottomNavigation.setSelectedItemId(R.id.navigation_membership);
            }
        }
    }

    @Override
    public void showTermsAndConditions() {
        addFragment(TermsAndConditionsFragment.createInstance());
    }

    /**
     * Saved at purchase start and read by purchaseDone.
     */
    @Override
    public void setOnPurchaseVariables(Boolean happenedInGame, String gameAppId) {
        isOpenedWithinGameOnPurchaseBegin = happenedInGame;
        sourceAppPackageIdOnPurchaseBegin = gameAppId;
    }

    /**
     * Shows membership and refreshes tabs first; then, for a purchase started in a game, tries to
     * launch that game. If there is no such game or no launch intent, it moves to discover and
     * sets justFinishedPurchaseFlow, then posts a notification in either case.
     */
    @Override
    public void purchaseDone() {
        mBottomNavigation.setSelectedItemId(R.id.navigation_membership);

        updateStates();

        Boolean success = false;

        if (isOpenedWithinGameOnPurchaseBegin) {
            Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(sourceAppPackageIdOnPurchaseBegin);
            if (intent != null) {
                getApplicationContext().startActivity(intent);
                success = true;
            }
        }

        if (! success) {
            mBottomNavigation.setSelectedItemId(R.id.navigation_discover);
            justFinishedPurchaseFlow = true;
        }

        sendNotification();
    }

    /**
     * Posts a purchase notification whose tap reopens this activity, reusing an existing instance
     * through the clear-top and single-top flags.
     */
    private void sendNotification() {
        String CHANNEL_ID = getString(R.string.notification_channel_id);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The false extra keeps a tap on the notification from being treated as an in-game launch
        // by the focus check.
        intent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", false);

        PendingIntent pendingIntent;

        // From Android 12 on, a pending intent must state its mutability, so FLAG_IMMUTABLE is
        // always set; older versions also get FLAG_ONE_SHOT, so the intent works only once there.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

        pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.notification_purchase_subscription_title))
                .setContentText(getString(R.string.notification_purchase_subscription_message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The id comes from the current time cut to an int, so separate purchases usually get
        // separate notifications instead of replacing one another.
        notificationManager.notify((int)System.currentTimeMillis(), builder.build());
    }

    /**
     * Blocks touches on the whole window while the bar is showing, so the user cannot navigate
     * during an operation.
     */
    private void showProgressBar() {
        mProgressBarCounter++;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * One hide clears every earlier show: the counter goes straight to 0, so after two shows and
     * one hide the bar is gone; a hide with no pending show does nothing.
     */
    private void hideProgressBar() {
        if (mProgressBarCounter > 0) {
            mProgressBarCounter = 0;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSeeAllCallback(String categoryName) {
        addFragment(SeeAllFragment.createInstance(categoryName));
    }

    /**
     * Drops the stored user, supported apps and account credentials, commits, then relaunches the
     * app in a new task and exits the process so static state and singletons start fresh. If no
     * launch intent exists, nothing is restarted and the cleared state simply remains.
     */
    private void clearStateAndRestart() {
        GenericPersistenceManager.getInstance().set("USER", null);

        GenericPersistenceManager.getInstance().set("APPS_SUPPORTED", null);

        MasterServiceBroker.getInstance().setShazingSecret(null);
        MasterServiceBroker.getInstance().setShazingIDValidator(null);
        MasterServiceBroker.getInstance().setShazingID(null);

        GenericPersistenceManager.getInstance().commit();

        Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (restartIntent != null) {
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartIntent);

            System.exit(0);
        }
    }

    /**
     * The supported apps entry is cleared when the user leaves the screen and when it is
     * destroyed, so a stored copy is not reused on return.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        GenericPersistenceManager.getInstance().set("APPS_SUPPORTED", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GenericPersistenceManager.getInstance().set("APPS_SUPPORTED", null);
    }


}
