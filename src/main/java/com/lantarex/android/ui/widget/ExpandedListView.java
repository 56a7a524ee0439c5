package com.lantarex.android.ui.widget;

import android.content.Context;
import android.widget.ListView;

/**
 * A ListView that, when expanded, measures every row, so that the whole list shows inside a
 * scrolling parent.
 */
public class ExpandedListView extends ListView {
    private boolean expanded;

    public ExpandedListView(Context context) {
        super(context);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
