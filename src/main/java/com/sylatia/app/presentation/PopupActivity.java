/*
 * Shows a PopupMessage as a dialog. Its markdown text is rendered into the layout, an optional
 * redirect button either starts the purchase flow or opens a web link, and an optional secondary
 * button closes it. Each showing logs analytics events keyed by the message id and records
 * per-message boolean flags through GenericPersistenceManager. The listener registered with
 * onClose gets success when the dialog is dismissed. When the purchase button is used it gets
 * failure instead and is then cleared, so the dismiss that follows reports nothing more.
 */
package com.sylatia.app.presentation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylatia.app.R;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.presentation.components.PopupMessage;
import com.sylatia.commonlib.GenericPersistenceManager;

public class PopupActivity extends Dialog{
    private FirebaseAnalytics firebase;

    private final static String EVENT_SYLATIA_APP_MESSAGE_SHOWN = "sylatia_message_shown";
    private final static String EVENT_SYLATIA_APP_MESSAGE_CLOSED = "sylatia_message_closed";
    private final static String EVENT_SYLATIA_APP_MESSAGE_LINK_CLICKED = "sylatia_message_link_clicked";

    private final static String EVENT_SYLATIA_APP_MESSAGE_SHOWN_FIRST_READ = "sylatia_message_first_read";

    /**
     * Prefixes joined with message.id to form per-message persistence keys. The first is set the
     * first time a message is shown; the second is set when the popup is opened with
     * automaticallyShown false.
     */
    public final static String POPUP_SHOWN = "POPUP_SHOWN_";
    public final static String POPUP_OPENED_BY_USER = "POPUP_OPENED_BY_USER_";

    /**
     * Reads both message and firebase, so it can only run once the constructor has set them.
     * firebase stays null when the constructor returns early.
     */
    private void logPopupEvent(String event){
        Bundle bundle = new Bundle();
        bundle.putString("msg_id", message.id);

        // The day of first read counts from 1 for the first 24 hours after created_timestamp,
        // which is in seconds. Example: created 90000 s ago gives 1500 min, then 25 h, then 1
        // whole day, so day 2. Integer division truncates toward zero, so a timestamp slightly in
        // the future also yields day 1.
        if(event.equals(EVENT_SYLATIA_APP_MESSAGE_SHOWN_FIRST_READ)){
            long createdSeconds = message.created_timestamp;
            long nowSeconds = System.currentTimeMillis() / 1000L;

            long secondsDiff = nowSeconds - createdSeconds;
            long minutesDiff = secondsDiff / 60;
            long hoursDiff = minutesDiff / 60;
            long daysDiff = hoursDiff / 24;

            String day = (daysDiff + 1) + "";

            Log.d("PopupEvent", "Read message " + message.id + " on day "  + day);
            bundle.putLong("msg_day_first_read", (daysDiff + 1));
        }
        firebase.logEvent(event, bundle);
    }

    public Callback onCloseListener;
    PopupMessage message;
    public PopupActivity(@NonNull Context context, PopupMessage message, boolean automaticallyShown) {
        super(context);
        this.message = message;
        // requestWindowFeature must run before setContentView adds content. The transparent
        // background removes the default dialog window fill behind the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.markdown_popup);
        TextView button = findViewById(R.id.popup_button);
        TextView closeButton = findViewById(R.id.popup_button_secondary);
        TextView popupText = findViewById(R.id.popup_text);
        View imageButton = findViewById(R.id.close_button);

        // A null message or empty text closes the dialog and skips all setup below, including
        // Firebase and the persisted flags, so dismiss logs no event for it.
        if(message == null || message.content_text.isEmpty()){
            Log.e("PopupActivity", "Empty popup recieved!");
            super.onBackPressed();
            return;
        }

        MainActivity.markwon.setMarkdown(popupText, message.content_text);

        firebase = FirebaseAnalytics.getInstance(context);
        firebase.setUserId(MasterServiceBroker.getInstance().getUserId());

        if(message.button_redirect_enabled) {
            button.setText(message.button_redirect_text);

            // A link of "purchase", in any letter case, switches to the in-app membership flow
            // instead of opening a URL.
            if (message.button_redirect_link.equalsIgnoreCase("purchase")){
                button.setOnClickListener((view) -> {
                    logPopupEvent(EVENT_SYLATIA_APP_MESSAGE_LINK_CLICKED);
                    // failure tells the listener that the popup ended in the purchase flow.
                    // Nulling it afterwards means the dismiss reached through the back-press below
                    // finds no listener and reports no success.
                    onCloseListener.failure("Opened purchase flow");
                    onCloseListener = null;
                    // The static flag is set before the membership menu item is clicked, so it is
                    // already in place when that screen opens.
                    MembershipNewFragment.triggerPurchaseFlowOnCreate = true;
                    ((MainActivity) context).clickMembershipMenuItem();
                    super.onBackPressed();
                });
            }else {

                button.setOnClickListener((view) -> {
                    logPopupEvent(EVENT_SYLATIA_APP_MESSAGE_LINK_CLICKED);

                    // Only text matching WEB_URL is opened, and one without a scheme as http. Any
                    // other link only logs the click, and the dialog stays open in both cases.
                    if (Patterns.WEB_URL.matcher(message.button_redirect_link).matches()) {
                        Uri link = Uri.parse(message.button_redirect_link);
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, link.getScheme() == null ? Uri.parse("http://" + link) : link));
                    }
                });
            }

        }else{
            button.setVisibility(View.GONE);
        }

        if(message.button_close_enabled) {
            closeButton.setText(message.button_close_text);
            closeButton.setOnClickListener((view) -> {
                dismiss();
            });
        }else{
            closeButton.setVisibility(View.GONE);
        }

        // If read for the first time, report this
        if(!GenericPersistenceManager.getInstance().getBoolean(POPUP_SHOWN + message.id, false)) {
            logPopupEvent(EVENT_SYLATIA_APP_MESSAGE_SHOWN_FIRST_READ);
            // Once this key is stored, later showings of the same id skip the first-read event.
            GenericPersistenceManager.getInstance().putBoolean(POPUP_SHOWN + message.id, true);
        }

        if(!automaticallyShown) {
            GenericPersistenceManager.getInstance().putBoolean(POPUP_OPENED_BY_USER + message.id, true);
        }

        // Logged on every construction with non-empty content, whether or not it is the first
        // read.
        logPopupEvent(EVENT_SYLATIA_APP_MESSAGE_SHOWN);

        // Replaces the listener set above when the close button was enabled. The secondary button
        // now goes through the back-press path, which on a cancelable dialog cancels it and so
        // still ends in dismiss.
        closeButton.setOnClickListener((view) -> {
            super.onBackPressed();
        });

        imageButton.setOnClickListener((view) -> {
            dismiss();
        });

        // Makes links in the rendered markdown respond to taps.
        popupText.setMovementMethod(LinkMovementMethod.getInstance());
        MainActivity.forceSamePageOnNextFocusChange = true;
    }

    public void onClose(Callback listener){
        onCloseListener = listener;
    }

    /**
     * Reports success with a null value. A listener cleared by the purchase button is skipped.
     */
    private void callOnClose(){
        if(onCloseListener != null){
            onCloseListener.success(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void dismiss() {
        callOnClose();
        if (firebase != null) logPopupEvent(EVENT_SYLATIA_APP_MESSAGE_CLOSED);
        super.dismiss();
    }
}
