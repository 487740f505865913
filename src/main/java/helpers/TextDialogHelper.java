/*
 * Shows HTML text in a scrolling dialog with an OK button, in the given typeface at 18sp with 20dp
 * padding, and makes its links tappable. The dialog is always built and returned, but shown only
 * while the activity is not finishing.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;


/** Shows a verse, header or comment whole in a dialog (the reader's "view text"). */
public enum TextDialogHelper {
    wderraMisera;

    public AlertDialog show(Context context, Activity activity, String text, Typeface typeface) {
        TextView view = new TextView(context);
        // Converts 20dp to pixels, so a density of 2.0 gives 40px.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(18);
        view.setTypeface(typeface);
        view.setText(Html.fromHtml(text));
        // Links produced by Html.fromHtml respond to taps only with this movement method.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(context);
        scroll.addView(view);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(scroll).setPositiveButton(android.R.string.ok, null).create();
        // Showing a dialog over a finishing activity can throw a BadTokenException.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
