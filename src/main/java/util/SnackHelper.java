/*
 * Shows a text as a Snackbar on the given root view, with a long or a short duration.
 */
package util;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short messages at the bottom of a screen (Toaster, SnackbarHelper, Notifier, Messages). The
 * kind (0 copy, 1 favourite, 2 note or notice, 3 highlight, 4 speech) is the message's subject.
 */
public enum SnackHelper {
    pcompeRompie,
    wderraMisera;

    /** Shows the text over the root view for "SHORT" or "LONG". */
    public void show(Context context, View root, String text, String length, int kind) {
        // A null root shows nothing.
        if (root == null) return;
        // Only the exact string "LONG" gives the long duration. "SHORT", null or any other value
        // gives the short one.
        Snackbar.make(root, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }
}
