/*
 * Builds and caches encrypted Realm configurations for the user, daily, bible, localized and
 * extras databases, and stores them in MainApplication's static fields. initRealms, started from
 * MainApplication.onCreate on a background thread, reads the selected version codes from
 * preferences and gets the key through PrefsHelper. It then calls getRealmConfig for each
 * qualifier, which chooses a schema module by qualifier. MainApplication.openRealm calls
 * canOpenRealm, and deleteRealmFiles for the user realm, before opening. hasRealmData and
 * applyLanguage use these pieces to test for stored rows and to switch the selected version.
 */
package biblia.de.estudio.reina.valera.database;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import biblia.de.estudio.reina.valera.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import model.Annotation;
import model.Bookmark;
import model.Highlight;
import model.Note;
import model.Statistic;
import model.Tag;

import notification.Notifier;

import res.StringIds;

import util.MediaHelper;
import util.PrefsHelper;

public enum RealmManager {
    INSTANCE;

    /**
     * Maps each qualifier to the configuration built for it and keeps it for the life of the
     * process; a cache hit ignores the key argument of getRealmConfig.
     */
    private static final Map realmCache = new ConcurrentHashMap<>();
    /**
     * Holds paths that have already passed canOpenRealm. Later checks on those paths skip all file
     * tests, even if the files have since changed.
     */
    private final Set openedRealms = new HashSet<String>();

