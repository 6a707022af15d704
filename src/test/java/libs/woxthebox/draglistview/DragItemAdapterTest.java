/*
 * Checks that DragItemAdapter.moveItem reorders its items list and that findPosition finds a moved
 * row by its stable id, using a three-letter adapter.
 */
package libs.woxthebox.draglistview;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragItemAdapterTest {
    static class Letters extends DragItemAdapter<String, DragItemAdapter.DragItemViewHolder> {
        Letters() {
            super(true);
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            // Each id is the code of the item's first char, so "a" has id 97, which
            // findPosition('a') looks for.
            return items.get(position).charAt(0);
        }

        @Override
        public DragItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }
    }

    @Test
    public void movedRowIsFoundByItsIdAtItsNewPlace() {
        Letters adapter = new Letters();
        adapter.setItems(new ArrayList<>(Arrays.asList("a", "b", "c")));
        adapter.moveItem(0, 2);
        assertEquals(Arrays.asList("b", "c", "a"), adapter.items);
        assertEquals(2, adapter.findPosition('a'));
        assertEquals(-1, adapter.findPosition('z'));
        // Target 3 lies past the last index, and the next assertion requires the list to stay as
        // it was.
        adapter.moveItem(0, 3);
        assertEquals(Arrays.asList("b", "c", "a"), adapter.items);
    }
}
