/*
 * Draws the default list divider between rows in the given orientation, adding nothing to
 * DividerItemDecoration.
 */
package telvorix.visualplayer.adapters;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Divider between list rows.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
