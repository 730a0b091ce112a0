package com.sylatia.app.presentation.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.sylatia.app.R;
import com.sylatia.app.model.FamilyMember;

/**
 * Lets the user change a member's alias. The field starts with the current alias; the caller sets
 * the save action; cancel dismisses.
 */
public class CustomEditMemberDialog extends Dialog {

    private EditText mAliasInput;
    private View mProgressBar;

    public CustomEditMemberDialog(@NonNull Context context, FamilyMember member) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_member);

        mAliasInput = findViewById(R.id.alias_input);
        mProgressBar = findViewById(R.id.progress_bar);
        mAliasInput.setText(member.getAlias());
        findViewById(R.id.dialog_negative_btn).setOnClickListener(v -> dismiss());
    }

    /**
     * The typed name without leading and trailing spaces.
     */
    public String getNewName() {
        return mAliasInput.getText().toString().trim();
    }

    public void setPositiveButtonOnClickListenerOn(View.OnClickListener listener) {
        findViewById(R.id.dialog_positive_btn).setOnClickListener(listener);
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
}
