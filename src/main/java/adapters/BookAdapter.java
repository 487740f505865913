/*
 * Binds a list of books to a RecyclerView, one item_book row each, and reports taps to an optional
 * listener as a position plus its BookInfo. The book list, the selected book number and the font
 * can each be replaced later. Every setter rebinds all rows with notifyDataSetChanged, so shading
 * and font are redrawn at once. A tap is resolved against the current list when it happens, not
 * when the row was bound.
 */
package adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import biblia.de.estudio.reina.valera.R;
import model.BookInfo;
import util.SwipeGestureDetector;
import util.UiHelper;

/** The books of a home tab in a RecyclerView (PosaroJerimot); the selected book is shaded. */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.Holder> {

    public interface OnBookClickListener {
        void onBookClick(int position, BookInfo item);
    }

    private final AppCompatActivity host;
    private ArrayList<BookInfo> books;
    /**
     * A book number, compared with BookInfo.getNumber(). It stays 0 until setSelectedBook is
     * called.
     */
    private int selectedBook;
    private Typeface typeface;
    private OnBookClickListener listener;

    public BookAdapter(AppCompatActivity host, ArrayList<BookInfo> books) {
        this.host = host;
        this.books = books;
        // Read once here and replaced by setTypeface. While it is null, each row keeps its layout
        // font.
        this.typeface = UiHelper.wderraMisera.getTypeface(host);
    }

    public void setBooks(ArrayList<BookInfo> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    public void setSelectedBook(int number) {
        selectedBook = number;
        notifyDataSetChanged();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    public void setOnBookClickListener(OnBookClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(host).inflate(R.layout.item_book, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BookInfo book = books.get(position);
        holder.name.setText(book.getName());
        if (typeface != null) holder.name.setTypeface(typeface);
        // 0 is transparent, which clears the shade a recycled row may carry.
        holder.name.setBackgroundColor(book.getNumber() == selectedBook ? ContextCompat.getColor(host, R.color.tabSelected) : 0);
        // Set again on every bind. The position is read at tap time, so a row moved since binding
        // still reports its own book. NO_POSITION, which a row being removed reports, is dropped.
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onBookClick(at, books.get(at));
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        SwipeGestureDetector.watchRows(list);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.numBook);
        }
    }
}
