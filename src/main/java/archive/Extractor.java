/*
 * Reads and clears PrevalAltare.pendingVersion, then on the main thread selects that version,
 * stores it under pref_bibles and reports completion to Downloader. Calling select alone switches
 * the version without those last two steps.
 */
package archive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;

import download.Downloader;

import util.AppUtils;

/**
 * The settings hosts' archive step (storage.StorageManager is the same): the version just
 * installed becomes the one read, and the host hears that the download is done (progress 100).
 */
public enum Extractor {
    /**
     * The only constant, so every caller shares one instance; neither method keeps state in it.
     */
    wderraMisera;

    public void extract(Context context) {
        String version = PrevalAltare.pendingVersion;
        if (version == null) return;
        // Cleared on the calling thread before posting, so a second extract finds null and
        // returns; the local version keeps the value for the posted task.
        PrevalAltare.pendingVersion = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            select(context, version);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_bibles", version).apply();
            Downloader.progress(context, 100, true, false);
        });
    }

    /** version becomes the one read: the kqidjoab readers take wazitSvdjo (selectTranslation), the sepamoshjcv ones pproponIepfo. */
    public void select(Context context, String version) {
        AppUtils.wderraMisera.getPreferences(context).edit().putString("pproponIepfo", version).apply();
        TratanVerdade.wderraMisera.selectTranslation(context, version);
    }
}
