/*
 * Keeps one read-only SQLite handle on the databases/bible.db file and copies that file byte for
 * byte to files/legacy.bible.db. Calls go open, then copy or copyDatabase, then close. The handle
 * lives in the single enum constant, so every caller shares it.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The database an older version of the app kept (databases/bible.db, SQLite): open checks that it
 * is a readable database, copy keeps a copy of it in the files folder (legacy.bible.db) before the
 * app goes on with its own data, close lets it go.
 */
public enum DatabaseCopier {
    wderraMisera;

    private SQLiteDatabase database;

    private static Context context() {
        return biblia.de.estudio.reina.valera.PrevalAltare.getAppContext();
    }

    public void open() {
        // A missing or unreadable file makes openDatabase throw before the assignment, so database
        // keeps its earlier value.
        database = SQLiteDatabase.openDatabase(context().getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    public void copy() throws IOException {
        // Nothing is copied without a prior open, or after close.
        if (database == null) return;
        File target = new File(context().getFilesDir(), "legacy.bible.db");
        // The file is read through its path, not through SQLite. FileOutputStream replaces any
        // earlier copy.
        try (InputStream in = new FileInputStream(database.getPath()); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
    }

    public void copyDatabase() throws IOException {
        copy();
    }

    public void close() {
        if (database != null) database.close();
        // Cleared so that a later copy is skipped until open runs again.
        database = null;
    }
}
