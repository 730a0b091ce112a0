/*
 * Fills a vertical RecyclerView with fixed rows and category rows: a header at position 0, a label
 * at position 2, a subscribe banner at position 5, and a category row at every other position.
 * getItemViewType picks the row kind from the position, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder hands each holder to the bind method for its class. Each category
 * row shows a clickable title and a horizontal strip of game cards built from the app container.
 * Cards are kept per category title in a map passed in by the caller, so rebinding a row reuses
 * the same card views instead of building new ones.
 */
package com.sylatia.app.presentation.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sylatia.app.R;
import com.sylatia.app.model.SupportedApp;
import com.sylatia.app.model.SupportedAppContainer;
import com.sylatia.app.presentation.util.CustomGameCardUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GameCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Maps a category title to its built cards; it comes from the caller and may be null, in which
     * case category rows get no cards.
     */
    private Map<String, List<CustomGameCard>> categoryContentViewCache;
    private SeeAllCallbackListener seeAllCallbackListener;
    private SubscribeBannerCallbackListener subscribeBannerCallbackListener;
    private SupportedAppContainer appsList;
    /**
     * View type ids; the banner and label rows sit at fixed positions chosen in getItemViewType.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_BANNER = 3;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_LABEL = 2;
    /**
     * Adapter position of the banner row, also used in bindGameListVH to shift category indices
     * that come after it.
     */
    private static final int BANNER_POSITION = 5;

    public GameCategoryAdapter(SupportedAppContainer appsList, SeeAllCallbackListener seeAllCallbackListener, SubscribeBannerCallbackListener subscribeBannerCallbackListener, Map<String, List<CustomGameCard>> categoryContentViewCache) {
        this.seeAllCallbackListener = seeAllCallbackListener;
        this.appsList = appsList;
        this.categoryContentViewCache = categoryContentViewCache;
        this.subscribeBannerCallbackListener = subscribeBannerCallbackListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any unknown view type falls through to the category row layout.
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.apply_family_code_layout, parent, false));
            case TYPE_LABEL:
                return new LabelVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.download_more_games_layout, parent, false));
            case TYPE_BANNER:
                return new BannerVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_subscribe_banner, parent, false));
            case TYPE_ITEM:
            default:
                return new GameListVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.horizontal_game_item, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the position, picks the bind method, matching what
        // onCreateViewHolder built for the view type.
        if (holder instanceof GameListVH) {
            bindGameListVH(position, (GameListVH) holder);
        } else if (holder instanceof HeaderVH) {
            bindHeaderVH((HeaderVH) holder);
        } else if (holder instanceof LabelVH) {
            bindLabelVH((LabelVH) holder);
        } else if (holder instanceof BannerVH) {
            bindBannerVH((BannerVH) holder);
        }
    }

    @Override
    public int getItemCount() {
        // One row per category plus two more, since the header and the banner each take a position
        // of their own.
        return appsList.getCategories().size()+2;
    }

    private void bindHeaderVH(HeaderVH headerVH) {
        // The family-code text is hidden on every bind.
        headerVH.applyFamilyCode.setVisibility(View.GONE);
    }

    private void bindGameListVH(int position, GameListVH gameListVH) {
        // Offset for the header row, plus the banner row from its position on
        int localPos = position >= BANNER_POSITION ? position -2 : position -1;
        // For example, position 1 maps to category 0 and position 7 to category 5; a position past
        // the end of the list, possible when there are few categories, returns and leaves the row
        // as it was last bound.
        if (localPos >= appsList.getCategories().size()) {
            return;
        }
        final String category = appsList.getCategories().get(localPos);

        // The your-apps row is hidden while that list is empty; the else branch makes the title
        // and cards visible again on a recycled holder.
        if(category.equals(gameListVH.gameSectionTitle.getContext().getString(R.string.your_apps))&&
        appsList.getYourApps().isEmpty()){
            gameListVH.gameSectionTitle.setVisibility(View.GONE);
            gameListVH.content.setVisibility(View.GONE);
        } else {
            gameListVH.gameSectionTitle.setVisibility(View.VISIBLE);
            gameListVH.content.setVisibility(View.VISIBLE);
        }
        // The title works as the see-all button and reports the category name in its original
        // case.
        gameListVH.gameSectionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seeAllCallbackListener.onSeeAllCallback(category);
            }
        });
        // Locale.US keeps the upper-casing the same whatever the device locale is.
        gameListVH.gameSectionTitle.setText(category.toUpperCase(Locale.US));

        if (categoryContentViewCache != null) {
            // On the first bind of a category, one card is built per app, taken from the your-apps
            // list for that title and from getApps otherwise.
            if (categoryContentViewCache.get(category) == null) {
                List<CustomGameCard> viewList = new ArrayList<>();
                for (SupportedApp supportedApp : category.equals(gameListVH.gameSectionTitle.getContext().getString(R.string.your_apps)) ? this.appsList.getYourApps() : this.appsList.getApps(category)) {
                    CustomGameCard gameCard = new CustomGameCard(gameListVH.gameSectionTitle.getContext());
                    gameCard.setGameIcon(supportedApp.getIcon());
                    gameCard.setGameTitle(supportedApp.getName());
                    gameCard.setPackageId(supportedApp.getId());
                    // The listener is never removed; it sets the end margin only while it differs,
                    // as each set requests another layout. The cast requires mView's parent to be a
                    // RelativeLayout.
                    gameCard.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                        ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) gameCard.mView.getLayoutParams();
                        if (params.getMarginEnd() == CustomGameCardUtil.getInstance(gameCard.mView.getContext()).getHorizontalMarginPX()) return;
                        params.setMarginEnd(CustomGameCardUtil.getInstance(gameCard.mView.getContext()).getHorizontalMarginPX());
                        gameCard.mView.setLayoutParams(params);
                    });
                    viewList.add(gameCard);
                }
                categoryContentViewCache.put(category, viewList);
            } else {
                // When the category is already cached, the your-apps cards are rebuilt from the
                // current list and stored under the your-apps title, replacing that entry; the
                // cached cards of the bound category stay as they are.
                List<CustomGameCard> viewList = new ArrayList<>();
                for(SupportedApp supportedApp : this.appsList.getYourApps()) {
                    CustomGameCard gameCard = new CustomGameCard(gameListVH.gameSectionTitle.getContext());
                    gameCard.setGameIcon(supportedApp.getIcon());
                    gameCard.setGameTitle(supportedApp.getName());
                    gameCard.setPackageId(supportedApp.getId());
                    gameCard.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                        ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) gameCard.mView.getLayoutParams();
                        if (params.getMarginEnd() == CustomGameCardUtil.getInstance(gameCard.mView.getContext()).getHorizontalMarginPX()) return;
                        params.setMarginEnd(CustomGameCardUtil.getInstance(gameCard.mView.getContext()).getHorizontalMarginPX());
                        gameCard.mView.setLayoutParams(params);
                    });
                    viewList.add(gameCard);
                }
                categoryContentViewCache.put(gameListVH.gameSectionTitle.getContext().getString(R.string.your_apps), viewList);
            }

            // Cards are moved, not copied: a view can have only one parent and addView throws
            // otherwise, so each card is detached from the row it was last in before it is added
            // here. The detach cast needs that old parent to be a LinearLayout.
            gameListVH.content.removeAllViews();
            for (CustomGameCard customGameCard : categoryContentViewCache.get(category)) {
                if (customGameCard.getParent() != null) {
                    ((LinearLayout) customGameCard.getParent()).removeView(customGameCard);
                }
                gameListVH.content.addView(customGameCard);
            }
        }
    }

    private void bindBannerVH(BannerVH bannerVH) {
        // The banner image is hidden while the listener reports a subscription.
        if(this.subscribeBannerCallbackListener.hasSubscription()){
            bannerVH.button.setVisibility(View.GONE);
        }
        bannerVH.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                     subscribeBannerCallbackListener.bannerClicked();
            }
        });
    }

    private void bindLabelVH(LabelVH labelVH) {
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0, 2 and 5 are the special rows, and every other position is a category row.
        switch (position) {
            case BANNER_POSITION:
                return TYPE_BANNER;
            case 0:
                return TYPE_HEADER;
            case 2:
                return TYPE_LABEL;
            default:
                return TYPE_ITEM;
        }
    }

    /**
     * Holds the header's family-code text, which bindHeaderVH hides.
     */
    static class HeaderVH extends RecyclerView.ViewHolder {

        TextView applyFamilyCode;

        HeaderVH(@NonNull View itemView) {
            super(itemView);
            applyFamilyCode = itemView.findViewById(R.id.apply_family_code_tv);
        }
    }

    static class BannerVH extends RecyclerView.ViewHolder {
        public ImageView button;

        BannerVH(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.BannerImg);
        }
    }

    /**
     * Holds the section title and the LinearLayout that receives the category's cards.
     */
    static class GameListVH extends RecyclerView.ViewHolder {

        TextView gameSectionTitle;
        LinearLayout content;

        GameListVH(@NonNull View itemView) {
            super(itemView);
            gameSectionTitle = itemView.findViewById(R.id.game_section_title_tv);
            content = itemView.findViewById(R.id.section_games_ll);
        }
    }

    static class LabelVH extends RecyclerView.ViewHolder {
        TextView downloadMoreGames;

        LabelVH(@NonNull View itemView) {
            super(itemView);
            downloadMoreGames = itemView.findViewById(R.id.download_more_games_tv);
        }
    }

    /**
     * Supplies the banner's click action and the subscription check made at bind time.
     */
    public interface SubscribeBannerCallbackListener{
        void bannerClicked();
        boolean hasSubscription();
    }

    /**
     * Receives the category name when a row title is tapped.
     */
    public interface SeeAllCallbackListener {
        public void onSeeAllCallback(String categoryName);
    }
}
