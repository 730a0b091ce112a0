/*
 * Supplies rows for a list of searched supported apps, each showing the app's icon with rounded
 * corners and its name. Tapping a row launches the app when the package manager has a launch
 * intent for its id. Otherwise it opens the app's store page in a viewer activity. Both branches
 * log an analytics event with the app id first, so the two events split taps between installed and
 * missing apps.
 */
package com.sylatia.app.presentation.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.sylatia.app.R;
import com.sylatia.app.model.SupportedApp;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class CustomSearchGamesAdapter extends ArrayAdapter<SupportedApp> {

    private List<SupportedApp> appsList;
    private Context mContext;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static class ViewHolder {

        ImageView icon;
        TextView title;
    }

    /**
     * The same list and context are given to ArrayAdapter, which getView reads through getItem.
     */
    public CustomSearchGamesAdapter(List<SupportedApp> data, Context context) {

        super(context, R.layout.custom_searach_game_item, data);
        this.appsList = data;
        this.mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final SupportedApp app = getItem(position);

        CustomSearchGamesAdapter.ViewHolder viewHolder;

        // view lookup cache stored in tag

        viewHolder = new CustomSearchGamesAdapter.ViewHolder();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call, so the click listener below is bound to this
        // position's app only.
        convertView = inflater.inflate(R.layout.custom_searach_game_item, parent, false);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The app id doubles as the package name for the install lookup and the store
                // link.
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(app.getId());
                Bundle bundle = new Bundle();
                bundle.putString("app_id",app.getId());

                // A null launch intent means the package is not installed or has no launchable
                // activity, and both cases go to the store.
                if (intent != null) {
                    mFirebaseAnalytics.logEvent("sylatia_navigate_to_game", bundle);
                    getContext().startActivity(intent);
                } else {
                    mFirebaseAnalytics.logEvent("sylatia_navigate_to_store", bundle);
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + app.getId())));
                }
            }
        });

        viewHolder.icon = convertView.findViewById(R.id.search_game_icon_iv);
        viewHolder.title = convertView.findViewById(R.id.search_game_title_tv);

        convertView.setTag(viewHolder);

        // Populate the data into the template view using the data object

        RoundedCornersTransformation roundTransformation = new RoundedCornersTransformation((int)getContext().getResources().getDimension(R.dimen.games_card_radius),0);
        // The corner radius comes from a dimension resource truncated to int, with a margin of 0;
        // Picasso fills the icon asynchronously.
        Picasso.get().load(app.getIcon()).transform(roundTransformation).into(viewHolder.icon);
        viewHolder.title.setText(app.getName());

        // Return the completed view to render on screen
        return convertView;
    }
}
