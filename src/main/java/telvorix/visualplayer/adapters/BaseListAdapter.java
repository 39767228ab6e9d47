/*
 * Holds the item list and row layout that the adapters share, and answers the item count;
 * subclasses create and bind the rows. Every way of replacing or reordering the list ends in a
 * RecyclerView notify call, so the view redraws from the list as it is at that moment.
 */
package telvorix.visualplayer.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Base of the list adapters. Subclasses give it items and layoutResId, and create and bind the rows.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Subclasses read this at every bind, and getItemCount reads its size, so it must be set
     * before the adapter is shown.
     */
    protected ArrayList<T> items;
    protected int layoutResId;

    /**
     * Leaves items null and layoutResId 0, so getItemCount throws a NullPointerException until
     * setItems is called.
     */
    protected BaseListAdapter() {
    }

    protected BaseListAdapter(ArrayList<T> items, int layoutResId) {
        this.items = items;
        this.layoutResId = layoutResId;
    }

    /** A new row of layoutResId for the list. */
    protected View inflateRow(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout parameters.
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list, not a copy, so changes by callers change what is shown after a refresh.
     */
    public ArrayList<T> getItems() {
        return items;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setFilteredItems(ArrayList<T> items) {
        // Same as setItems: the given list replaces items and the whole list is redrawn.
        setItems(items);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Only notifies the move. The caller has already swapped the items in the list.
     */
    public void swapItems(int from, int to) {
        notifyItemMoved(from, to);
    }
}
