/*
 * Lets a ListView show search hits by borrowing a ResultsAdapter, which creates and binds each row
 * as it would for a RecyclerView. The row's Holder is stored as the view's tag, so a recycled view
 * can be bound again without inflating. The ListView and the ResultsAdapter share the same items
 * list, so the count and the rows always agree.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import adapters.ResultsAdapter;
import model.VerseItem;
import util.UiHelper;

/** The hits of TreintaRaices' search in a ListView: the rows of adapters.ResultsAdapter, opening LibradoReban. */
public class VerseAdapter extends BaseAdapter {

    /** What a screen may hear from the list (TreintaRaices keeps one, unset). */
    public interface Listener {
    }

    private final ArrayList<VerseItem> items;
    private final ResultsAdapter rows;

    public VerseAdapter(Context context, ArrayList<VerseItem> items, String origin) {
        this.items = items;
        rows = new ResultsAdapter(context, items, UiHelper.pcompeRompie, origin);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view this adapter returns carries its Holder as tag, set below, so a recycled view
        // is rebound as it is. A new one comes from ResultsAdapter with view type 0.
        ResultsAdapter.Holder holder = convertView != null ? (ResultsAdapter.Holder) convertView.getTag() : rows.onCreateViewHolder(parent, 0);
        rows.onBindViewHolder(holder, position);
        // The list takes the whole touch, so its swipes turn the page; a tap reaches the row through SwipeGestureDetector.
        holder.itemView.setClickable(false);
        holder.itemView.setTag(holder);
        return holder.itemView;
    }
}
