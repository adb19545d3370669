package com.drasabex.mdtext.views.widgets;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Draws the theme's thin list divider between the rows of a RecyclerView; orientation 1 is a
 * vertical list, 0 a horizontal one.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
