/*
 * Gathers stateless helpers the screens share: preferences access, colour arithmetic, file reading
 * and deletion, locale switching, random reminder texts, crash reporting and the key of the data
 * files. Several methods only forward to UiHelper.wderraMisera. The key comes from three calls
 * made in order: getKeySeed gives the seed, buildKey hashes it, and decrypt runs the stored
 * constant through HMAC under that hash.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;

import androidx.preference.PreferenceManager;

/**
 * The app's general helper (preferences, files, key, messages). The screens name it also
 * helpers.AppUtils, common.AppUtils, utils.AppUtils, util.PrefsHelper and util.Utils.
 */
public enum AppUtils {
    wderraMisera;

    /**
     * Whether the ad-consent form must be asked for. No consent service runs in this build, so it
     * never is.
     */
    public static boolean isConsentRequired(Context context) {
        return false;
    }

    /** Loads the default preferences file off the main thread, so the first screen finds it read. */
    public void preload(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The app's own preferences file (core.BaseActivity's prefs). */
    public SharedPreferences getPreferences(Context context) {
        // This is always the private file named by core.BaseActivity.PREFS_NAME, not the default
        // preferences file that preload reads.
        return context.getSharedPreferences(core.BaseActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A colour the user picked in the settings, or the default accent. */
    public int getStoredColor(Context context, String key) {
        return UiHelper.wderraMisera.getThemeColor(context, key);
    }

    public void showToast(Context context, String text, int duration, int gravity) {
        UiHelper.wderraMisera.showToast(context, text, duration, gravity);
    }

    /** A shown dialog's buttons take the accent colour. */
    public void styleDialog(Context context, AlertDialog dialog) {
        // The colour stored under the key htocanNaciese is used; getButton returns null until the
        // dialog is shown, hence the null check.
        int accent = getStoredColor(context, "htocanNaciese");
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTextColor(accent);
        }
    }

    /** The colour with amount added to each of red, green and blue (kept within 0..255). */
    public static int shiftColor(int color, int amount) {
        // Alpha is kept. Example: (200, 250, 10) shifted by 20 gives (220, 255, 30), with green
        // clamped; a negative amount darkens the colour.
        return Color.argb(Color.alpha(color), channel(Color.red(color) + amount),
                channel(Color.green(color) + amount), channel(Color.blue(color) + amount));
    }

    private static int channel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Whether red, green and blue each differ by no more than tolerance. */
    public boolean isSimilarColor(int first, int second, int tolerance) {
        // Alpha is ignored; with tolerance 10, red 100 matches red 108 but not red 111.
        return Math.abs(Color.red(first) - Color.red(second)) <= tolerance
                && Math.abs(Color.green(first) - Color.green(second)) <= tolerance
                && Math.abs(Color.blue(first) - Color.blue(second)) <= tolerance;
    }

    /** Whether the file dir + name + "." + ext exists. */
    public boolean fileExists(String dir, String name, String ext) {
        // File(dir, child) inserts the separator itself, unlike buildPath, which expects dir to
        // end with one.
        return new java.io.File(dir, name + "." + ext).exists();
    }

    /** Whether the user's ad consent is known to allow ads (status 1 or 3); else the default. */
    public boolean isEnabled(Context context, SharedPreferences prefs, boolean defaultValue) {
        int status = prefs.getInt("consentStatus", 0);
        // Example: 0 (never stored) gives defaultValue, 1 or 3 give true, and 2 or any other
        // stored value gives false.
        return status == 0 ? defaultValue : status == 1 || status == 3;
    }

    /** After a change of Bible (by the sepamoshjcv screens) the marker it left is cleared, so this runs once. */
    public void migratePrefs(Context context, SharedPreferences prefs) {
        prefs.edit().putString("santesParcia", "").apply();
    }

    /** dir + name + "." + ext (dir ends with the separator). */
    public String buildPath(String dir, String name, String ext) {
        return dir + name + "." + ext;
    }

    /** The file's text, or "" when it is missing or unreadable. */
    public String readFile(String path) {
        try {
            // The whole file is loaded at once and decoded as UTF-8.
            return new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public void deleteRecursive(java.io.File file) {
        // listFiles returns null for a plain file or an unreadable directory, so those are deleted
        // directly; children go first because a directory must be empty before it can be deleted.
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    // The Realm key (also named keySeed/encodeKey/mixKey, getKeySeed/deriveKey/decryptKey). The
    // stored constant is not decoded: decrypt runs it through a one-way HMAC-SHA512 under a key
    // made from the seed, which always yields the same 64 bytes. So the app's own data files open
    // and nothing hidden is recovered.

    /** The seed of the key: this helper's own name. */
    public String getKeySeed() {
        // The seed is the enum constant's name, so renaming wderraMisera changes the key, and data
        // files written under the old key no longer open.
        return name();
    }

    /** The HMAC key: SHA-256 of the seed. */
    public byte[] buildKey(String seed) {
        try {
            // SHA-256 yields 32 bytes; null comes only when the platform lacks the algorithm, and
            // decrypt then fails on the null key.
            return java.security.MessageDigest.getInstance("SHA-256").digest(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** HMAC-SHA512 of the constant under the key, as Base64 text (64 bytes); null on failure. */
    public String decrypt(String constant, byte[] key) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA512");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA512"));
            // The same constant and key always give the same 64 bytes, which Base64 without line
            // breaks turns into 88 characters; a null key makes SecretKeySpec throw
            // IllegalArgumentException, which is caught here.
            byte[] derived = mac.doFinal(constant.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return android.util.Base64.encodeToString(derived, android.util.Base64.NO_WRAP);
        } catch (java.security.GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** A first-run loader screen ends once the data is in; the splash below it goes on. */
    public void continueStartup(android.app.Activity activity) {
        activity.finish();
    }

    /** The language the app's texts are shown in. */
    public java.util.Locale getLocale(Context context) {
        // Reads the first locale of the current configuration through the older locale field.
        return context.getResources().getConfiguration().locale;
    }

    /** A context whose resources are those of the given language. */
    public static Context localizedContext(Context context, java.util.Locale locale) {
        // The configuration is copied, so the given context keeps its own language and only the
        // returned context uses the new one.
        android.content.res.Configuration configuration = new android.content.res.Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public int parseInt(String text, int defaultValue) {
        return UiHelper.wderraMisera.parseInt(text, defaultValue);
    }

    /** The small icon of the reading reminder. */
    public int getSmallIcon() {
        return biblia.de.estudio.reina.valera.R.drawable.ic_notification;
    }

    /** One of the texts of a string-array, picked at random. */
    public String getArrayString(Context context, int arrayId) {
        String[] texts = context.getResources().getStringArray(arrayId);
        // A new Random on each call picks uniformly; an empty array makes nextInt(0) throw
        // IllegalArgumentException.
        return texts[new java.util.Random().nextInt(texts.length)];
    }

    public void logError(Context context, Exception exception) {
        // Recorded in Crashlytics as a non-fatal report; nothing is shown to the user.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
    }
}
