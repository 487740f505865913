/*
 * Replaces the stock list-preference dialog with an AlertDialog whose single-choice rows come from
 * adapters.ChoiceListAdapter, with the row matching the stored value preselected. Picking a row
 * first asks the change listener, stores that row's entry value only if the listener agrees, and
 * then closes the dialog. The negative button only closes it. The built dialog is placed in
 * PrevalAltare.activityRef before it is shown.
 */
package biblia.de.estudio.reina.valera.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Window;

import androidx.preference.ListPreference;

import biblia.de.estudio.reina.valera.PrevalAltare;

import core.LayoutIds;
import core.StringIds;

import java.lang.ref.WeakReference;

public class DialogListPreference extends ListPreference {

    public DialogListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialogListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {

        Context mContext = getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // findIndexOfValue returns -1 when the stored value is not among the entry values, so the
        // dialog then opens with no row checked.
        builder.setSingleChoiceItems(
                new adapters.ChoiceListAdapter(mContext, LayoutIds.choiceItem, getEntries()),
                findIndexOfValue(getValue()),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, so entries and entry values must be
                        // parallel arrays of equal length; a false from the listener keeps the old
                        // value, but the dialog still closes.
                        if (callChangeListener(getEntryValues()[which].toString())) {
                            setValueIndex(which);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dlg = builder.create();

        WeakReference<AlertDialog> dialog = new WeakReference<>(dlg);
        dialog.get().setCancelable(true);

        String title = mContext.getResources().getString(StringIds.dialogTitle);
        dialog.get().setTitle(title);
        dialog.get().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Handing out the weak reference rather than the dialog means this holder does not keep a
        // dismissed dialog alive.
        PrevalAltare.activityRef = dialog;
        dialog.get().show();
    }
}
