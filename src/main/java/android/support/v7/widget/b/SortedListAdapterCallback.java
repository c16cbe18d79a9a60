/*
 * Bridges a SortedList's change callbacks to a RecyclerView adapter, so every insert, removal,
 * move or change the list reports is announced to the adapter's observers. Subclasses still supply
 * the ordering and identity checks the list needs.
 */
package android.support.v7.widget.b;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

/**
 * Each override forwards its arguments unchanged to the matching notify call of the adapter:
 * inserted, removed, moved and changed.
 */
public abstract class SortedListAdapterCallback<T2> extends SortedList.Callback<T2> {
    /**
     * Set once by the constructor, and every callback notifies it, so a null adapter fails at the
     * list's first change.
     */
    final RecyclerView.Adapter adapter;

    public SortedListAdapterCallback(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
        adapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        adapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count) {
        adapter.notifyItemRangeChanged(position, count);
    }
}
