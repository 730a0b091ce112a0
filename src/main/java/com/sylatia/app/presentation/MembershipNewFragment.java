/*
 * Sells the single-user monthly subscription. It shows the individual price, starts the billing
 * purchase from the subscribe button or from a promo-code screen, and shows a celebration dialog
 * once billing reports a purchase. Launch details come from the arguments bundle and go to
 * FragmentCallback before each purchase, so the host can tell whether the purchase began inside a
 * game. Billing events arrive through IAPListener, registered when the view is created and removed
 * in onDestroy. The host must be a MainActivity, and setFragmentCallback must run before subscribe
 * or a purchase callback, since both use the callback directly.
 */
package com.sylatia.app.presentation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.sylatia.app.R;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.app.presentation.components.dialogs.CustomCelebrationDialog;

import java.util.ArrayList;

public class MembershipNewFragment extends BaseFragment implements View.OnClickListener, MasterBillingUtils.IAPListener {
    private final static String OPENEDWITHINGAME = "OPENEDWITHINGAME";
    private final static String SOURCEAPPPACKAGEID = "SOURCEAPPPACKAGEID";
    private FragmentCallback fragmentCallback;
    /**
     * Static, so it is shared across instances: setting it makes the next created view start a
     * purchase at once, and that view then clears it.
     */
    public static boolean triggerPurchaseFlowOnCreate = false;
    private boolean isOpenedWithinGameAtLaunch;
    private String sourceAppPackageIdAtLaunch;
    private CustomCelebrationDialog purchaseConfirmation;
    private MainActivity mainActivity;

    /**
     * Records whether the last purchase began from the promo flow; productPurchaseChanged uses it
     * to choose the event and the dialog text.
     */
    private boolean startedSubscribeFlowWithPromo = false;

    /**
     * Set by updatePurchase, possibly before this view exists, so that onViewCreated can enable
     * the subscribe button later.
     */
    private boolean hasUpdatedPrices = false;

    static MembershipNewFragment createInstance(boolean isOpenedWithinGameAtLaunch, String sourceAppPackageIdAtLaunch, MainActivity activity){
        Bundle args = new Bundle();
        args.putBoolean(OPENEDWITHINGAME, isOpenedWithinGameAtLaunch);
        args.putString(SOURCEAPPPACKAGEID, sourceAppPackageIdAtLaunch);
        MembershipNewFragment membershipNewFragment = new MembershipNewFragment();
        membershipNewFragment.setArguments(args);
        // Only the arguments bundle survives system recreation, so onViewCreated sets this
        // activity reference again.
        membershipNewFragment.mainActivity = activity;
        return membershipNewFragment;
    }

