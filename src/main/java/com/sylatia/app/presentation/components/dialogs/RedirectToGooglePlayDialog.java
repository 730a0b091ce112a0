package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.sylatia.app.R;

/**
 * Tells that a game is not installed and offers its Play Store page. The caller sets both button
 * actions.
 */
public class RedirectToGooglePlayDialog extends Dialog {

    public RedirectToGooglePlayDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_redirect_google_play);
    }

    public void setDialogBtnClickListeners(View.OnClickListener positive, View.OnClickListener negative) {
        findViewById(R.id.dialog_positive_btn).setOnClickListener(positive);
        findViewById(R.id.dialog_negative_btn).setOnClickListener(negative);
    }
}
