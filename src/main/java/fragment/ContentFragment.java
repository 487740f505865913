/*
 * Backs the settings list of both settings hosts. Stored values go through a PreferenceDataStore
 * that splits keys between the app's own preferences file and the default one. Change listeners
 * arm alarms, switch night mode, pick a Bible version or list the voices of an audio language. A
 * version that isn't installed is not stored at once; the host's receivers run the download and
 * rebuild the list. A static weak reference lets Updater reach the list on screen and rebuild it
 * once the voices are known.
 */
package fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;
import biblia.de.estudio.reina.valera.uwdplatero.BondadAdormec;

import archive.Extractor;

import callbacks.ToolbarCallback;

import download.Downloader;
import download.Updater;

import helpers.ReminderManager;

import java.io.File;
import java.lang.ref.WeakReference;

import receiver.ReceiverRegistrar;

import util.AppUtils;

/**
 * The settings list of both settings screens (fragments.ContentFragment is the same class):
 * SantifiJeremi (a ReceiverRegistrar) shows the uwdplatero widgets, GentiAtemori (a
 * ToolbarCallback) the settings ones. A Bible version that is not installed yet is downloaded
 * through the host's receivers, which reload this list when it is done.
 */
public class ContentFragment extends PreferenceFragmentCompat {

    /**
     * Weak, so this static field does not keep a destroyed list alive.
     */
    private static WeakReference<ContentFragment> current;

    /** The list on screen, or null. */
    public static ContentFragment getCurrentfirstFragment() {
        return current != null ? current.get() : null;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        current = new WeakReference<>(this);
        Context context = requireContext();
        // Set before the list is inflated so the preferences read their values through Store.
        getPreferenceManager().setPreferenceDataStore(new Store(AppUtils.wderraMisera.getPreferences(context),
                PreferenceManager.getDefaultSharedPreferences(context)));
        setUpInitReceiver(context);
    }

