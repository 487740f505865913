/*
 * Builds, caches and records the encrypted Realm configurations the app opens, storing the results
 * in static fields of PrevalAltare. initRealms reads the chosen translation and extras names from
 * preferences, decrypts the constant from getEncryptionKey with a key from AppUtils, and calls
 * getRealmConfig once per database, which caches each configuration by database name.
 * selectTranslation saves a new translation and its audio settings and may schedule an app
 * restart. repairRealm, isRealmUsable and hasEntry reset, check or query a single database file.
 */
package biblia.de.estudio.reina.valera.hetheodesob;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import biblia.de.estudio.reina.valera.PrevalAltare;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import common.Strings;

import helpers.ReminderManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import models.BibleInfo;
import models.BibleItem;
import models.DailyItem;
import models.ExtraInfo;
import models.ExtraItem;
import models.UserItem;

import restart.AppRestarter;

import util.AppUtils;
import util.UiHelper;

public enum TratanVerdade {

    /**
     * The only constant, so the instance field validatedPaths is in effect shared by every caller.
     */
    wderraMisera;

    /**
     * Keyed by dbName and only added to here, so a second call with the same name returns the
     * first configuration even if decKey differs.
     */
    private static final Map<String, RealmConfiguration> realmCache = new ConcurrentHashMap<>();
    /**
     * Paths that once passed isRealmUsable's file checks; later calls for them return true without
     * touching the file system.
     */
    private final Set<String> validatedPaths = new HashSet<>();

    /**
     * Sets pendingSync first, then saves audio preferences from the translation's text file, then
     * stores the selection; a restart follows only when "fsatisfVeras" is true.
     */
    public void selectTranslation(Context context, String selected) {
        if (context == null) context = PrevalAltare.getAppContext();
        if (context == null) return;

        PrevalAltare.pendingSync = true;

        AppUtils u = AppUtils.wderraMisera;
        SharedPreferences prefs = u.getPreferences(context);

        // Leer el archivo de audios de la traducción
        String filePath = u.buildPath(PrevalAltare.getFilesDirPath(), context.getPackageName() + "." + selected, "txt");
        String content = u.readFile(filePath);

        // Inicializar las preferencias de audio correspondientes
        if (!content.isEmpty()) {
            // Splits on a literal '|' (escaped because split takes a regex) and keeps only the
            // second field: "a|b|c" gives "b". "a" or "a|" yield one element, because split drops
            // trailing empty strings, so nothing is saved.
            String[] audioArray = content.split("\\|");
            if (audioArray.length > 1) {
                String audios = audioArray[1];
                if (audios != null) {
                    // The same value is written under both "pref_audio_lang" and
                    // "pref_audio_voices".
                    UiHelper.wderraMisera.saveString(PreferenceManager.getDefaultSharedPreferences(context), audios, "pref_audio_lang");
                    UiHelper.wderraMisera.saveString(PreferenceManager.getDefaultSharedPreferences(context), audios, "pref_audio_voices");
                }
            }
        }

        // Guardar selección
        if (prefs != null) {
            // "wazitSvdjo" is the key initRealms reads back as the selected translation; the
            // second key is stored with its own name as its value.
            prefs.edit().putString("wazitSvdjo", selected).putString("mjechoniTreinta", "mjechoniTreinta").apply();

            if (prefs.getBoolean("fsatisfVeras", false)) {
                PrevalAltare.readingMode = false;
                ReminderManager.wderraMisera.update(null);
                u.showToast(context, context.getString(Strings.translation_changed), android.widget.Toast.LENGTH_LONG, android.view.Gravity.BOTTOM);
                // Cancelar la notificación
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // After this cancels notification 0, a main-looper handler restarts the app 1500
                // ms later, giving the toast time to appear.
                if (nm != null) nm.cancel(0);
                // Esperar brevemente antes de continuar
                new Handler(Looper.getMainLooper()).postDelayed(() -> AppRestarter.restart(PrevalAltare.getAppContext()), 1500L);
            }
        }

    }

    /**
     * initRealms passes this Base64 constant to AppUtils.decrypt; the decrypted text must
     * Base64-decode to exactly 64 bytes, or getRealmConfig ends the process.
     */
    public String getEncryptionKey() {
        return "gBbKA5PJgpIbOay9pgziJzJxyEmy6PywZVcexdWFR/EMtIKik1FXMm688//HyrzMFtGrEmb/WgB4F9W2pNZ9f+GWTvnwwuSBZ+g8CCJb5g1osyTeP+RRiA==";
    }


