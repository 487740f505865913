/*
 * Holds one chapter's verses twice: allVerses is the full list, and verses is what is shown.
 * verses starts as the same list and is replaced by the filter's results. The ListView path
 * (getView) and the RecyclerView path (the inner Rows) both read verses, and notifyDataSetChanged
 * is overridden to refresh both at once. Display switches, headers and parallel verses are set
 * through configure, setNotes and setSpeaking, which redraw nothing, so a redraw must follow them.
 * The text size is read from the default preferences at every bind, and a registered listener
 * redraws when it changes.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import biblia.de.estudio.reina.valera.R;
import models.Verse;
import util.ResourceCache;
import util.SwipeGestureDetector;
import util.UiHelper;

/**
 * The verses of a chapter, one row each (layout item_verse), for both readers. LibradoReban shows
 * them in a ListView: this class is its adapter, fills the row's {@link ViewHolder} and lets the
 * screen style the row in its own getView. FornicaMiser shows them in a RecyclerView: {@link #getRows()}
 * is that adapter, which binds the whole row from {@link #configure} and reports taps to the
 * listeners the screen sets. Both follow the text size chosen in dialogs.TextSizeDialog.
 */
public class VerseAdapter extends BaseAdapter implements Filterable {

    /** The text size in sp, in the default preferences (dialogs.TextSizeDialog). */
    public static final String TEXT_SIZE = "pref_text_size";

    protected final Context context;
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Never replaced. The filter always searches this whole list, so a new query does not narrow
     * the previous result.
     */
    private final ArrayList<Verse> allVerses;
    /**
     * The list both paths show. It is the same object as allVerses until a filter publishes a new
     * one.
     */
    private ArrayList<Verse> verses;
    private final SharedPreferences settings;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * passed inline could be collected and stop redrawing on a size change.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sizeListener = (prefs, key) -> {
        if (TEXT_SIZE.equals(key)) notifyDataSetChanged();
    };
    /**
     * Inner, not static, so it reads this adapter's verses, flags and listeners.
     */
    private final Rows rows = new Rows();
    private Typeface typeface;
    private Filter filter;

    /**
     * All four switches start on, so rows show everything until configure is called.
     */
    private boolean showComments = true;
    private boolean showNotes = true;
    private boolean showNumbers = true;
    private boolean showExtras = true;
    /**
     * Together with verseNumber, picks the target row that bind shades.
     */
    private int dailyFlag;
    private int verseNumber;
    private String launchSource;
    private boolean speaking;
    private CharSequence bookHeader;
    private CharSequence verseHeader;
    /**
     * A raw list of Verse, matched to rows by verse number in altTextOf.
     */
    private ArrayList notes;

    private OnVerseClickListener verseClickListener;
    private OnVerseLongClickListener verseLongClickListener;
    private OnMenuClickListener menuClickListener;
    private OnNotesClickListener notesClickListener;
    private OnMarkListener markListener;
    private OnHeaderLongClickListener headerLongClickListener;
    private OnTextLongClickListener textLongClickListener;

    /** LibradoReban's list adapter. */
    public VerseAdapter(Context context, ArrayList list) {
        // A null activity means no context menus are registered for the rows.
        this(context, null, list);
    }

    /** FornicaMiser's: the rows' menus are the activity's context menus. */
    public VerseAdapter(Context context, Activity activity, ArrayList list) {
        this.context = context;
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so the counts are 0 rather than failing.
        this.allVerses = list != null ? list : new ArrayList<>();
        this.verses = this.allVerses;
        this.settings = PreferenceManager.getDefaultSharedPreferences(context);
        this.settings.registerOnSharedPreferenceChangeListener(sizeListener);
        // The cache is loaded before its typeface is read.
        ResourceCache.getInstance().load(context);
        this.typeface = ResourceCache.getInstance().getTypeface();
    }

    private float textSize() {
        // Stored as an int in sp; the value is 18 when it was never set.
        return settings.getInt(TEXT_SIZE, 18);
    }

    @Override
    public int getCount() {
        return verses.size();
    }

    @Override
    public Object getItem(int position) {
        return verses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after filtering the same id can name a different verse.
        return position;
    }

