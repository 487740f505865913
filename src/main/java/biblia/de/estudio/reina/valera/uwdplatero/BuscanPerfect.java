/*
 * List preference that opens its own single-choice dialog in place of the default one. The check
 * mark of the current entry is tinted in the stored accent color and all others in uncheckedTint.
 * Choosing a row stores its entry value when the change listener accepts it. The open dialog is
 * tracked, so a new tap or detaching the preference closes it.
 */
package biblia.de.estudio.reina.valera.uwdplatero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;

import util.AppUtils;

import common.ColorIds;
import common.LayoutIds;
import common.StringIds;
import common.StyleIds;

public class BuscanPerfect extends ListPreference {

    private final AppUtils colorHelper = AppUtils.wderraMisera;
    /**
     * The dialog from the latest tap, closed on the next tap and on detach.
     */
    private AlertDialog activeDialog;

    public BuscanPerfect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onChoiceSelected(CharSequence[] entryValues, DialogInterface di, int which) {
        // The value is stored only when callChangeListener accepts it; the dialog closes either way.
        if(callChangeListener(entryValues[which].toString())) setValue(entryValues[which].toString());
        di.dismiss();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();
        // Without both entries and values there is nothing to show, so a tap does nothing.
        if (entries == null || entryValues == null) return;
        final int selectedColor = colorHelper.getStoredColor(context,"htocanNaciese");
        final int normalColor = ContextCompat.getColor(context, ColorIds.uncheckedTint);
        // With no matching value, findIndexOfValue returns -1, so the first row gets the accent
        // tint, while the dialog itself, given the raw -1, checks no row.
        final int checkedIndex = Math.max(0, findIndexOfValue(getValue()));
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, LayoutIds.checkedListItem, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.checkedListItem, parent, false);
                }
                CheckedTextView textView = convertView.findViewById(android.R.id.text1);
                if(textView != null) {
                    textView.setText(getItem(position));
                    // Rows are recycled, so both branches set the tint; otherwise a reused view
                    // could keep another row's accent.
                    if(position == checkedIndex) textView.setCheckMarkTintList(ColorStateList.valueOf(selectedColor));
                    else textView.setCheckMarkTintList(ColorStateList.valueOf(normalColor));
                }
                return convertView;
            }
        };
        if(activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();

        AlertDialog listDialog = new AlertDialog.Builder(context, StyleIds.dialogTheme)
                .setTitle(getTitle())
                .setSingleChoiceItems(adapter, findIndexOfValue(getValue()), (di, which) -> onChoiceSelected(entryValues, di, which))
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();
        activeDialog = listDialog;

        // A finishing or destroyed Activity gets no dialog; a context that is not an Activity
        // shows it directly.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                listDialog.show();
                colorHelper.styleDialog(context, listDialog);
            }
        } else {
            listDialog.show();
            colorHelper.styleDialog(context, listDialog);
        }

        // Over-scroll effects are switched off on the dialog's list when that list exists.
        ListView lv = listDialog.getListView();
        if(lv != null) lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }
}