    /**
     * Realm deletes the file, or refuses while an instance is open; then the file, its .lock and
     * .management folder are deleted by hand. Either way the next open starts empty.
     */
    public void repairRealm(RealmConfiguration config) {
        try {
            Realm.deleteRealm(config);
        } catch (Exception e) {
            // Paths come from config.getPath(): "/d/a.realm" gives "/d/a.realm.lock" and the
            // folder "/d/a.realm.management". The results of delete() are not checked.
            File realmFile = new File(config.getPath());
            File lockFile = new File(config.getPath() + ".lock");
            File managementFolder = new File(realmFile.getParent(), realmFile.getName() + ".management");

            // On failure, delete the realm file, its lock file and management folder
            realmFile.delete();
            lockFile.delete();
            AppUtils.wderraMisera.deleteRecursive(managementFolder);
        }
    }

    /**
     * Each module limits a file's schema to its listed classes, so the user file holds only
     * UserItem and the daily file only DailyItem.
     */
    @RealmModule(classes = UserItem.class)
    public static class UserRealmModule { }

    @RealmModule(classes = DailyItem.class)
    public static class DailyRealmModule { }

    @RealmModule(classes = {BibleItem.class, BibleInfo.class})
    public static class DefaultRealmModule { }

    @RealmModule(classes = {ExtraItem.class, ExtraInfo.class})
    public static class ExtrasRealmModule { }

