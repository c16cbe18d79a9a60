package android.support.v7.widget.b;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

/**
 * Each override forwards its arguments unchanged to the matching notify call of the adapter:
 * inserted, removed, moved and changed.
 */
public abstract class a<T2> extends SortedList.Callback<T2> {
    final RecyclerView.Adapter a;

    public a(RecyclerView.Adapter callback) {
        a = callback;
    }

    @Override
    public void onInserted(int position, int count) {
        a.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        a.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        a.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count) {
        a.notifyItemRangeChanged(position, count);
    }
}