    /**
     * The class name is resolved in the same package as Statistic. The result is true only when
     * the schema has that class and its row count is above zero. Any exception, such as an unknown
     * class, is reported and gives false, and the realm is closed in every case.
     */
    public boolean hasRealmData(String qualifier, String className) {
        if (qualifier == null || className == null) { return false; }
        Realm realm = null;
        boolean b = false;
        try {
            realm = MainApplication.openRealm(qualifier);
            if (realm == null || realm.isClosed()) { return false; }
            RealmSchema schema = realm.getSchema();
            if (schema != null) {
                if (schema.contains(className)) {
                    RealmQuery<? extends RealmModel> query = realm.where(Class.forName(Statistic.class.getPackage().getName() + "." + className).asSubclass(RealmModel.class));
                    long count = query.count();
                    if (count > 0) {
                        b = true;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null && !realm.isClosed()) { realm.close(); }
        }
        return b;
    }

    /**
     * The checks run in order: a path already accepted returns true; a lock with no file returns
     * false; a missing file returns !allowCreate. For example, a first-launch user realm returns
     * true, while a missing bible file returns false. A 300-byte file returns false and is not
     * recorded, so it is checked again on each call.
     */
    public boolean canOpenRealm(RealmConfiguration config, boolean allowCreate) {
        String key = config.getPath();
        if (openedRealms.contains(key)) {
            return true;
        }

        File file = new File(config.getPath());
        File lock = new File(config.getPath() + ".lock");

        if (lock.exists()) {
            if (!file.exists()) {
                return false;
            }
        }

        if (!file.exists()) {
            return !allowCreate;
        }
        // A realm file this small is treated as corrupt
        if (file.length() < 512) { return false; }

        openedRealms.add(key);
        return true;
    }

    /**
     * Realm.deleteRealm throws, for example, while an instance is still open. In that case the
     * realm file, its lock and its .management directory are removed one by one, and failures of
     * those deletes are not checked.
     */
    public void deleteRealmFiles(RealmConfiguration config) {
        try {
            Realm.deleteRealm(config);
        } catch (Exception ignored) {
            File file = new File(config.getPath());
            File lock = new File(config.getPath() + ".lock");
            File mgr = new File(file.getParent(), file.getName() + ".management");
            file.delete();
            lock.delete();
            PrefsHelper utils = PrefsHelper.INSTANCE;
            utils.deleteFile(mgr);
        }
    }

    /**
     * The decoded key must be 64 bytes, the length Realm requires for encryption; any other length
     * is logged and ends the process. The file name is package + "." + qualifier + ".realm". Only
     * the user realm leaves out deleteRealmIfMigrationNeeded, so its notes survive a schema change
     * while every other realm is dropped and rebuilt. A qualifier such as "X.extras" matches the
     * contains check and gets ExtrasRealmModule.
     */
    public RealmConfiguration getRealmConfig(String encKey, Context context, String qualifier) {
        if (context == null) {
            context = MainApplication.getAppContext();
        }
        if (context == null) { return null; }
        RealmConfiguration config = (RealmConfiguration) realmCache.get(qualifier);
        if (config != null) {
            return config;
        }

        try { Realm.init(context); } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(0);
        }

        byte[] bytes = Base64.decode(encKey, Base64.DEFAULT);

        int expected = 64;
        if (bytes == null || bytes.length != expected) {
            String msg = "Encryption key invalid: " +
                    (bytes == null ? "null" : bytes.length + " bytes");
            FirebaseCrashlytics.getInstance().log(msg);
            System.exit(0);
        }

        if (bytes != null) {
            String fn = context.getPackageName() + "." + qualifier + ".realm";
            RealmConfiguration.Builder b = new RealmConfiguration.Builder().encryptionKey(bytes).name(fn);
            if (qualifier.equals("user")) {
                b.modules(new UserRealmModule());
            } else if (qualifier.equals("daily")) {
                b.deleteRealmIfMigrationNeeded().modules(new DailyRealmModule());
            } else if (qualifier.equals(context.getString(StringIds.localizedVersion))) {
                b.deleteRealmIfMigrationNeeded().modules(new BibleRealmModule());
            } else if (qualifier.contains("extras")) {
                b.deleteRealmIfMigrationNeeded().modules(new ExtrasRealmModule());
            } else {
                b.deleteRealmIfMigrationNeeded().modules(new BibleRealmModule());
            }
            config = b.build();
            realmCache.put(qualifier, config);
            return config;
        } else { return null; }

    }

    /**
     * lc is the selected version from "pproponIepfo" and falls back to the default resource, while
     * ec comes from "extras" and falls back to lc. If decryption fails, the method returns before
     * assigning anything, and every openRealm call keeps returning null.
     */
    public void initRealms(Context context) {
        if (context == null) {
            context = MainApplication.getAppContext();
        }
        if (context == null) { return; }
        PrefsHelper utils = PrefsHelper.INSTANCE;
        String pn = context.getPackageName();
        String lc = context.getString(StringIds.defaultVersion), ec = lc;
        SharedPreferences mPrefs = utils.getPreferences(context);
        if (mPrefs != null) {
            lc = mPrefs.getString("pproponIepfo", context.getString(StringIds.defaultVersion));
            ec = mPrefs.getString("extras", lc);
        }
        String encryptionKey = utils.decryptKey(getEncryptionKey(), utils.deriveKey(utils.getKeySeed()));
        if (encryptionKey == null) {
            FirebaseCrashlytics.getInstance().log("Decryption key failed");
            return;
        }

        MainApplication.bibleRealm = getRealmConfig(encryptionKey, context, lc);
        MainApplication.userRealm = getRealmConfig(encryptionKey, context, "user");
        MainApplication.dailyRealm = getRealmConfig(encryptionKey, context, "daily");

        // The extras and localized configurations and their availability flags are set only when
        // PrefsHelper.fileExists finds the file; the flags are the ones openRealm checks before
        // opening.
        if (utils.fileExists(MainApplication.getFilesDirPath(), pn + "." + ec, "extras.realm")) {
            MainApplication.extrasRealm = getRealmConfig(encryptionKey, context, ec + ".extras");
            MainApplication.extrasRealmAvailable = true;
        } else {
            MainApplication.extrasRealmAvailable = false;
        }
        if (utils.fileExists(MainApplication.getFilesDirPath(), pn, context.getResources().getString(StringIds.localizedVersion) + ".realm")) {
            MainApplication.localizedRealm = getRealmConfig(encryptionKey, context, context.getResources().getString(StringIds.localizedVersion));
            MainApplication.localizedRealmAvailable = true;
        } else {
            MainApplication.localizedRealmAvailable = false;
        }
    }

    /**
     * Returns the Base64 text that initRealms passes to PrefsHelper.decryptKey, together with a
     * key derived from PrefsHelper's seed.
     */
    public String getEncryptionKey() {
        return "gBbKA5PJgpIbOay9pgziJzJxyEmy6PywZVcexdWFR/EMtIKik1FXMm688//HyrzMFtGrEmb/WgB4F9W2pNZ9f+GWTvnwwuSBZ+g8CCJb5g1osyTeP+RRiA==";
    }

    /**
     * This method saves the selection but does not reassign MainApplication.bibleRealm; initRealms
     * reads the saved "pproponIepfo" value whenever it runs.
     */
    public void applyLanguage(Context context, String name) {
        if (context == null) {
            context = MainApplication.getAppContext();
        }
        if (context == null) { return; }
        MainApplication.textChange = true;
        PrefsHelper utils = PrefsHelper.INSTANCE;
        SharedPreferences mPrefs = utils.getPreferences(context);
        String b = utils.readText(utils.getFile(MainApplication.getFilesDirPath(), context.getPackageName() + "." + name, "txt"));
        if (!b.isEmpty()) {
            // The text file is split on "|" and its second field is taken as the audio language.
            // For example, "A|B|C" stores "B" as both the audio language and the voice preference.
            String[] bb = b.split("\\|");
            if (bb.length > 1) {
                String audioLC = bb[1];
                if (audioLC != null) {
                    utils.saveString(PreferenceManager.getDefaultSharedPreferences(context), audioLC, "pref_audio_lang");
                    utils.saveString(PreferenceManager.getDefaultSharedPreferences(context), audioLC, "pref_audio_voices");
                }
            }
        }
        if (mPrefs != null) {
            mPrefs.edit().putString("pproponIepfo", name).putString("santesParcia", "santesParcia").apply();
            boolean audioEnabled = mPrefs.getBoolean("blenguajTodop", false);
            // When "blenguajTodop" is set, playback state is reset, notification id 0 is cancelled
            // and a notice is shown. Notifier.refresh then runs 1500 ms later on the main looper,
            // using the application context fetched at that moment.
            if (audioEnabled) {
                MainApplication.audioReady = false;
                MediaHelper.INSTANCE.setTrack(null);
                utils.showToast(context, context.getString(StringIds.languageNotice), 1, 80);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(0);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    Context appContext = MainApplication.getAppContext();
                    Notifier.refresh(appContext.getApplicationContext());
                }, 1500L);
            }
        }
    }

    /**
     * The user realm holds only notes and the daily realm only highlights. The bible and localized
     * realms share BibleRealmModule, which holds bookmarks and tags.
     */
    @RealmModule(classes = {Note.class})
    public static class UserRealmModule {

    }

    @RealmModule(classes = {Highlight.class})
    public static class DailyRealmModule {

    }

    @RealmModule(classes = {Bookmark.class, Tag.class})
    public static class BibleRealmModule {

    }

    /**
     * Extras realms hold Annotation and Statistic, the model classes that hasRealmData resolves by
     * package.
     */
    @RealmModule(classes = {Annotation.class, Statistic.class})
    public static class ExtrasRealmModule {

    }
}
