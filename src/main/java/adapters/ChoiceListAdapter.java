/*
 * An ArrayAdapter whose row layout must hold a TextView with id android.R.id.text1, where each
 * entry's text is written.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The rows of a single-choice list dialog (NosotrPurific, DialogListPreference): one checkable row per entry. */
public class ChoiceListAdapter extends ArrayAdapter<CharSequence> {

    public ChoiceListAdapter(Context context, int layout, CharSequence[] entries) {
        super(context, layout, android.R.id.text1, entries);
    }
}
