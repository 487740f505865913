/*
 * Adapts a list of items to a ListView and leaves all row binding to an internal NoteAdapter built
 * with UiHelper.pcompeRompie. This class only counts, inflates and recycles rows. A recycled row
 * brings its ViewHolder back through the view tag, so each row is inflated once and then rebound
 * by position. ViewHolder re-exposes NoteHolder's views under the field names these lists read.
 */
package m3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import adapters.NoteAdapter;
import biblia.de.estudio.reina.valera.R;
import util.UiHelper;

/**
 * The sepamoshjcv favourites, notes and highlights lists in a ListView (CieloCorrien, DelitGabao's
 * adapters.VerseAdapter, EfesoCuaren): the rows of adapters.NoteAdapter, each tagged with its
 * ViewHolder; a tap on the place opens LibradoReban.
 */
public class VerseAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The same list object is given to the NoteAdapter, so both read the same items. After
     * changing the list, call notifyDataSetChanged on this adapter.
     */
    private final ArrayList items;
    private final NoteAdapter rows;

    public VerseAdapter(Context context, ArrayList items, ArrayList extra, String origin) {
        this.context = context;
        this.items = items;
        this.rows = new NoteAdapter(context, items, extra, origin, UiHelper.pcompeRompie);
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
        // Positions double as ids, so ids are not stable when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view must be one this adapter inflated, with a ViewHolder tag, or the cast
        // fails.
        ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag()
                : new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_marked_verse, parent, false));
        rows.bind(holder, position);
        // Setting the tag again is harmless for a reused row and needed for a new one.
        holder.itemView.setTag(holder);
        return holder.itemView;
    }

    /** A row, under the names those lists read. */
    public static class ViewHolder extends NoteAdapter.NoteHolder {

        /** The book's name. */
        public final TextView bookText, referenceText;
        /** The verse's text. */
        public final TextView verseText, textView;
        /** The user's note. */
        public final TextView noteText;

        ViewHolder(View row) {
            super(row);
            // Each view has two names: bookText and referenceText are one view, as are verseText
            // and textView.
            bookText = bookView;
            referenceText = bookView;
            verseText = verseView;
            textView = verseView;
            noteText = noteView;
        }
    }
}
