/*
 * Shows the supported game categories in a RecyclerView. It uses a persisted copy of the list when
 * one exists and fetches the list from MasterServiceBroker otherwise. A successful fetch is saved
 * under the APPS_SUPPORTED key, so later views start from that copy. A failed fetch hides the list
 * and shows a tap-to-retry label that runs the fetch again. The host must be a MainActivity that
 * also implements the adapter's see-all and subscribe-banner listener interfaces, because the code
 * casts it to each.
 */
package com.sylatia.app.presentation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.sylatia.app.R;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.SupportedAppContainer;
import com.sylatia.app.model.SupportedCategory;
import com.sylatia.app.presentation.components.CustomGameCard;
import com.sylatia.app.presentation.components.GameCategoryAdapter;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverFragment extends BaseFragment {

    private RecyclerView gameCategoryRecyclerView;
    private GameCategoryAdapter adapter;
    private TextView mTapToRetry;
    /**
     * Card views per category, handed to the adapter that is built from the persisted list; null
     * when the no-argument constructor created this fragment.
     */
    private  Map<String,List<CustomGameCard>> mCategoryContentViewCache;

    static DiscoverFragment createInstance(Map<String,List<CustomGameCard>> categoryContentViewCache){
        return new DiscoverFragment(categoryContentViewCache);
    }

    public DiscoverFragment() {
        // Required for recreation of the fragment by the system
    }

    public DiscoverFragment(Map<String,List<CustomGameCard>> categoryContentViewCache) {
        mCategoryContentViewCache = categoryContentViewCache;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gameCategoryRecyclerView = view.findViewById(R.id.game_category_rv);

        mTapToRetry = view.findViewById(R.id.tap_to_retry);
        mTapToRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGames(getContext());
            }
        });

        // The TypeToken carries the generic List type, so the stored value can be read back as a
        // list of SupportedCategory.
        Type listOfGames = new TypeToken<List<SupportedCategory>>(){}.getType();
        Object appsListCache = GenericPersistenceManager.getInstance().get("APPS_SUPPORTED", listOfGames);

        // With no stored list, the progress bar shows while the network load runs, and the adapter
        // is created only if that load succeeds.
        if (appsListCache == null){
            loadGames(getContext());
        }
        else {
            final SupportedAppContainer supportedAppContainer = new SupportedAppContainer((List<SupportedCategory>) appsListCache, getContext());
            // Only this path reuses mCategoryContentViewCache; a fresh network load gives the
            // adapter a new empty map instead.
            adapter = new GameCategoryAdapter(supportedAppContainer,
                    (GameCategoryAdapter.SeeAllCallbackListener) getActivity(),
                    (GameCategoryAdapter.SubscribeBannerCallbackListener) getActivity(), mCategoryContentViewCache);
            gameCategoryRecyclerView.setAdapter(adapter);
            gameCategoryRecyclerView.setHasFixedSize(true);
        }

        ((MainActivity) getActivity()).startPolicyActivity();
        // These calls run on every view creation, whichever branch supplied the list, and they
        // need the host to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.showPopupMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress bar is hidden on both stop and destroy, so the activity's indicator does
        // not stay up after this fragment leaves the screen.
        hideProgressBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgressBar();
    }

    private void loadGames(final Context context) {

        showProgressBar();
        // The list and the retry label are both hidden while loading, so only the progress
        // indicator shows until a callback runs.
        gameCategoryRecyclerView.setVisibility(View.GONE);
        mTapToRetry.setVisibility(View.GONE);

        MasterServiceBroker.getInstance().fetchAppsList(new Callback() {
            @Override
            public void success(Object appsObject) {
                List<SupportedCategory> supportedCategories = (List<SupportedCategory>) appsObject;
                // Storing the list makes the next onViewCreated take the cached branch instead of
                // fetching.
                GenericPersistenceManager.getInstance().set("APPS_SUPPORTED", appsObject);
                final SupportedAppContainer supportedAppContainer = new SupportedAppContainer(supportedCategories, context);
                adapter = new GameCategoryAdapter(supportedAppContainer,
                        (GameCategoryAdapter.SeeAllCallbackListener) getActivity(),
                        (GameCategoryAdapter.SubscribeBannerCallbackListener) getActivity(),
                        new HashMap<String, List<CustomGameCard>>());
                gameCategoryRecyclerView.setAdapter(adapter);
                gameCategoryRecyclerView.setHasFixedSize(true);
                hideProgressBar();
                gameCategoryRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(String errorDescription) {
                hideProgressBar();
                gameCategoryRecyclerView.setVisibility(View.GONE);
                // The retry label's click listener calls loadGames again with the current context.
                mTapToRetry.setVisibility(View.VISIBLE);
            }
        });
    }
}
