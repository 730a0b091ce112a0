package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.app.R;
import com.sylatia.app.model.FamilyCode;
import com.sylatia.app.model.Utils;

/**
 * Shows a family invite code and the time left before it expires, as it was when the dialog was
 * built.
 */
public class VerificationCodeDialog extends Dialog {

    public VerificationCodeDialog(@NonNull Context context, FamilyCode code) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verification_code);

        TextView codeTv = findViewById(R.id.code_tv);
        TextView remainingTimeTv = findViewById(R.id.remaining_time_tv);
        codeTv.setText(code.getCode());
        remainingTimeTv.setText(Utils.getCountdownTime(context, code.getExpiresInSeconds()));
        findViewById(R.id.dialog_positive_btn).setOnClickListener(v -> dismiss());
    }
}
