package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.sylatia.app.R;

/**
 * Confirms a finished purchase. The button reads "Back to the game" when the purchase started
 * in a game and "Continue" otherwise, until setDialogBtnText changes it.
 */
public class CustomCelebrationDialog extends Dialog {

    private Button mButton;

    public CustomCelebrationDialog(@NonNull Context context, boolean openedWithinGame) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_celebration);

        mButton = findViewById(R.id.dialog_positive_btn);
        mButton.setText(openedWithinGame ? R.string.celebration_back_to_game : R.string.celebration_continue);
        mButton.setOnClickListener(v -> dismiss());
        // The button is the way on after the purchase, so back cannot close the dialog while it
        // shows.
        setCancelable(false);
    }

    public void setDialogBtnText(String text, boolean visible) {
        mButton.setText(text);
        mButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        setCancelable(!visible);
    }

    /**
     * The dialog is dismissed before the listener runs.
     */
    public void setDialogBtnClick(View.OnClickListener listener) {
        mButton.setOnClickListener(v -> {
            dismiss();
            listener.onClick(v);
        });
    }
}