    /** A row with its holder as tag; the verse's data and text are filled, the rest is the screen's. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A recycled row is reused only if its tag is this adapter's ViewHolder; any other view is
        // replaced by a fresh inflate.
        if (row == null || !(row.getTag() instanceof ViewHolder)) {
            row = inflater.inflate(R.layout.item_verse, parent, false);
            holder = new ViewHolder();
            holder.bookPrefaceText = row.findViewById(R.id.row_header_first);
            holder.chapterPrefaceText = row.findViewById(R.id.row_header_second);
            holder.numberText = row.findViewById(R.id.verse_number);
            holder.verseText = row.findViewById(R.id.verse_text);
            holder.menuIcon = row.findViewById(R.id.verse_menu);
            holder.extraText = row.findViewById(R.id.verse_extra);
            holder.sideText = row.findViewById(R.id.verse_side);
            holder.commentText = row.findViewById(R.id.verse_footnote);
            holder.noteText = row.findViewById(R.id.verse_note);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        Verse verse = verses.get(position);
        // The holder keeps the verse's data, so the screen's own getView can style the row without
        // reading the list again.
        holder.book = verse.getBook();
        holder.chapter = verse.getChapter();
        holder.verse = verse.getVerse();
        holder.highlight = verse.getHighlight();
        // Reset on every bind, so a recycled row does not carry the last verse's flag.
        holder.italic = false;
        holder.note = verse.getNote();
        holder.sideNote = verse.getComment();
        holder.text = verse.getText();
        holder.comment = verse.getFootnote();
        // The screen sets the text's style (italic) after this, in the default font: the span puts the
        // chosen font back over that style.
        SpannableString text = new SpannableString(verse.getText() != null ? verse.getText() : "");
        text.setSpan(new TypefaceSpan(UiHelper.wderraMisera.getFontName(context)), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.verseText.setText(text);
        holder.verseText.setTypeface(typeface);
        holder.verseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize());
        return row;
    }

    /** Keeps the verses whose text holds the words typed in the search box (any case). */
    @Override
    public Filter getFilter() {
        // Created once and reused, so every call shares one filter.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<Verse> found = new ArrayList<>();
                    // Both sides are lower-cased with Locale.ROOT, so matching does not depend on
                    // the device's language: the query "Luz" matches a verse holding "luz".
                    String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                    for (Verse verse : allVerses) {
                        // An empty or null query keeps every verse, in a new list. Verses with
                        // null text never match a non-empty query.
                        if (query.isEmpty() || (verse.getText() != null && verse.getText().toLowerCase(Locale.ROOT).contains(query))) {
                            found.add(verse);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // From here on, both paths and updateVerse work on the filtered list.
                    verses = (ArrayList<Verse>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        // The ListView's observers are told first, then the RecyclerView's, so whichever path is
        // in use sees the change.
        super.notifyDataSetChanged();
        rows.notifyDataSetChanged();
    }

    /** The RecyclerView adapter of the same verses (FornicaMiser). */
    public Rows getRows() {
        return rows;
    }

    /**
     * Only the RecyclerView rows are told; a ListView showing this adapter is not refreshed.
     */
    public void notifyItemChanged(int position) {
        rows.notifyItemChanged(position);
    }

    /** FornicaMiser's display switches, its target verse and the chapter's headers. */
    public void configure(boolean showComments, boolean showNotes, boolean showNumbers, boolean showExtras, int dailyFlag,
            int verseNumber, int modType, String launchSource, boolean speaking, CharSequence bookHeader, CharSequence verseHeader) {
        // Only stores the values; no row is redrawn until notifyDataSetChanged.
        this.showComments = showComments;
        this.showNotes = showNotes;
        this.showNumbers = showNumbers;
        this.showExtras = showExtras;
        this.dailyFlag = dailyFlag;
        this.verseNumber = verseNumber;
        this.launchSource = launchSource;
        this.speaking = speaking;
        this.bookHeader = bookHeader;
        this.verseHeader = verseHeader;
    }

    /** The parallel verses shown under each verse (may be null). */
    public void setNotes(ArrayList notes) {
        this.notes = notes;
    }

    /** While the chapter is read aloud its headers are hidden. */
    public void setSpeaking(boolean speaking) {
        // Only stores the value; the headers change at the next bind.
        this.speaking = speaking;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    /** Redraws the verse with this number after its marks changed. */
    public void updateVerse(int number, Verse verse) {
        // Searches the shown list by verse number alone and stops at the first match: with verses
        // 1 to 30 shown, updateVerse(7, v) puts v at position 6 and rebinds that row. A null verse
        // rebinds without replacing, and a number not shown does nothing. Only the RecyclerView
        // rows are told.
        for (int i = 0; i < verses.size(); i++) {
            if (verses.get(i).getVerse() == number) {
                if (verse != null) verses.set(i, verse);
                rows.notifyItemChanged(i);
                return;
            }
        }
    }

    public void setOnVerseClickListener(OnVerseClickListener listener) {
        verseClickListener = listener;
    }

    public void setOnVerseLongClickListener(OnVerseLongClickListener listener) {
        verseLongClickListener = listener;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        menuClickListener = listener;
    }

    public void setOnNotesClickListener(OnNotesClickListener listener) {
        notesClickListener = listener;
    }

    public void setOnMarkListener(OnMarkListener listener) {
        markListener = listener;
    }

    public void setOnHeaderLongClickListener(OnHeaderLongClickListener listener) {
        headerLongClickListener = listener;
    }

    public void setOnTextLongClickListener(OnTextLongClickListener listener) {
        textLongClickListener = listener;
    }

    /**
     * A parallel verse with the same verse number wins and gives its alt text, or else its text;
     * book and chapter are not compared. Without notes, or with no match, the verse's own alt text
     * is used.
     */
    private String altTextOf(Verse verse) {
        if (notes != null) {
            for (Object item : notes) {
                Verse other = (Verse) item;
                if (other.getVerse() == verse.getVerse()) {
                    return other.getAltText() != null ? other.getAltText() : other.getText();
                }
            }
        }
        return verse.getAltText();
    }

    /**
     * Hides the view as GONE, taking no space, when it is not shown or the text is null or empty.
     * The old text stays in the view but is not visible.
     */
    private static void showText(TextView view, CharSequence text, boolean shown) {
        if (shown && text != null && text.length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void bind(VerseHolder holder, int position) {
        Verse verse = verses.get(position);
        // Stored for the listeners made in onCreateViewHolder, which read these fields at tap
        // time.
        holder.book = verse.getBook();
        holder.chapter = verse.getChapter();
        holder.verse = verse.getVerse();
        holder.text = verse.getText();
        holder.numberView.setText(String.valueOf(verse.getVerse()));
        // INVISIBLE, not GONE, keeps the number's space, so the verse texts stay aligned when
        // numbers are off.
        holder.numberView.setVisibility(showNumbers ? View.VISIBLE : View.INVISIBLE);
        holder.verseView.setText(verse.getText());
        holder.verseView.setTypeface(typeface);
        holder.verseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize());
        // Headers go only on the row of verse 1.
        boolean first = verse.getVerse() == 1;
        showText(holder.bookHeaderView, bookHeader, first && !speaking);
        showText(holder.verseHeaderView, verseHeader, first && !speaking);
        showText(holder.commentView, verse.getComment(), showComments);
        // The footnote shares the comment switch.
        showText(holder.labelView, verse.getFootnote(), showComments);
        showText(holder.noteView, verse.getNote(), showNotes);
        showText(holder.altVerseView, altTextOf(verse), showExtras);
        // The target is shaded only when dailyFlag is 1 or launchSource is "Search": with
        // verseNumber 5 and dailyFlag 1, verse 5 is shaded. With dailyFlag 0 and any other source,
        // no row is a target.
        boolean target = verse.getVerse() == verseNumber && (dailyFlag == 1 || "Search".equals(launchSource));
        // A user highlight wins over the target shade. Either way a colour is always set, so a
        // recycled row loses the last one.
        if (verse.getHighlight() != 0) {
            holder.itemView.setBackgroundColor(UiHelper.wderraMisera.shownColor(context, verse.getHighlight()));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, target ? R.color.color_disabled : R.color.color_background));
        }
    }

    /** FornicaMiser's rows. */
    public class Rows extends RecyclerView.Adapter<VerseHolder> {

        @Override
        public VerseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Listeners are set once per holder and read the holder's fields or position when the
            // tap happens, so they follow whatever verse was last bound.
            VerseHolder holder = new VerseHolder(inflater.inflate(R.layout.item_verse, parent, false));
            View row = holder.itemView;
            // Context menus are registered only through FornicaMiser's constructor, which passes
            // an activity.
            if (activity != null) {
                activity.registerForContextMenu(row);
                activity.registerForContextMenu(holder.menuView);
                activity.registerForContextMenu(holder.bookHeaderView);
                activity.registerForContextMenu(holder.verseHeaderView);
                activity.registerForContextMenu(holder.commentView);
                activity.registerForContextMenu(holder.altVerseView);
            }
            row.setOnClickListener(v -> {
                int position = holder.getBindingAdapterPosition();
                // NO_POSITION, which a row being removed reports, is dropped.
                if (verseClickListener != null && position != RecyclerView.NO_POSITION) {
                    verseClickListener.onVerseClick(position, row, holder);
                }
            });
            // Without a listener this returns false, so the press goes on to the row's registered
            // context menu, if any.
            row.setOnLongClickListener(v -> verseLongClickListener != null
                    && verseLongClickListener.onVerseLongClick(holder.getBindingAdapterPosition(), row, holder));
            holder.menuView.setOnClickListener(v -> {
                if (menuClickListener != null) menuClickListener.onMenuClick(v, holder);
            });
            holder.noteView.setOnClickListener(v -> {
                if (notesClickListener != null) notesClickListener.onNotesClick(holder.book, holder.chapter, holder.verse);
            });
            holder.altVerseView.setOnClickListener(v -> {
                if (markListener != null) {
                    // The text passed is what the extra line shows now, as last bound from
                    // altTextOf.
                    markListener.onMarkVerse(holder.getBindingAdapterPosition(), row, holder.book, holder.chapter, holder.verse,
                            String.valueOf(holder.altVerseView.getText()));
                }
            });
            holder.altVerseView.setOnLongClickListener(v -> markListener != null && markListener.onVerseLongPress(row, holder));
            // true for the book header and false for the verse header, so one listener serves
            // both.
            holder.bookHeaderView.setOnLongClickListener(v -> headerLongClickListener != null
                    && headerLongClickListener.onHeaderLongClick(v, true, holder));
            holder.verseHeaderView.setOnLongClickListener(v -> headerLongClickListener != null
                    && headerLongClickListener.onHeaderLongClick(v, false, holder));
            holder.commentView.setOnLongClickListener(v -> textLongClickListener != null && textLongClickListener.onTextLongClick(v, holder));
            return holder;
        }

        @Override
        public void onBindViewHolder(VerseHolder holder, int position) {
            bind(holder, position);
        }

        @Override
        public int getItemCount() {
            // The same list as getCount, so both paths agree after filtering.
            return verses.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView list) {
            // Only reached when a RecyclerView takes these rows.
            SwipeGestureDetector.watchRows(list);
        }
    }

    /** LibradoReban's row: the views it styles and the verse they show. */
    public static class ViewHolder {
        /**
         * The field names differ from VerseHolder's: commentText is the verse_footnote view and
         * sideText the verse_side view.
         */
        public TextView verseText, numberText, commentText, noteText, sideText, chapterPrefaceText, bookPrefaceText, extraText;
        public ImageView menuIcon;
        /**
         * Filled by getView from the verse; the screen acts on highlight and italic.
         */
        public int book, chapter, verse, highlight;
        public boolean italic;
        public String note, sideNote, text;
        public CharSequence comment;
    }

    /** FornicaMiser's row. */
    public static class VerseHolder extends RecyclerView.ViewHolder {
        public int book, chapter, verse;
        public String text;
        /**
         * Here commentView is verse_comment and labelView is verse_footnote, the view that
         * ViewHolder calls commentText.
         */
        public final TextView verseView, altVerseView, commentView, labelView, verseHeaderView, bookHeaderView;
        final TextView numberView, noteView;
        final ImageView menuView;

        VerseHolder(View row) {
            super(row);
            bookHeaderView = row.findViewById(R.id.row_header_first);
            verseHeaderView = row.findViewById(R.id.row_header_second);
            commentView = row.findViewById(R.id.verse_comment);
            numberView = row.findViewById(R.id.verse_number);
            verseView = row.findViewById(R.id.verse_text);
            menuView = row.findViewById(R.id.verse_menu);
            altVerseView = row.findViewById(R.id.verse_extra);
            labelView = row.findViewById(R.id.verse_footnote);
            noteView = row.findViewById(R.id.verse_note);
        }
    }

    public interface OnVerseClickListener {
        void onVerseClick(int position, View row, VerseHolder holder);
    }

    public interface OnVerseLongClickListener {
        /**
         * Returning true consumes the press; false lets any registered context menu open.
         */
        boolean onVerseLongClick(int position, View row, VerseHolder holder);
    }

    public interface OnMenuClickListener {
        void onMenuClick(View view, VerseHolder holder);
    }

    public interface OnNotesClickListener {
        void onNotesClick(int book, int chapter, int verse);
    }

    public interface OnMarkListener {
        /**
         * Called on a tap on the extra line; onVerseLongPress is called on a long press of it.
         */
        void onMarkVerse(int position, View row, int book, int chapter, int verse, String text);

        boolean onVerseLongPress(View row, VerseHolder holder);
    }

    public interface OnHeaderLongClickListener {
        boolean onHeaderLongClick(View view, boolean isBookHeader, VerseHolder holder);
    }

    public interface OnTextLongClickListener {
        boolean onTextLongClick(View view, VerseHolder holder);
    }
}
