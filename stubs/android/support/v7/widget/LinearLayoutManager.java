// Stand-in for the Android support library's LinearLayoutManager: scrolls a RecyclerView to a row and finds the first row in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    // As with the support library, the scroll happens at the next layout, once the rows have their places
    public void scrollToPosition(int position) {
        pendingPosition = position;
        recyclerView.requestLayout();
    }

    void onLayout() {
        if (pendingPosition >= 0 && pendingPosition < recyclerView.rows.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.rows.getChildAt(pendingPosition).getTop());
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getHeight() > 0 && row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
