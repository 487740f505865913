/*
 * Binds search hits to a RecyclerView, one item_search_result row per VerseItem. A map of book
 * number to BookInfo, filled once from BibleRepository, supplies the name shown in the reference
 * and the chapter count passed on a tap. The text is the VerseItem's Spanned, so the match marks
 * made by the search stay in place. adapter.VerseAdapter also calls onCreateViewHolder and
 * onBindViewHolder itself to fill a ListView.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import biblia.de.estudio.reina.valera.R;
import model.BookInfo;
import model.VerseItem;
import util.BibleRepository;
import util.SwipeGestureDetector;
import util.UiHelper;

/**
 * The hits of a search (row layout item_search_result): the verse's place and its text with the
 * matches marked. A tap opens the set's reader at that verse, with the origin as its extra.
 * adapter.VerseAdapter shows the same rows in a ListView.
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.Holder> {

    private final Context context;
    private final ArrayList<VerseItem> items;
    private final UiHelper screens;
    private final String origin;
    private final Map<Integer, BookInfo> books = new HashMap<>();
    private Typeface typeface;

    public ResultsAdapter(Context context, ArrayList<VerseItem> items, UiHelper screens, String origin) {
        this.context = context;
        this.items = items;
        this.screens = screens;
        this.origin = origin;
        for (BookInfo book : BibleRepository.wderraMisera.getBooks(context, "")) {
            books.put(book.getNumber(), book);
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VerseItem item = items.get(position);
        BookInfo book = books.get(item.getBook());
        String bookName = book != null ? book.getName() : "";
        // A book missing from the map gives an empty name and a chapter count of 1.
        int chapterCount = book != null ? book.getChapterCount() : 1;
        // The book name, a space, then chapter:verse: name X, chapter 3, verse 16 gives "X 3:16".
        // With an unknown book the text starts with a space.
        holder.reference.setText(bookName + " " + item.getChapter() + ":" + item.getVerse());
        holder.text.setText(item.getSpanned());
        if (typeface != null) holder.text.setTypeface(typeface);
        // Set on every bind and capturing this item, so a recycled row always opens the verse it
        // now shows.
        holder.itemView.setOnClickListener(view -> screens.openChapter(context, bookName, item.getChapter(), item.getBook(),
                item.getVerse(), chapterCount, 0, origin));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        // Runs for each RecyclerView this adapter is attached to. It is not reached when
        // adapter.VerseAdapter drives the rows.
        SwipeGestureDetector.watchRows(list);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        final TextView reference;
        final TextView text;

        Holder(View row) {
            super(row);
            reference = row.findViewById(R.id.result_reference);
            text = row.findViewById(R.id.result_text);
        }
    }
}
