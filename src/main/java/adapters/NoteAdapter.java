/*
 * Binds a list of marked verses to a RecyclerView, one item_marked_verse row per Verse. Each bind
 * first copies the colour, favourite flag and note from NoteCache into the Verse when the cache
 * has an entry. It then fills the book name, place, text, the matching verse from the extra list
 * and the note, and paints the highlight. Book names and chapter counts come from a map filled
 * once in the constructor. Taps go to listeners set on the adapter, and a tap on the reference
 * opens the reader through UiHelper.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import biblia.de.estudio.reina.valera.R;
import model.BookInfo;
import models.UserItem;
import models.Verse;
import util.BibleRepository;
import util.NoteCache;
import util.UiHelper;

/**
 * The verses the user marked, one row each (item_marked_verse), for the kqidjoab favourites ("Fav"),
 * notes ("Note") and highlights ("Mark") lists (adapters.VerseAdapter of ManzanSubsist,
 * adapter.NotesAdapter, NoteAdapter). A row shows the book and place, the text, the same verse of
 * the second version (the extra list, may be null), the note, and its highlight as background.
 * A tap on the place opens the set's reader at the verse, with the origin as where it came from;
 * a tap elsewhere or a long press goes to the screen. m3.VerseAdapter shows the same rows in a
 * ListView.
 */
