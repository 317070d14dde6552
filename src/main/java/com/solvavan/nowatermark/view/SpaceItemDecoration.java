/*
 * Adds 8dp of space above, left and right of each RecyclerView item, and below only the last one.
 */
package com.solvavan.nowatermark.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.transfer.AppUtils;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpaceItemDecoration() {
        spacing = AppUtils.dipToPx(8.0f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spacing;
        outRect.left = spacing;
        outRect.right = spacing;

        // The index is compared with the layout manager's item count.
        int position = parent.getChildAdapterPosition(view);
        // only the last item gets a bottom gap
        if (position == parent.getLayoutManager().getItemCount() - 1) {
            outRect.bottom = spacing;
        }
    }
}
