/*
 * Shows a scrollable list of the supported apps in one category, passed in as a fragment argument.
 * createInstance stores the category in the arguments, and onCreateView reads it back and inflates
 * both the page layout and a separate header view. onViewCreated then titles the header with the
 * capitalized category and loads the persisted list of supported categories. It picks either the
 * user's own apps or the apps of that category, hands them to a CustomSeeAllGamesAdapter and
 * registers the fragment for the list's scroll callbacks.
 */
package com.sylatia.app.presentation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.google.gson.reflect.TypeToken;
import com.sylatia.app.R;
import com.sylatia.app.model.SupportedApp;
import com.sylatia.app.model.SupportedAppContainer;
import com.sylatia.app.model.SupportedCategory;
import com.sylatia.app.presentation.components.CustomSeeAllGamesAdapter;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SeeAllFragment extends BaseFragment {

    /**
     * Bundle key under which createInstance stores the category and initArguments reads it back.
     */
    private static final String CATEGORY = "CATEGORY";

    /**
     * Inflated in onCreateView but attached in onViewCreated, so it must exist before
     * onViewCreated runs.
     */
    private View mHeaderView;
    private String category;

    /**
     * The only shown way to supply the category, which onViewCreated needs to be non-null.
     */
    static SeeAllFragment createInstance(String category) {
        Bundle arguments = new Bundle();
        arguments.putString(CATEGORY, category);
        SeeAllFragment fragment = new SeeAllFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Load arguments
        initArguments();
        // Inflated against the container only for layout parameters and not attached;
        // addHeaderView later places it at the top of the list.
        mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.see_all_list_view_header, container, false);
        return inflater.inflate(R.layout.fragment_see_all, container, false);
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without this key the category stays null.
            if(arguments.containsKey(CATEGORY)){
                this.category = arguments.getString(CATEGORY);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ObservableListView listView = view.findViewById(R.id.see_all_lv);
        ((TextView)mHeaderView.findViewById(R.id.see_all_title_tv)).setText(StringUtils.capitalize(category));

        listView.setScrollViewCallbacks(this);

        // The TypeToken keeps the generic element type, so the persistence manager can rebuild a
        // List<SupportedCategory> instead of a raw list.
        Type listType = new TypeToken<List<SupportedCategory>>() {}.getType();
        List<SupportedCategory> supportedApps = GenericPersistenceManager.getInstance().get("APPS_SUPPORTED", listType);
        SupportedAppContainer appContainer = new SupportedAppContainer(supportedApps, getContext());
        // A category equal to the localized "your apps" label selects getYourApps; any other value
        // is treated as a category name for getApps.
        List<SupportedApp> appsByCategory = category.equals(getString(R.string.your_apps)) ? appContainer.getYourApps() : appContainer.getApps(category);
        listView.setAdapter(new CustomSeeAllGamesAdapter(appsByCategory,getContext()));
        // The header becomes list position 0, ahead of the adapter's rows.
        listView.addHeaderView(mHeaderView);
    }
}
