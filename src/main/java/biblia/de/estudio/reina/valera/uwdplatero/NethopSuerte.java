package biblia.de.estudio.reina.valera.uwdplatero;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid manager created with one span. Before each layout the span count is reset to the available
 * width divided by items.
 */
public class NethopSuerte extends GridLayoutManager {

    private final int spanCount;

    public NethopSuerte(Context context, int items) {
        super(context, 1);
        this.spanCount = items;
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        int width = getWidth();
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        // Skipped before the view has a width and when items is not positive, which also avoids
        // dividing by zero.
        if (availableWidth > 0 && spanCount > 0) {
            // Example: 1080 px wide with 40 px of padding and items 130 gives 1040 / 130 = 8
            // spans; never fewer than 1.
            int newSpanSize = Math.max(1, availableWidth / spanCount);
            setSpanCount(newSpanSize);
        }
        super.onLayoutChildren(recycler, state);
    }
}
