/*
 * A ListView that measures to the full height of all its rows instead of scrolling, so it can sit
 * inside a parent that scrolls.
 */
package com.sylatia.app.presentation.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollingListView extends ListView {

    public NonScrollingListView(Context context) {
        super(context);
    }

    public NonScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size is shifted right by two because a MeasureSpec keeps its mode in the top
        // two bits, and a larger size would spill into them.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        // Fixing the layout height to the measured height makes the parent give the list room for
        // every row.
        getLayoutParams().height = getMeasuredHeight();
    }
}