    /** The voice list is filled once the host is listening (the host registers in onStart). */
    @Override
    public void onResume() {
        super.onResume();
        // Only asks when no voices are listed yet; after that, the list reuses Updater's arrays.
        if (Updater.wderraMisera.voiceNames.length == 0) {
            Context context = requireContext();
            Updater.wderraMisera.request(context, PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", "es"));
        }
    }

    @Override
    public void onDestroy() {
        // Only clears the reference when no newer list has taken its place.
        if (getCurrentfirstFragment() == this) current = null;
        super.onDestroy();
    }

    /** Builds the list from the stored values, again after a download. */
    public void setUpInitReceiver(Context context) {
        // Inflating again replaces the whole list, so every listener below is attached anew on
        // each call.
        setPreferencesFromResource(getActivity() instanceof ToolbarCallback ? R.xml.preferences_simple : R.xml.preferences, null);
        // Returning false from a change listener keeps the old value stored.
        findPreference("pref_bibles").setOnPreferenceChangeListener((preference, value) -> chooseVersion((String) value));
        findPreference("pref_audio_lang").setOnPreferenceChangeListener((preference, value) -> chooseLanguage((String) value));
        // The switches arm or cancel their alarms (the receivers arm each next one after that).
        ReminderManager alarms = getActivity() instanceof ToolbarCallback ? ReminderManager.pcompeRompie : ReminderManager.wderraMisera;
        findPreference("isUpgraded").setOnPreferenceChangeListener((preference, value) -> {
            // Posted so it runs after this listener returns and the new value is stored.
            new Handler(Looper.getMainLooper()).post(() -> alarms.update(context));
            return true;
        });
        findPreference("isRemember").setOnPreferenceChangeListener((preference, value) -> {
            // The new value is passed in, because it is not stored until this listener returns.
            alarms.updateReminder(context, (Boolean) value);
            return true;
        });
        // The reading mode applies at once: AppCompat recreates the open screens in it.
        findPreference("modType").setOnPreferenceChangeListener((preference, value) -> {
            // The entry value is parsed to the AppCompatDelegate night mode int.
            AppCompatDelegate.setDefaultNightMode(Integer.parseInt((String) value));
            return true;
        });
        ListPreference voices = findPreference("pref_audio_voices");
        // Empty until Updater has listed the voices of the language.
        voices.setEntries(Updater.wderraMisera.voiceNames);
        voices.setEntryValues(Updater.wderraMisera.voiceValues);
        Preference color = findPreference("htocanNaciese");
        if (color instanceof BondadAdormec) ((BondadAdormec) color).preparePalette(context);
    }

    /**
     * An installed version is switched to at once. Another one is downloaded first: the host's
     * receivers run the download and show the version once this list is reloaded.
     */
    private boolean chooseVersion(String version) {
        Context context = requireContext();
        // Installed means the file <package>.<version>.realm exists under
        // PrevalAltare.getFilesDirPath(); for example, version rv in package p gives p.rv.realm.
        if (new File(PrevalAltare.getFilesDirPath() + context.getPackageName() + "." + version + ".realm").exists()) {
            Extractor.wderraMisera.select(context, version);
            return true;
        }
        // The host drops these receivers when a download stops; registering an equal one again is a no-op.
        if (getActivity() instanceof ReceiverRegistrar) {
            ((ReceiverRegistrar) getActivity()).registerProgressReceiver();
            ((ReceiverRegistrar) getActivity()).registerArchiveReceiver();
        } else if (getActivity() instanceof ToolbarCallback) {
            ((ToolbarCallback) getActivity()).registerPlaybackReceiver();
            ((ToolbarCallback) getActivity()).registerArchiveReceiver();
        }
        Downloader.wderraMisera.request(context, version);
        // false keeps the old version selected until the download finishes and the list is
        // rebuilt.
        return false;
    }

    /** The voices of the new language are listed (the host dropped its update receiver after the last list). */
    private boolean chooseLanguage(String language) {
        if (getActivity() instanceof ReceiverRegistrar) ((ReceiverRegistrar) getActivity()).registerUpdateReceiver();
        else if (getActivity() instanceof ToolbarCallback) ((ToolbarCallback) getActivity()).registerSpeechReceiver();
        // true stores the language at once, and request stores it too, in the same default
        // preferences.
        Updater.wderraMisera.request(requireContext(), language);
        return true;
    }

    /**
     * Each key goes where its readers look: night mode, the notification switches and the colour
     * in the app's own file, typed as read there (modType and isRemember are ints); the others in
     * the default preferences.
     */
    private static class Store extends PreferenceDataStore {
        /**
         * The app's own preferences file from AppUtils; defaults is the default preferences file.
         */
        private final SharedPreferences app;
        private final SharedPreferences defaults;

        Store(SharedPreferences app, SharedPreferences defaults) {
            this.app = app;
            this.defaults = defaults;
        }

        @Override
        public void putString(String key, String value) {
            // modType arrives as the list's string value and is kept as an int, so "2" is stored
            // as 2.
            if (key.equals("modType")) app.edit().putInt(key, Integer.parseInt(value)).apply();
            else defaults.edit().putString(key, value).apply();
        }

        @Override
        public String getString(String key, String defValue) {
            // Without a stored modType, the list's own default shows; the 1 passed to getInt is
            // never used.
            if (key.equals("modType")) return app.contains(key) ? String.valueOf(app.getInt(key, 1)) : defValue;
            return defaults.getString(key, defValue);
        }

        @Override
        public void putInt(String key, int value) {
            (key.equals("htocanNaciese") ? app : defaults).edit().putInt(key, value).apply();
        }

        @Override
        public int getInt(String key, int defValue) {
            return (key.equals("htocanNaciese") ? app : defaults).getInt(key, defValue);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            // isRemember is a switch but is stored as an int, with true as 1 and false as 0.
            if (key.equals("isRemember")) app.edit().putInt(key, value ? 1 : 0).apply();
            else (key.equals("isUpgraded") ? app : defaults).edit().putBoolean(key, value).apply();
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            if (key.equals("isRemember")) return app.getInt(key, defValue ? 1 : 0) != 0;
            return (key.equals("isUpgraded") ? app : defaults).getBoolean(key, defValue);
        }
    }
}
