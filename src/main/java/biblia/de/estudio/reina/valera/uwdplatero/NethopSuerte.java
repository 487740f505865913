package biblia.de.estudio.reina.valera.uwdplatero;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid manager created with one span. Before each layout the span count is reset to the available
 * width divided by columnWidth.
 */
public class NethopSuerte extends GridLayoutManager {

    private final int columnWidth;

    public NethopSuerte(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        int width = getWidth();
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        // Skipped before the view has a width and when columnWidth is not positive, which also avoids
        // dividing by zero.
        if (availableWidth > 0 && columnWidth > 0) {
            // Example: 1080 px wide with 40 px of padding and columnWidth 130 gives 1040 / 130 = 8
            // spans; never fewer than 1.
            int newSpanCount = Math.max(1, availableWidth / columnWidth);
            setSpanCount(newSpanCount);
        }
        super.onLayoutChildren(recycler, state);
    }
}
