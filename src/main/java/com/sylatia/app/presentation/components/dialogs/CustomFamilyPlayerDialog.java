package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import androidx.annotation.NonNull;

import com.sylatia.app.R;
import com.sylatia.app.presentation.MembershipExistingFragment;

/**
 * Tells that the family plan is active. Its button asks the host to manage the subscription
 * (the Profile tab) and dismisses.
 */
public class CustomFamilyPlayerDialog extends Dialog {

    public CustomFamilyPlayerDialog(@NonNull Context context, MembershipExistingFragment.FragmentCallback callback) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_family_player);

        findViewById(R.id.dialog_positive_btn).setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.manageSubscription();
            }
        });
    }
}
