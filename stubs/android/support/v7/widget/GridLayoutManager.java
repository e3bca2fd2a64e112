/** Stand-in for the support library's GridLayoutManager: the column count of the RecyclerView stand-in. */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {
    public static final int VERTICAL = 1;

    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        // As the library does, a grid needs at least one column.
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count must be at least 1: " + spanCount);
        }
        this.spanCount = spanCount;
    }

    /**
     * setOrientation: the grid (a GridView) always scrolls vertically.
     */
    public void b(int orientation) {
    }
}
