/*
 * Binds chapter numbers to a RecyclerView, one chapter_item cell each, and tells an optional
 * listener the tapped position and chapter. The cell whose number equals the selected chapter gets
 * the selected drawable and white text; every other cell gets the plain drawable and
 * chapter_color. Both setters rebind all cells, so a change shows at once. The field holds the
 * list it was given, so changes to that list show at the next rebind.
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

import biblia.de.estudio.reina.valera.R;

/**
 * The chapter numbers of a book in a RecyclerView grid (DerribSenta); the selected chapter is
 * shaded. AquestBichr's GridView takes {@link ChapterGridAdapter}.
 */
public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.Holder> {

    public interface OnChapterClickListener {
        void onChapterClick(int position, int chapter);
    }

    private final Context context;
    private final ArrayList<Integer> chapters;
    /**
     * A chapter number, not a position: with chapters 1 to 50, the cell at position 2 is selected
     * when this is 3.
     */
    private int selectedChapter;
    private Typeface typeface;
    private OnChapterClickListener listener;

    public ChapterAdapter(Context context, ArrayList<Integer> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    public void setOnChapterClickListener(OnChapterClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedChapter(int chapter) {
        selectedChapter = chapter;
        notifyDataSetChanged();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.chapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int chapter = chapters.get(position);
        // Both the background and the text colour are set on every bind, so a recycled cell never
        // keeps the selected look.
        boolean selected = chapter == selectedChapter;
        holder.chapterText.setText(String.valueOf(chapter));
        holder.chapterText.setBackgroundResource(selected ? R.drawable.equal_corner_low_selectedt : R.drawable.equal_corner_low_chapter);
        holder.chapterText.setTextColor(ContextCompat.getColor(context, selected ? android.R.color.white : R.color.chapter_color));
        if (typeface != null) holder.chapterText.setTypeface(typeface);
        // The position is read at tap time. NO_POSITION, which a row being removed reports, is
        // skipped.
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onChapterClick(at, chapters.get(at));
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView chapterText;

        Holder(View view) {
            super(view);
            chapterText = view.findViewById(R.id.chapterTextView);
        }
    }
}
