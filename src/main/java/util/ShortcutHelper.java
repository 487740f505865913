/*
 * Asks the launcher to pin a home-screen shortcut that starts the app's launch activity. The app's
 * version code is recorded once a request is accepted, so the request is made at most once per
 * version unless the caller asks for a repeat.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import biblia.de.estudio.reina.valera.R;
import core.BaseActivity;

/**
 * The app's home-screen shortcut (DerribSenta's shortcutHelper, AquestBichr's modeManager): the
 * launcher is asked to pin one, once per app version (pref shorcutInstalled holds that version).
 */
public enum ShortcutHelper {
    wderraMisera;

    /** Asks the launcher to pin the shortcut; with repeat false, not again in the same version. */
    public void createShortcut(Context context, boolean repeat) {
        SharedPreferences prefs = context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE);
        int version = UiHelper.wderraMisera.getVersionCode(context);
        // contains is needed because getVersionCode returns 0 when the package can't be read. With
        // no stored value, getInt's default 0 would match version 0 and skip the first request.
        if (!repeat && prefs.contains("shorcutInstalled") && prefs.getInt("shorcutInstalled", 0) == version) return;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent or launcher support nothing is asked and nothing is stored, so
        // the next call tries again.
        if (launch == null || !ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return;
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "app")
                .setShortLabel(context.getString(R.string.app_name))
                .setIntent(launch.setAction(Intent.ACTION_MAIN))
                .build();
        // The version is stored only when requestPinShortcut returns true, so a refused request is
        // tried again on the next call.
        if (ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            prefs.edit().putInt("shorcutInstalled", version).apply();
        }
    }

    public void setActive(Context context, boolean repeat) {
        createShortcut(context, repeat);
    }
}
