/*
 * Feeds a GridView the books it is given, one item_book cell each, and shades the cell whose book
 * number equals selectedBook. A cell is inflated only when the GridView offers no recycled view.
 * Every call rewrites the name, font and background, so a reused cell never keeps another book's
 * shading.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import biblia.de.estudio.reina.valera.R;
import model.BookInfo;
import util.UiHelper;

/**
 * The books of a home tab in a GridView (LiberSinago). An item's id is its position; the selected
 * book (by number) is shaded.
 */
public class BookAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<BookInfo> books;
    /**
     * Compared with BookInfo.getNumber(), not with a position.
     */
    public int selectedBook;

    public BookAdapter(Context context, ArrayList<BookInfo> books) {
        this.context = context;
        this.books = books;
    }

    /**
     * Only stores the number and does not redraw the grid, so the caller refreshes the adapter
     * afterwards.
     */
    public void setSelectedBook(int number) {
        selectedBook = number;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.item_book, parent, false);
        BookInfo book = books.get(position);
        TextView name = view.findViewById(R.id.numBook);
        name.setText(book.getName());
        name.setTypeface(UiHelper.wderraMisera.getTypeface(context));
        // A colour of 0 is fully transparent, which clears the shade a recycled cell may carry.
        name.setBackgroundColor(book.getNumber() == selectedBook ? ContextCompat.getColor(context, R.color.tabSelected) : 0);
        return view;
    }
}
