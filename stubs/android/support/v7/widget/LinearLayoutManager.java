// Stand-in for the Android support library's LinearLayoutManager (stubs/, see README): the
// vertical layout of a RecyclerView stand-in, with the position calls this app makes.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Ignored before setLayoutManager, while the library keeps the position for its next
        // layout.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /** The adapter position of the first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }
}
