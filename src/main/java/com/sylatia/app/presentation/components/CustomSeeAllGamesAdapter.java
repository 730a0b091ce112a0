/*
 * Supplies rows for the see-all list of supported apps, each showing a rounded icon, the app's
 * name and either a play or a download button. getView asks isGameInstalled whether the package
 * manager has a launch intent for the app id. Installed apps show the play button, which launches
 * the app, and other apps show the download button, which opens the app's store page. Each button
 * logs an analytics event with the app id before acting.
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

import androidx.appcompat.widget.AppCompatButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.sylatia.app.R;
import com.sylatia.app.model.SupportedApp;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class CustomSeeAllGamesAdapter extends ArrayAdapter<SupportedApp> {

    private List<SupportedApp> appsList;
    private Context mContext;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Reassigned on every getView call, so these hold only the buttons of the row built last; the
     * click listeners do not read them.
     */
    private AppCompatButton downloadGameBtn;
    private AppCompatButton playGameBtn;

    private static class ViewHolder {

        ImageView icon;
        TextView title;
    }

    public CustomSeeAllGamesAdapter(List<SupportedApp> data, Context context) {

        // getView inflates its own row layout, so the layout id passed here is not the one shown.
        super(context, R.layout.custom_searach_game_item, data);
        this.appsList = data;
        this.mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final SupportedApp app = getItem(position);
        ViewHolder viewHolder;

        // view lookup cache stored in tag

        viewHolder = new ViewHolder();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A fresh row on every call, so the visibility and listeners set below belong to this
        // position only.
        convertView = inflater.inflate(R.layout.custom_see_all_game_item, parent, false);

        downloadGameBtn = convertView.findViewById(R.id.download_game_btn);
        playGameBtn = convertView.findViewById(R.id.play_game_btn);

        // Decided once, when the row is built; the row does not change if the app is installed or
        // removed while it is on screen.
        if (isGameInstalled(app.getId())) {
            // Both visibilities are set in each branch, so the row never shows both buttons or
            // neither.
            downloadGameBtn.setVisibility(View.GONE);
            playGameBtn.setVisibility(View.VISIBLE);

            playGameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("app_id",app.getId());
                    mFirebaseAnalytics.logEvent("sylatia_navigate_to_game", bundle);
                    // The launch intent is looked up again at tap time rather than reused from the
                    // install check; a game uninstalled since then is not launched.
                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(app.getId());
                    if (intent != null) getContext().startActivity(intent);
                }
            });
        } else {
            downloadGameBtn.setVisibility(View.VISIBLE);
            playGameBtn.setVisibility(View.GONE);

            downloadGameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("app_id",app.getId());

                    mFirebaseAnalytics.logEvent("sylatia_navigate_to_store", bundle);

                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + app.getId()));
                    // The store intent is started only if some activity can handle it; otherwise
                    // the tap does nothing beyond logging the event.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                }
            });
        }

        viewHolder.icon = convertView.findViewById(R.id.game_icon_iv);
        viewHolder.title = convertView.findViewById(R.id.game_title_tv);

        convertView.setTag(viewHolder);

        // Populate the data into the template view using the data object
        RoundedCornersTransformation roundTransformation = new RoundedCornersTransformation((int)getContext().getResources().getDimension(R.dimen.games_card_radius),0);
        Picasso.get().load(app.getIcon()).transform(roundTransformation).into(viewHolder.icon);
        viewHolder.title.setText(app.getName());

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Counts an app as installed only if it has a launch intent, so a package with no launchable
     * activity shows the download button.
     */
    private boolean isGameInstalled(String packageId) {
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageId);
        return intent != null;
    }
}
