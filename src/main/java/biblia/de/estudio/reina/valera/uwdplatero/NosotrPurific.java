/*
 * List preference that shows its entries in a custom single-choice dialog built on
 * ChoiceListAdapter, titled from a fixed string rather than the preference title. A pick stores
 * the entry's index when the change listener accepts it. The dialog is also published through
 * PrevalAltare.activityRef as a weak reference, so holding it there does not keep the dialog
 * alive.
 */
package biblia.de.estudio.reina.valera.uwdplatero;

import adapters.ChoiceListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import biblia.de.estudio.reina.valera.PrevalAltare;

import util.AppUtils;

import java.lang.ref.WeakReference;

import common.LayoutIds;
import common.StringIds;
import common.StyleIds;

public class NosotrPurific extends ListPreference {
    private final AppUtils colorHelper = AppUtils.wderraMisera;
    /**
     * The dialog from the latest tap, closed by the next tap and on detach.
     */
    private AlertDialog activeDialog;

    /**
     * Constructor for instances built in code; without attributes, the entries must be set before
     * a tap, or onClick returns early.
     */
    public NosotrPurific(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, StyleIds.dialogTheme);
        // The old dialog is closed before the entries check, so a tap with no entries still closes
        // it.
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        CharSequence[] entries = getEntries();
        if(entries == null || entries.length == 0) return;
        ChoiceListAdapter adapter = new ChoiceListAdapter(context, LayoutIds.choiceListItem, entries);
        builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int position) {
                // Values are read when the row is clicked, and positions beyond them are ignored
                // while the dialog still closes.
                CharSequence[] entryValues = getEntryValues();
                if(entryValues != null && position >= 0 && position < entryValues.length) {
                    String clickedValue = entryValues[position].toString();
                    // The index is stored only when callChangeListener accepts the value.
                    if(callChangeListener(clickedValue)) setValueIndex(position);
                }
                if(di != null) di.dismiss();
            }
        })
        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setTitle(context.getResources().getString(StringIds.selectionTitle));
        PrevalAltare.activityRef = new WeakReference<>(dialog);

        activeDialog = dialog;
        // On a finishing or destroyed Activity, the dialog is created and recorded but not shown.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
                colorHelper.styleDialog(context, dialog);
            }
        } else {
            dialog.show();
            colorHelper.styleDialog(context, dialog);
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

    public NosotrPurific(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NosotrPurific(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
