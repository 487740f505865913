/*
 * Shows the font entries in a choice list, each row's text set in the typeface
 * UiHelper.wderraMisera gives for the value at the same index.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import common.LayoutIds;

import util.UiHelper;

/** The font choices (RaphaEcharo): each entry is written in the font its value names. */
public class EntryPreviewAdapter extends ArrayAdapter<String> {

    private final String[] values;

    public EntryPreviewAdapter(Context context, String[] entries, String[] values, int checkedIndex) {
        super(context, LayoutIds.choiceListItem, android.R.id.text1, entries);
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // values must be at least as long as entries, because every row reads the value at its own
        // position.
        row.setTypeface(UiHelper.wderraMisera.getTypeface(values[position]));
        return row;
    }
}
