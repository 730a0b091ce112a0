/*
 * Lets the user enter a promotion code, activate it through MasterBillingUtils, and then subscribe
 * through the membership screen that opened it. On entry it shows any code already active. On
 * apply it shows either the code's description with a subscribe button, or an error. The
 * activity's back button closes the screen again. The in-app purchase listener methods are all
 * empty.
 */
package com.sylatia.app.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.sylatia.app.R;
import com.sylatia.app.model.Callback;
import com.sylatia.app.payment.MasterBillingUtils;
import com.sylatia.app.payment.PromotionCode;

import java.util.ArrayList;

public class PromoCodeFragment extends BaseFragment implements View.OnClickListener, MasterBillingUtils.IAPListener {

    private MainActivity mainActivity;
    private MembershipNewFragment membershipFragment;
    private View layout;

    /**
     * References are stored in fields, not in an arguments bundle. mainActivity must be non-null,
     * since onViewCreated and onClick call it directly; membershipFragment is checked only before
     * the pulse animation.
     */
    static PromoCodeFragment createInstance(MainActivity mainActivity, MembershipNewFragment membershipFragment) {
        PromoCodeFragment fragment = new PromoCodeFragment();
        fragment.mainActivity = mainActivity;
        fragment.membershipFragment = membershipFragment;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_promo_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatEditText promoCode = view.findViewById(R.id.promo_code_input);
        TextView promoDescription = view.findViewById(R.id.promo_description);
        Button applyPromoCodeBtn = view.findViewById(R.id.apply_promo_btn);
        Button subscribeBtn = view.findViewById(R.id.subscribe_btn);

        // A code activated earlier is shown again with its description and the subscribe button,
        // so returning to the screen keeps that state.
        PromotionCode currentPromoCode = MasterBillingUtils.getInstance().getCurrentPromoCode();
        if(currentPromoCode != null) {
            promoCode.setText(currentPromoCode.code);
            promoDescription.setText(currentPromoCode.description);
            promoDescription.setVisibility(View.VISIBLE);
            subscribeBtn.setVisibility(View.VISIBLE);
        }

        if(this.membershipFragment != null) {
            this.membershipFragment.pulseAnimation(view.findViewById(R.id.subscribe_btn_layout));
        }

        // The back button belongs to the activity's layout, not this fragment's. It is shown here
        // and hidden again when tapped.
        ImageView backBtn = mainActivity.findViewById(R.id.back_btn);
        backBtn.setVisibility(View.VISIBLE);

        promoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's done action runs the same path as tapping apply. Returning true
                // for every action consumes them all, so the editor does no default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    PromoCodeFragment.this.onClick(view.findViewById(R.id.apply_promo_btn));
                }
                return true;
            }
        });

        backBtn.setOnClickListener(this);
        applyPromoCodeBtn.setOnClickListener(this);
        subscribeBtn.setOnClickListener(this);
        // Kept so onClick can find the input, description, icon and button again.
        this.layout = view;
    }

    @Override
    public void pricesUpdated() {
    }

    @Override
    public void updatePurchase() {

    }

    @Override
    public void productPurchaseChanged(ArrayList<String> newPurchase) {
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.apply_promo_btn) {
            AppCompatEditText promoCodeInput = layout.findViewById(R.id.promo_code_input);
            final TextView promoDescription = layout.findViewById(R.id.promo_description);
            final ImageView errorIcon = layout.findViewById(R.id.error_icon);
            final Button subscribeBtn = layout.findViewById(R.id.subscribe_btn);
            // The text is sent as typed; there is no trimming or empty check here.
            String promoCode = promoCodeInput.getText().toString();

            MasterBillingUtils.getInstance().activatePromoCode(promoCode, new Callback() {
                @Override
                public void success(Object value) {
                    final PromotionCode code = (PromotionCode) value;
                    Log.d("PromoCodeFragment", "Successfully activated code");

                    // Each callback posts its UI changes to the main thread, so the views are
                    // updated there whichever thread the result comes from.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Activated promo code", Toast.LENGTH_SHORT).show();
                            promoDescription.setText(code.description);
                            promoDescription.setVisibility(View.VISIBLE);
                            promoDescription.setGravity(Gravity.CENTER);
                            errorIcon.setVisibility(View.GONE);

                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            // Hides the keyboard using the window token of the view that was
                            // clicked. That is the apply button even when the done action
                            // triggered it.
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                            subscribeBtn.setVisibility(View.VISIBLE);
                            promoCodeInput.clearFocus();
                        }
                    });
                }

                @Override
                public void failure(final String message) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A broker message of "offer not found", in any case, is shown as an
                            // already-used offer; any other failure shows the invalid-code text.
                            // Left alignment and the error icon replace the centered success
                            // layout, and the subscribe button is hidden again.
                            if (message.equalsIgnoreCase("offer not found")) {
                                promoDescription.setText(R.string.promo_offer_used);
                            } else {
                                promoDescription.setText(R.string.promo_invalid_code);
                            }
                            promoDescription.setGravity(Gravity.LEFT);
                            promoDescription.setVisibility(View.VISIBLE);
                            errorIcon.setVisibility(View.VISIBLE);
                            subscribeBtn.setVisibility(View.GONE);
                        }
                    });
                }
            });

        } else if (view.getId() == R.id.back_btn) {
            // Here view is the activity's back button, so hiding it undoes the change made in
            // onViewCreated before the screen closes.
            view.setVisibility(View.GONE);
            mainActivity.closePromoScreen();
        } else if (view.getId() == R.id.subscribe_btn) {
            membershipFragment.subscribe(view, true);
        }
    }
}