    /**
     * Returns null only when no context is available. The cache lookup comes before Realm.init, so
     * init runs only when a name is configured for the first time.
     */
    public RealmConfiguration getRealmConfig(String decKey, Context context, String dbName) {
        if (context == null) context = PrevalAltare.getAppContext();
        if (context == null) return null;
        // Retornar realm desde cache si fue inicializado
        RealmConfiguration cached = realmCache.get(dbName);
        if (cached != null) return cached;

        // Inicializar Realm; si falla, reportar y salir
        try {
            Realm.init(context);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(0);
        }

        // Validación explícita antes de usarla
        byte[] keyBytes = Base64.decode(decKey, Base64.DEFAULT);

        // Realm needs a 64-byte encryption key; any other length is logged and the process exits
        // instead of returning a configuration.
        if (keyBytes == null || keyBytes.length != 64) {
            FirebaseCrashlytics.getInstance().log("Encryption key invalid: "
                    + (keyBytes == null ? "null" : keyBytes.length + " bytes"));
            System.exit(0);
        }

        // Crear configuración
        if (keyBytes != null) {
            // Selección de configuración apropiada según tipo de base
            String source = context.getPackageName() + "." + dbName + ".realm";
            // The file name is "<package>.<dbName>.realm", e.g. dbName "user" gives
            // "<package>.user.realm".
            RealmConfiguration.Builder config = new RealmConfiguration.Builder()
                    .encryptionKey(keyBytes)
                    .name(source);

            // Order matters. resource_db is matched before the "extras" substring test, and any
            // unknown name falls back to DefaultRealmModule. The "user" branch is the only one
            // that skips deleteRealmIfMigrationNeeded().
            if (dbName.equals("user")) {
                // Without deleteRealmIfMigrationNeeded, a schema change with no migration makes
                // opening this file fail rather than wiping user data.
                config.modules(new UserRealmModule());
            } else if (dbName.equals("daily")) {
                config.deleteRealmIfMigrationNeeded().modules(new DailyRealmModule());
            } else if (dbName.equals(context.getString(Strings.resource_db))) {
                config.deleteRealmIfMigrationNeeded().modules(new DefaultRealmModule());
            } else if (dbName.contains("extras")) {
                // Example: "<resource_db>.extras" is not equal to resource_db but contains
                // "extras", so it gets ExtrasRealmModule.
                config.deleteRealmIfMigrationNeeded().modules(new ExtrasRealmModule());
            } else {
                config.deleteRealmIfMigrationNeeded().modules(new DefaultRealmModule());
            }

            RealmConfiguration realm = config.build();
            realmCache.put(dbName, realm);
            return realm;
        }

        return null;
    }
    /**
     * Fills the PrevalAltare database fields in a fixed order. If decryption fails it returns
     * before assigning anything, leaving earlier values in place; a disabled extras or secondary
     * database keeps its previous configuration field, and only the enabled flag is cleared.
     */
    public void initRealms(Context context) {
        if (context == null) context = PrevalAltare.getAppContext();
        if (context == null) return;

        // Comprobar preferencias y definir que archivos inicializar
        AppUtils utils = AppUtils.wderraMisera;
        String packageName = context.getPackageName();
        String selected = context.getString(Strings.default_translation);
        SharedPreferences prefs = utils.getPreferences(context);
        String extras = selected;
        if (prefs != null) {
            // Without a saved choice, the default translation is used, and extras falls back to
            // the selected translation's name.
            selected = prefs.getString("wazitSvdjo", context.getString(Strings.default_translation));
            extras = prefs.getString("extras", selected);
        }

        // Descifrar la clave de los realms
        String decKey = utils.decrypt(
                getEncryptionKey(),
                utils.buildKey(utils.getKeySeed())
        );
        if (decKey == null) {
            FirebaseCrashlytics.getInstance().log("Decryption key failed");
            return;
        }
        // Definir DBs con clave desencriptada
        PrevalAltare.defaultDb = getRealmConfig(decKey, context, selected);
        PrevalAltare.userDb = getRealmConfig(decKey, context, "user");
        PrevalAltare.dailyDb = getRealmConfig(decKey, context, "daily");

        // Extras instalado en almacenamiento interno
        if (utils.fileExists(PrevalAltare.getFilesDirPath(), packageName + "." + extras, "extras.realm")) {
            PrevalAltare.extrasDb = getRealmConfig(decKey, context, extras + ".extras");
            PrevalAltare.extrasEnabled = true;
        } else {
            PrevalAltare.extrasEnabled = false;
        }

        // Versión de recursos instalada
        if (utils.fileExists(PrevalAltare.getFilesDirPath(), packageName, context.getResources().getString(Strings.resource_db) + ".realm")) {
            PrevalAltare.resourceDb = getRealmConfig(decKey, context, context.getResources().getString(Strings.resource_db));
            PrevalAltare.resourceDbEnabled = true;

            // Busca extras de la versión principal
            if (PrevalAltare.resourceDbEnabled) {
                if (utils.fileExists(PrevalAltare.getFilesDirPath(), packageName + "." + context.getResources().getString(Strings.resource_db), "extras.realm")) {
                    PrevalAltare.secundariaDb = getRealmConfig(decKey, context, context.getResources().getString(Strings.resource_db) + ".extras");
                    PrevalAltare.secundariaEnabled = true;
                } else {
                    PrevalAltare.secundariaEnabled = false;
                }
            } else {
                PrevalAltare.secundariaEnabled = false;
            }
        } else {
            PrevalAltare.resourceDbEnabled = false;
            PrevalAltare.secundariaEnabled = false;
        }
    }

    /**
     * Checks in order: a lock without a file is false, a missing file is true only when content is
     * not required, and a file under 512 bytes is false. Example: a 300-byte file returns false
     * and is not cached, so it is checked again next time. Once a path is cached, it stays true
     * even if the file is later deleted.
     */
    public boolean isRealmUsable(RealmConfiguration config, boolean mustHaveContent) {
        String path = config.getPath();

        // If already validated, skip checking entirely
        if (validatedPaths.contains(path)) return true;

        File realmFile = new File(config.getPath());
        File lockFile = new File(config.getPath() + ".lock");

        if (lockFile.exists() && !realmFile.exists()) return false;
        if (!realmFile.exists()) return !mustHaveContent;
        if (realmFile.length() < 512) return false;

        // Cache it — no more File checks for this path again
        validatedPaths.add(path);
        return true;
    }

    /**
     * tableName only decides the schema check; the row count is always taken from ExtraInfo. Any
     * exception is reported and returns false.
     */
    public boolean hasEntry(String dbName, String tableName) {
        if (dbName == null || tableName == null) return false;
        Realm realm = null;
        try {
            realm = PrevalAltare.openRealm(dbName);
            if (realm == null || realm.isClosed()) return false;
            RealmSchema schema = realm.getSchema();
            if (schema == null || !schema.contains(tableName)) return false;
            return realm.where(ExtraInfo.class).count() > 0;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            // Closes the instance opened here on every path, including the early returns.
            if (realm != null && !realm.isClosed()) realm.close();
        }
    }

}
