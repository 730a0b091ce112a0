/*
 * Builds a titleless one-button dialog for an error text, whose OK button only dismisses it.
 */
package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.app.R;

/**
 * Shows an error message with an OK button. A null message shows the generic
 * something_went_wrong text.
 */
public class CustomServerErrorDialog extends Dialog {

    public CustomServerErrorDialog(@NonNull Context context, String message) {
        super(context);
        // The title feature has to be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_server_error);

        TextView messageTv = findViewById(R.id.dialog_message_tv);
        // Only null falls back to the generic text; an empty string shows an empty message.
        messageTv.setText(message != null ? message : context.getString(R.string.something_went_wrong));
        findViewById(R.id.dialog_positive_btn).setOnClickListener(v -> dismiss());
    }
}
