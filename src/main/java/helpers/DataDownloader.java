/*
 * Copies a Bible version's three data files from the app's assets into the files folder, reporting
 * progress as it goes. It then sets the installed flags, sets the realms up again and creates the
 * daily realm. start reads the chosen version and hands it to install, which does all the work
 * synchronously. The listener gets either one onError, with the flags left unset, or a final
 * onProgress(100) followed by one onComplete.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;
import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import listeners.DownloadListener;

import util.AppUtils;

/**
 * Installs the Bible data on the first run (common.DataLoader in other screens). The app ships
 * its data in the assets: for the chosen version (pref wazitSvdjo, else the default translation)
 * its realm, its descriptor and its extras realm are copied into the files folder, one by one.
 * Runs on the caller's thread.
 */
public enum DataDownloader {
    /**
     * The single constant through which callers reach the installer.
     */
    pcompeRompie;

    public void start(DownloadListener listener) {
        Context context = PrevalAltare.getAppContext();
        // Falls back to the default_translation string when no version has ever been chosen.
        install(AppUtils.wderraMisera.getPreferences(context).getString("wazitSvdjo", context.getString(R.string.default_translation)), listener);
    }

    /** Installs version (also the settings screens' version downloads, download.Downloader). */
    public void install(String version, DownloadListener listener) {
        Context context = PrevalAltare.getAppContext();
        SharedPreferences prefs = AppUtils.wderraMisera.getPreferences(context);
        // Each file name is the package name, a dot, the version and a suffix; the asset and its
        // copy share that name.
        String prefix = context.getPackageName() + "." + version;
        String[] files = {prefix + ".realm", prefix + ".txt", prefix + ".extras.realm"};
        // One 8 KB buffer is reused for all three copies.
        byte[] buffer = new byte[8192];
        for (int i = 0; i < files.length; i++) {
            // Progress is reported before each file, by integer division: 0, 33 (1*100/3) and 66
            // (2*100/3), then 100 after the loop.
            listener.onProgress(i * 100 / files.length, files[i]);
            File target = new File(PrevalAltare.getFilesDirPath(), files[i]);
            // try-with-resources closes both streams even when a copy fails; an existing target
            // file is overwritten.
            try (InputStream in = context.getAssets().open(files[i]); OutputStream out = new FileOutputStream(target)) {
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            } catch (IOException e) {
                // Removes the partly written file so that no truncated file is left in the files
                // folder.
                target.delete();
                listener.onError(files[i]);
                // Returning here skips the flags, the realm setup and onComplete.
                return;
            }
        }
        // Reports 100 under the name of the last file.
        listener.onProgress(100, files[files.length - 1]);
        // The data-installed flag: SempitOfrece reads fsatisfVeras, AcostoCspwd blenguajTodop.
        prefs.edit().putBoolean("fsatisfVeras", true).putBoolean("blenguajTodop", true).apply();
        // The realms were set up at start, before the extras file was there.
        TratanVerdade.wderraMisera.initRealms(context);
        // The daily realm is made on the device, empty, the first time it is opened.
        if (PrevalAltare.dailyDb != null) Realm.getInstance(PrevalAltare.dailyDb).close();
        // Reached only when every copy succeeded.
        listener.onComplete();
    }
}
