package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.sylatia.app.R;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.FamilyCode;
import com.sylatia.app.model.FamilyInviteRequest;
import com.sylatia.app.model.MasterServiceBroker;

/**
 * Asks for the new member's alias and requests an invite code for it. On success the code is
 * shown in a VerificationCodeDialog; on failure the error is shown.
 */
public class CustomFamilyMemberDialog extends Dialog {

    public CustomFamilyMemberDialog(@NonNull Context context, OnDialogClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_family_member);

        EditText aliasInput = findViewById(R.id.alias_input);
        findViewById(R.id.dialog_positive_btn).setOnClickListener(v -> {
            String alias = aliasInput.getText().toString().trim();
            // An empty alias sends nothing and keeps the dialog open.
            if (alias.isEmpty()) {
                return;
            }

            MasterServiceBroker.getInstance().generateFamilyCode(new FamilyInviteRequest(alias), new Callback() {
                @Override
                public void success(Object result) {
                    dismiss();
                    new VerificationCodeDialog(getContext(), new FamilyCode(result)).show();
                    if (listener != null) {
                        listener.onAddNewFamilyMember();
                    }
                }

                @Override
                public void failure(String message) {
                    dismiss();
                    new CustomServerErrorDialog(getContext(), message).show();
                }
            });
        });
    }

    public interface OnDialogClickListener {
        void onAddNewFamilyMember();
    }
}
