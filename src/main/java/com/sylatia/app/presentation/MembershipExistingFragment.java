/*
 * Shows the management screen for an existing membership and sends the user to the Google Play
 * subscriptions page to cancel. updateStates picks single, family or family-child content from
 * MasterServiceBroker. It runs when the view is created and again whenever billing reports a
 * purchase change. After a store visit, and after any shared-preference change while the fragment
 * is resumed, MainActivity is asked to select its membership menu item again. A purchase change
 * that includes the family product opens the family player dialog.
 */
package com.sylatia.app.presentation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylatia.app.R;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.app.presentation.components.dialogs.CustomFamilyPlayerDialog;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.util.ArrayList;

public class MembershipExistingFragment extends BaseFragment implements View.OnClickListener, MasterBillingUtils.IAPListener {
    private TextView cancelSubscriptionTv;
    /**
     * Set by the host through setFragmentCallback and passed on to the family player dialog.
     */
    private FragmentCallback fragmentCallback;

    /**
     * Set just before the store page opens and cleared on the next onResume, so the refresh runs
     * once for each visit.
     */
    private boolean refreshAfterGooglePlayVisit;

    static MembershipExistingFragment createInstance() {
        return new MembershipExistingFragment();
    }

    void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_existing_membership, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelSubscriptionTv = view.findViewById(R.id.existing_membership_cancellation_tv);
        cancelSubscriptionTv.setOnClickListener(this);

        MasterBillingUtils.getInstance().registerPriceUpdateListener(this);
        updateStates(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshAfterGooglePlayVisit && getActivity() != null) {
            // The flag is cleared before the menu click, so a later resume does not trigger the
            // refresh again.
            refreshAfterGooglePlayVisit = false;
            MainActivity activity = (MainActivity) getActivity();
            activity.clickMembershipMenuItem();
        }

        // Registered here and removed in onPause, so preference changes trigger a refresh only
        // while this fragment is resumed.
        GenericPersistenceManager.getInstance().registerChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        GenericPersistenceManager.getInstance().unregisterChangeListener(onSharedPreferenceChangeListener);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any changed key re-selects the membership menu item; the activity check skips the
            // click when the fragment is detached.
            if (getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                activity.clickMembershipMenuItem();
            }
        }
    };


    /**
     * The branches are tried in order, so a user with single-user access never reaches the family
     * checks, and when none matches the views stay unchanged. purchasedIds is null on the first
     * call from onViewCreated, so the family dialog can follow only a billing callback.
     */
    private void updateStates(ArrayList<String> purchasedIds) {
        if (MasterServiceBroker.getInstance().hasSingleUserAccess()) {
            displayFamilyPlanContent(false);
            displayChildPlanContent(false);
            if (MasterServiceBroker.getInstance().isSingleUserActiveSubscription()) {
                displaySinglePlanContent(true);
            } else {
                displaySinglePlanContent(false);
                displayReactivatePlan(false);
            }
        }
        else if (MasterServiceBroker.getInstance().hasFamilyAccess()) {
            displaySinglePlanContent(false);
            displayChildPlanContent(false);
            if (MasterServiceBroker.getInstance().isFamilyActiveSubscription()) {
                displayFamilyPlanContent(true);
            } else {
                displayFamilyPlanContent(false);
                displayReactivatePlan(true);
            }
        } else if (MasterServiceBroker.getInstance().isFamilyChild()) {
            displaySinglePlanContent(false);
            displayFamilyPlanContent(false);
            displayChildPlanContent(true);
        }

        // Show Family paid successfully dialog
        if (purchasedIds != null) {
            // For example, a callback whose ids include monthly_family_subscription opens the
            // dialog, while a list without that id, or a fragment with no context, shows nothing.
            if (purchasedIds.contains("monthly_family_subscription") && getContext() != null) {
                final CustomFamilyPlayerDialog dialog = new CustomFamilyPlayerDialog(getContext(), fragmentCallback);
                dialog.show();
            }
        }
    }

    private void displaySinglePlanContent(boolean show) {
        // Only the label text of the cancellation view changes here.
        cancelSubscriptionTv.setText(R.string.single_sub_unsubscribe);
    }
    private void displayReactivatePlan(boolean show) {
    }
    private void displayFamilyPlanContent(boolean show) {
        cancelSubscriptionTv.setText(R.string.family_sub_unsubscribe);
    }
    private void displayChildPlanContent(boolean show) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so billing callbacks stop once the view is
        // gone.
        MasterBillingUtils.getInstance().deregisterPriceUpdateListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.existing_membership_cancellation_tv) {
            // An active family subscription selects the family product id; every other case,
            // family-child users included, uses the single-user id.
            String subscriptionId = MasterServiceBroker.getInstance().isFamilyActiveSubscription() ? "monthly_family_subscription" : "monthly_singleuser_subscription";
            // Set before leaving the app, so onResume knows to refresh when the user returns from
            // the store.
            refreshAfterGooglePlayVisit = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/account/subscriptions?sku=" + subscriptionId + "&package=com.multiscription.app")));
        }
    }

    @Override
    public void pricesUpdated() {

    }

    @Override
    public void productPurchaseChanged(ArrayList<String> purchasedIds) {
        // A billing purchase change re-runs the same state selection, this time with the purchased
        // ids.
        updateStates(purchasedIds);

    }

    public interface FragmentCallback {
        void manageSubscription();
    }

    @Override
    public void updatePurchase() {

    }
}
