/*
 * Feeds a GridView one chapter_item cell per chapter number and writes only the number into each
 * cell. A cell is inflated once and keeps its ViewHolder as tag, so later calls with a recycled
 * view skip the lookup of its TextView.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import biblia.de.estudio.reina.valera.R;

/**
 * The chapter numbers of a book in a GridView (AquestBichr, which shades the cells itself). Each
 * cell's tag is its ViewHolder. DerribSenta's RecyclerView takes {@link ChapterAdapter}.
 */
public class ChapterGridAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Integer> chapters;

    public ChapterGridAdapter(Context context, ArrayList<Integer> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Integer getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the chapter number itself, not the position: for chapters [1, 2, 3], position
        // 0 has id 1.
        return chapters.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chapter_item, parent, false);
            holder = new ViewHolder();
            holder.chapterText = convertView.findViewById(R.id.chapterTextView);
            convertView.setTag(holder);
        } else {
            // Every view this adapter hands out was inflated above with its ViewHolder tag, so the
            // cast holds for views the grid returns.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.chapterText.setText(String.valueOf(chapters.get(position)));
        return convertView;
    }

    public static class ViewHolder {
        public TextView chapterText;
    }
}
