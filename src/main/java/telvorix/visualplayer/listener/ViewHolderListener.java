/*
 * Callback for a click on a RecyclerView row, given that row's view holder.
 */
package telvorix.visualplayer.listener;

import android.support.v7.widget.RecyclerView;

public abstract interface ViewHolderListener {

    void onViewHolderClick(RecyclerView.ViewHolder vh);

}
