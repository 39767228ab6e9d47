package telvorix.visualplayer.adapters;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds the given spacing around the items of a grid; above only the items of the first row.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;

        // Top spacing only for the first row, so gaps between rows come from bottom spacing alone
        // and are not doubled.
        int position = parent.getChildAdapterPosition(view);
        if (position >= 0 && position < ((GridLayoutManager) parent.getLayoutManager()).getSpanCount()) {
            outRect.top = spacing;
        }
    }
}
