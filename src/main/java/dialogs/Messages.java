/*
 * Shows a titled message whose OK button only closes it, and returns the dialog so the caller can
 * dismiss it.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/** A message with a title and an OK button (the settings screens' "Config" message). */
public final class Messages {

    public static AlertDialog show(Context context, String message, String title) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
