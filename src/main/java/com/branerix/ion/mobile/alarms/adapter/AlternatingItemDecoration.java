/*
 * Spaces RecyclerView rows apart and tints each row by its adapter position, both inside
 * getItemOffsets. The layout asks for offsets whenever it measures a child, so the background is
 * set again on every such pass.
 */
package com.branerix.ion.mobile.alarms.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.branerix.ion.mobile.alarms.R;

import kotlin.jvm.internal.Intrinsics;

final public class AlternatingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Top offset in pixels, taken as given. The first row gets none.
     */
    private final int spacing;

    public AlternatingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkParameterIsNotNull(outRect, "outRect");
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        Intrinsics.checkParameterIsNotNull(state, "state");
        // A view not yet tied to an adapter item yields -1 here. That view gets the spacing and
        // falls through to teal, because in Java -1 % 2 and -1 % 3 are both -1.
        int position = parent.getChildAdapterPosition(view);
        // every item except the first is spaced from the one above
        if (position != 0) outRect.top = spacing;
        // alternate the item backgrounds by position
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.bkg_shape_blue);
        } else if (position % 3 == 0) {
            view.setBackgroundResource(R.drawable.bkg_shape_green);
        } else {
            view.setBackgroundResource(R.drawable.bkg_shape_teal);
        }
    }
}