    void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The arguments come from createInstance, and missing keys fall back to false and null.
        isOpenedWithinGameAtLaunch = getArguments().getBoolean(OPENEDWITHINGAME, false);
        sourceAppPackageIdAtLaunch = getArguments().getString(SOURCEAPPPACKAGEID, null);
        return inflater.inflate(R.layout.fragment_new_membership, container, false);
    }

    public void pulseAnimation(View view) {
        // Scales between 95% and 105% around the view's centre. With REVERSE and 800 ms per pass,
        // one grow-and-shrink cycle takes 1600 ms, and the cycle repeats without end.
        ScaleAnimation scaleAnimation =
                new ScaleAnimation(0.95f, 1.05f, 0.95f, 1.05f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setDuration(800);
        view.startAnimation(scaleAnimation);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        // Runs before the button is looked up and passes no view, so this automatic start disables
        // no button.
        if (triggerPurchaseFlowOnCreate) {
            triggerPurchaseFlowOnCreate = false;
            subscribe(null, false);
        }

        TextView tvTrialPrice = view.findViewById(R.id.new_membership_trial_price_tv);
        AppCompatButton btnSubscribe = view.findViewById(R.id.subscribe_btn);

        // Both texts use the individual price as read at this moment.
        tvTrialPrice.setText(getString(R.string.price_per_month, MasterServiceBroker.getInstance().getIndividualPrice()));
        btnSubscribe.setText(getString(R.string.subscribe, MasterServiceBroker.getInstance().getIndividualPrice()));
        btnSubscribe.setOnClickListener(this);

        View subscribeBtnContainer = view.findViewById(R.id.subscribe_btn_layout);
        pulseAnimation(subscribeBtnContainer);
        MasterBillingUtils.getInstance().registerPriceUpdateListener(this);

        // The promo screen receives this fragment as well as the activity.
        view.findViewById(R.id.promo_call_to_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open promo code entry
                mainActivity.addFragment(PromoCodeFragment.createInstance(mainActivity, MembershipNewFragment.this));
            }
        });

        // If billing called updatePurchase before this view was created, the button is enabled
        // here instead.
        if (hasUpdatedPrices) {
            View currentView = view.findViewById(R.id.subscribe_btn);
            currentView.setEnabled(true);
        }

        // The policy screen and popup messages start only when the app was not opened from within
        // a game.
        if (!isOpenedWithinGameAtLaunch) {

            MainActivity activity = (MainActivity) getActivity();
            activity.startPolicyActivity();
            activity.showPopupMessages();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MasterBillingUtils.getInstance().deregisterPriceUpdateListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.subscribe_btn) {
            subscribe(view, false);
        }
    }

    public void subscribe(View currentView, boolean startedSubscribeFlowWithPromo) {
        // The in-game flag is true only for a start that is not from the promo flow. For example,
        // opened in a game and started from a promo gives false, while opened in a game and
        // started from the button gives true.
        fragmentCallback.setOnPurchaseVariables(isOpenedWithinGameAtLaunch && !startedSubscribeFlowWithPromo, sourceAppPackageIdAtLaunch);
        // Outside the promo flow, any stored promo code is cleared before the purchase starts.
        if (! startedSubscribeFlowWithPromo)
        MasterBillingUtils.getInstance().clearPromoCode();
        this.startedSubscribeFlowWithPromo = startedSubscribeFlowWithPromo;
        MasterBillingUtils.getInstance().purchase(getActivity(), "monthly_singleuser_subscription");
        if (currentView != null) {
            // currentView is the clicked button, and findViewById also matches the view itself, so
            // this disables the button until updatePurchase enables it again.
            currentView.findViewById(R.id.subscribe_btn).setEnabled(false);
        }
    }

    @Override
    public void pricesUpdated() {
    }

    @Override
    public void productPurchaseChanged(ArrayList<String> purchasedIds) {
        // The dialog is built once for each fragment instance, so repeated purchase callbacks do
        // not stack dialogs, and a detached fragment has no context and shows nothing.
        if (purchaseConfirmation == null && getContext() != null) {
            purchaseConfirmation = new CustomCelebrationDialog(getContext(), isOpenedWithinGameAtLaunch);

            // Only a purchase that began in a game and not from a promo is logged as a game event;
            // every other case is logged as in-app and gets a Close button label.
            if (isOpenedWithinGameAtLaunch && !startedSubscribeFlowWithPromo) {
                MasterServiceBroker.getInstance().registerEvent("EVENT_SYLATIA_APP_SUBSCRIBE_FROM_GAME");
            } else {
                MasterServiceBroker.getInstance().registerEvent("EVENT_SYLATIA_APP_SUBSCRIBE_FROM_SYLATIA");
                purchaseConfirmation.setDialogBtnText(getString(R.string.close), true);
            }

            purchaseConfirmation.setDialogBtnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragmentCallback.purchaseDone();
                }
            });
            purchaseConfirmation.show();
        }
    }

    @Override
    public void updatePurchase() {
        hasUpdatedPrices = true;
        // runOnUiThread lets billing call this from any thread. getView is null once the view is
        // destroyed, and the stored flag then covers the next view.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View currentView = getView();
                if (currentView != null) {
                    currentView.findViewById(R.id.subscribe_btn).setEnabled(true);
                }
            }
        });

    }

    /**
     * Implemented by the host; setOnPurchaseVariables receives the in-game flag and the source
     * package id just before each purchase.
     */
    public interface FragmentCallback {
        void purchaseDone();
        void showTermsAndConditions();
        void setOnPurchaseVariables(Boolean happenedInGame, String gameAppId);
    }
}
