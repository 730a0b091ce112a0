package com.sylatia.app.presentation.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.sylatia.app.R;
import com.sylatia.app.presentation.components.dialogs.RedirectToGooglePlayDialog;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Card that shows a game's icon and title. A tap launches the game if it is installed, otherwise
 * it offers to open the game's Play Store page.
 */
public class CustomGameCard extends RelativeLayout implements View.OnClickListener {

    //Identifier to the view of our component
    //The parent of this component will reference to this layout, which will contain the component
    public RelativeLayout mView;

    //Inflates the view of our layout into the desire layout
    public LayoutInflater mLayoutInflater;

    //Elements of our view
    public ImageView mGameIcon;
    public TextView mGameTitle;

    private String mPackageId;

    private FirebaseAnalytics mFirebaseAnalytics;

    public CustomGameCard(Context context) {
        super(context);

        //Initialize our LayoutInflater and use to load the view
        mLayoutInflater = LayoutInflater.from(context);

        //Load all the components and set the on click listener of our component
        init(context);
    }

    /**
     * Inflating with attachToRoot true returns this card itself, so the RelativeLayout cast holds,
     * and a second lookup is needed to reach the inner layout.
     */
    public void init(Context context) {

        //Load the component into the parent layout
        mView = (RelativeLayout) mLayoutInflater.inflate(R.layout.custom_game_card, this, true);

        //Get reference to the view
        mView = mView.findViewById(R.id.custom_game_card_rl);
        mGameIcon = mView.findViewById(R.id.game_icon_iv);
        mGameTitle = mView.findViewById(R.id.game_title_tv);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        setOnClickListener(this);
    }

    public void setGameIcon(String url) {

        // Corner radius comes from dimens with a margin of 0. The float dimension is truncated to
        // whole pixels.
        RoundedCornersTransformation roundTransformation = new RoundedCornersTransformation((int)getContext().getResources().getDimension(R.dimen.games_card_radius),0);
        Picasso.get().load(url).transform(roundTransformation).into(mGameIcon);
    }

    public void setGameTitle(String gameTitle) {

        mGameTitle.setText(gameTitle);
    }

    /**
     * Must be set before the card is tapped, because onClick reads it.
     */
    public void setPackageId(String packageId) {
        mPackageId = packageId;
    }

    @Override
    public void onClick(View view) {

        // A null launch intent means the package is not installed or has no launcher activity.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(mPackageId);
        Bundle bundle = new Bundle();
        // Both analytics events carry the package id under "app_id".
        bundle.putString("app_id",mPackageId);

        if (intent != null) {
            mFirebaseAnalytics.logEvent("sylatia_navigate_to_game", bundle);
            getContext().startActivity(intent);
        } else {
            mFirebaseAnalytics.logEvent("sylatia_navigate_to_store", bundle);
            final RedirectToGooglePlayDialog dialog = new RedirectToGooglePlayDialog(getContext());
            // The first listener opens the store page and the second only dismisses the dialog.
            dialog.setDialogBtnClickListeners(v -> {
                dialog.dismiss();
                getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + mPackageId)));
            }, v -> dialog.dismiss());
            dialog.show();
        }
    }
}
