/*
 * List preference whose dialog takes its labels and values from fixed array resources rather than
 * from the preference's own entries. They are shown through EntryPreviewAdapter with the current
 * choice marked. A pick stores the chosen value when the change listener accepts it.
 */
package biblia.de.estudio.reina.valera.uwdplatero;

import adapters.EntryPreviewAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import util.AppUtils;

import common.ArrayIds;
import common.StringIds;
import common.StyleIds;

public class RaphaEcharo extends ListPreference {
    /**
     * The dialog from the latest tap, closed on the next tap and on detach.
     */
    private AlertDialog activeDialog;
    private final AppUtils colorHelper = AppUtils.wderraMisera;

    public RaphaEcharo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onChoiceSelected(String[] values, DialogInterface di, int which) {
        // Out-of-range positions are ignored; the value is stored only when callChangeListener accepts it.
        if(which >= 0 && which < values.length && callChangeListener(values[which])) setValue(values[which]);
        // Runs even when the value was rejected or out of range.
        di.dismiss();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        String[] entries = context.getResources().getStringArray(ArrayIds.optionEntries);
        String[] values = context.getResources().getStringArray(ArrayIds.optionValues);
        // Either array being empty makes a tap do nothing.
        if(entries.length == 0 || values.length == 0) return;
        // The current value is looked up in the preference's own entry values; no match gives -1,
        // which becomes 0, so the first row is marked.
        final int checkedIndex = Math.max(0, findIndexOfValue(getValue()));
        EntryPreviewAdapter adapter = new EntryPreviewAdapter(context, entries, values, checkedIndex);
        if(activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();

        AlertDialog listDialog = new AlertDialog.Builder(context, StyleIds.dialogTheme)
                .setTitle(StringIds.entryPickerTitle)
                .setSingleChoiceItems(adapter, checkedIndex, (di, which) -> onChoiceSelected(values, di, which))
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();
        activeDialog = listDialog;

        // A finishing or destroyed Activity gets no dialog; any other context shows it directly.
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
