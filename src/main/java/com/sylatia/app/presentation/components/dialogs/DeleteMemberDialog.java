package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.app.R;
import com.sylatia.app.model.FamilyMember;

/**
 * Asks to remove a member from the family plan. The caller sets the confirm action; cancel
 * dismisses.
 */
public class DeleteMemberDialog extends Dialog {

    public DeleteMemberDialog(@NonNull Context context, FamilyMember member) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_member);

        TextView messageTv = findViewById(R.id.dialog_message_tv);
        messageTv.setText(context.getString(R.string.delete_member_message, member.getAlias()));
        findViewById(R.id.dialog_negative_btn).setOnClickListener(v -> dismiss());
    }

    /**
     * The listener does not dismiss the dialog by itself.
     */
    public void setPositiveButtonOnClickListenerOn(View.OnClickListener listener) {
        findViewById(R.id.dialog_positive_btn).setOnClickListener(listener);
    }
}
