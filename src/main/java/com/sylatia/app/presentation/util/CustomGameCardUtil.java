package com.sylatia.app.presentation.util;

import android.content.Context;

import com.sylatia.app.R;

/**
 * Sizes shared by the game cards. The instance is created on the first call and keeps the values
 * read from that context's resources.
 */
public class CustomGameCardUtil {

    private static CustomGameCardUtil INSTANCE;

    private final int mHorizontalMarginPX;

    private CustomGameCardUtil(Context context) {
        mHorizontalMarginPX = context.getResources().getDimensionPixelSize(R.dimen.games_card_horizontal_margin);
    }

    public static CustomGameCardUtil getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CustomGameCardUtil(context);
        }
        return INSTANCE;
    }

    /**
     * Horizontal margin between two game cards, in pixels.
     */
    public int getHorizontalMarginPX() {
        return mHorizontalMarginPX;
    }
}
