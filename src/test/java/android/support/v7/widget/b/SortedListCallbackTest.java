/*
 * Drives a SortedList of two-character strings through adds, updates and a removal with a
 * SortedListAdapterCallback attached. An observer registered on a bare adapter records every
 * notification, and the test checks the exact sequence. The list orders entries by their digit and
 * treats entries with the same letter as the same item, so an update that changes the digit can
 * move an entry.
 */
package android.support.v7.widget.b;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Each change of the sorted list reaches the adapter's observers as that change. */
@RunWith(RobolectricTestRunner.class)
public class SortedListCallbackTest {

    @Test
    public void changesReachTheAdapter() {
        // No RecyclerView is attached, so the adapter is never asked for views or its count; only
        // its observer list matters here.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        final List<String> seen = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                seen.add("inserted " + start + " " + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                seen.add("removed " + start + " " + count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                // Only from and to are recorded; notifyItemMoved always reports a count of one.
                seen.add("moved " + from + " " + to);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                seen.add("changed " + start + " " + count);
            }
        });
        SortedList<String> list = new SortedList<>(String.class, new SortedListAdapterCallback<String>(adapter) {
            @Override
            public int compare(String left, String right) {
                // Orders by the second character; all digits here are distinct, so no two entries
                // ever compare equal.
                return left.substring(1).compareTo(right.substring(1));
            }

            @Override
            public boolean areContentsTheSame(String oldItem, String newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(String left, String right) {
                return left.charAt(0) == right.charAt(0);
            }
        });

        // Trace: a1 goes in at 0, b2 sorts after it at 1, and c0 sorts first at 0, giving c0 a1
        // b2. b2 at index 2 becomes b9, which stays last, so only a change at 2 is reported. c0 at
        // 0 becomes c3: a change at 0, then after removal it sorts between a1 and b9, reported as
        // a move from 0 to 1. Removing a1, now first, reports a removal at 0.
        list.add("a1");
        list.add("b2");
        list.add("c0");
        list.updateItemAt(list.indexOf("b2"), "b9");
        list.updateItemAt(0, "c3");
        list.remove("a1");

        assertEquals("[inserted 0 1, inserted 1 1, inserted 0 1, changed 2 1, changed 0 1, moved 0 1, removed 0 1]", seen.toString());
    }
}
