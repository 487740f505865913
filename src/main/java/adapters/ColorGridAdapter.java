/*
 * Draws each colour as a 48 dp circle in a GridView and adds a black ring to the one equal to
 * selectedColor.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/** The colour picker's grid (BondadAdormec): a round swatch per colour, the chosen one ringed. */
public class ColorGridAdapter extends BaseAdapter {

    private final Context context;
    private final int[] colors;
    private final int selectedColor;

    public ColorGridAdapter(Context context, int[] colors, int selectedColor) {
        this.context = context;
        this.colors = colors;
        this.selectedColor = selectedColor;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; otherwise a plain View is made. Its whole look comes
        // from the background set below.
        View swatch = convertView != null ? convertView : new View(context);
        // 48 dp in pixels: at density 2 this is 96, and the ring below is 96 / 12 = 8 pixels wide.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
        // A new drawable on each call, so a recycled swatch loses the ring and colour it showed
        // before.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(colors[position]);
        if (colors[position] == selectedColor) shape.setStroke(size / 12, Color.BLACK);
        swatch.setBackground(shape);
        return swatch;
    }
}