public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteHolder> {

    private final Context context;
    /**
     * A raw list: every element is cast to Verse when bound, so each must be one.
     */
    private final ArrayList items;
    /**
     * Second-version verses, matched to items by book, chapter and verse. Null means no second
     * line is shown.
     */
    private final ArrayList extra;
    private final String origin;
    private final UiHelper screens;
    private final Map<Integer, BookInfo> books = new HashMap<>();
    private final int plainColor;
    private Typeface typeface;
    private OnItemClick clickListener;
    private OnItemLongClick longClickListener;
    private OnNoteClick noteClickListener;

    public NoteAdapter(Context context, ArrayList items, ArrayList extra, String origin, UiHelper screens) {
        this.context = context;
        this.items = items;
        this.extra = extra;
        this.origin = origin;
        this.screens = screens;
        this.plainColor = ContextCompat.getColor(context, R.color.color_background);
        for (BookInfo book : BibleRepository.wderraMisera.getBooks(context, "")) {
            books.put(book.getNumber(), book);
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    public void setOnItemClick(OnItemClick listener) {
        clickListener = listener;
    }

    /**
     * This and the other setter names only forward to one field each, so whichever a screen calls,
     * the last listener set is the one used.
     */
    public void setOnItemClickListener(OnItemClick listener) {
        setOnItemClick(listener);
    }

    public void setOnMenuClickListener(OnItemClick listener) {
        setOnItemClick(listener);
    }

    public void setOnItemLongClick(OnItemLongClick listener) {
        longClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClick listener) {
        setOnItemLongClick(listener);
    }

    public void setOnLongClickListener(OnItemLongClick listener) {
        setOnItemLongClick(listener);
    }

    /** A tap on a row's note (set before the list is shown). */
    public void setOnNoteClickListener(OnNoteClick listener) {
        noteClickListener = listener;
    }

    /** Redraws the row after the screen changed its verse's colour (the new one is in util.NoteCache). */
    public void refreshColor(int position) {
        // Positions outside 0 to size − 1 are ignored rather than passed on.
        if (position >= 0 && position < items.size()) notifyItemChanged(position);
    }

    @Override
    public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NoteHolder holder = new NoteHolder(LayoutInflater.from(context).inflate(R.layout.item_marked_verse, parent, false));
        // Listeners are attached once per holder. The position is read from the holder when the
        // tap happens, so it follows the row after items are inserted or removed.
        holder.itemView.setOnClickListener(view -> {
            if (clickListener != null) clickListener.onItem(holder.getBindingAdapterPosition(), view, holder);
        });
        holder.itemView.setOnLongClickListener(view -> longClickListener != null
                && longClickListener.onItem(holder.getBindingAdapterPosition(), view, holder));
        // The note view gets a listener only if one exists when the holder is created; rows made
        // earlier keep none. It reads the numbers setVerse last stored in the holder and always
        // passes 0 as the mode.
        if (noteClickListener != null) {
            holder.noteView.setOnClickListener(view -> noteClickListener.onNote(0, holder.book, holder.chapter, holder.verse));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(NoteHolder holder, int position) {
        bind(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Fills the row of the verse at this position; the marks come from util.NoteCache when it has them. */
    public void bind(NoteHolder holder, int position) {
        Verse verse = (Verse) items.get(position);
        // Stored first, so the note listener, which reads the holder's numbers, matches what this
        // bind shows.
        holder.setVerse(verse.getBook(), verse.getChapter(), verse.getVerse());
        BookInfo book = books.get(verse.getBook());
        String bookName = book != null ? book.getName() : "";
        // A book missing from the map gives an empty name and a chapter count of 1.
        int chapterCount = book != null ? book.getChapterCount() : 1;
        UserItem marks = NoteCache.wderraMisera.get(verse.getBook(), verse.getChapter(), verse.getVerse());
        // The cache wins over the list: its marks overwrite the Verse's own, so the Verse in items
        // is changed, not just the row.
        if (marks != null) {
            verse.setHighlight(marks.getColor());
            verse.setFavorite(marks.isFavorite());
            verse.setNote(marks.getNote());
        }
        holder.bookView.setText(bookName);
        holder.placeView.setText(verse.getChapter() + ":" + verse.getVerse());
        holder.verseView.setText(verse.getText());
        if (typeface != null) holder.verseView.setTypeface(typeface);
        String altText = altTextOf(verse);
        holder.altView.setText(altText);
        // The second line is shown only when a matching verse with non-empty text exists;
        // otherwise it takes no space.
        holder.altView.setVisibility(altText != null && !altText.isEmpty() ? View.VISIBLE : View.GONE);
        String note = verse.getNote();
        holder.noteView.setText(note != null ? note : "");
        holder.noteView.setVisibility(note != null && !note.isEmpty() ? View.VISIBLE : View.GONE);
        // 0 means no highlight and gives the plain background; any other value goes through
        // UiHelper.wderraMisera.shownColor. A colour is always set, so a recycled row loses the
        // previous verse's shade.
        holder.itemView.setBackgroundColor(verse.getHighlight() != 0 ? UiHelper.wderraMisera.shownColor(context, verse.getHighlight()) : plainColor);
        // bookName and chapterCount are captured for this bind; a rebind replaces the listener
        // with one for the new verse.
        holder.referenceView.setOnClickListener(view -> screens.openChapter(context, bookName, verse.getChapter(), verse.getBook(),
                verse.getVerse(), chapterCount, 0, origin));
    }

    /**
     * A linear scan in which the first extra verse with the same book, chapter and verse wins. It
     * runs on every bind, so its cost grows with the size of extra.
     */
    private String altTextOf(Verse verse) {
        if (extra == null) return null;
        for (Object item : extra) {
            Verse other = (Verse) item;
            if (other.getBook() == verse.getBook() && other.getChapter() == verse.getChapter() && other.getVerse() == verse.getVerse()) {
                return other.getText();
            }
        }
        return null;
    }

    /** A row: its verse and views under the names those lists read. */
    public static class NoteHolder extends RecyclerView.ViewHolder {

        /**
         * Three sets of names for the same numbers. setVerse writes all of them together, so any
         * of them can be read.
         */
        public int book, chapter, verse;
        public int bookNumber, chapterNumber, verseNumber, bookId;
        /** The book's name. */
        public final TextView bookView, bookNameView, tvNote;
        /** The verse's text. */
        public final TextView verseView, verseTextView, tvVerses;
        /** The user's note. */
        public final TextView noteView;
        final View referenceView;
        final TextView placeView, altView;

        public NoteHolder(View row) {
            super(row);
            referenceView = row.findViewById(R.id.marked_reference);
            bookView = row.findViewById(R.id.marked_book);
            // This and the next field are the same TextView as bookView, not separate views.
            bookNameView = bookView;
            tvNote = bookView;
            placeView = row.findViewById(R.id.marked_place);
            verseView = row.findViewById(R.id.marked_text);
            verseTextView = verseView;
            tvVerses = verseView;
            altView = row.findViewById(R.id.marked_alt_text);
            noteView = row.findViewById(R.id.marked_note);
        }

        void setVerse(int book, int chapter, int verse) {
            // Chained assignment: setVerse(43, 3, 16) leaves book, bookNumber and bookId at 43,
            // chapter and chapterNumber at 3, and verse and verseNumber at 16.
            this.book = bookNumber = bookId = book;
            this.chapter = chapterNumber = chapter;
            this.verse = verseNumber = verse;
        }
    }

    public interface OnItemClick {
        void onItem(int position, View view, NoteHolder holder);
    }

    public interface OnItemLongClick {
        boolean onItem(int position, View view, NoteHolder holder);
    }

    public interface OnNoteClick {
        void onNote(int mode, int book, int chapter, int verse);
    }
}
