// Stands in for Realm Java's io.realm.Realm (Realm's library cannot run on this host): a small
// object store whose rows live in memory while an instance is open and in the configuration's
// file in the files folder (format in RealmStore).
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class Realm implements Closeable {

    private static Context applicationContext;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.acquire(configuration);
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized File filesDir() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext.getFilesDir();
    }

    /** Opens the realm, reading its file, or creating an empty one when there is none. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        // Any thread may use the instance and its rows here, while Realm ties an instance to the
        // thread that opened it and throws when another thread uses it.
        return new Realm(configuration);
    }

    /** Deletes the realm file, its .lock file and .management folder; refused while it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        String path = configuration.getPath();
        if (RealmStore.isOpen(path)) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                    + "Remember to close() all the instances of the Realm before deleting its file: " + path);
        }
        File file = new File(path);
        boolean deleted = !file.exists() || file.delete();
        new File(path + ".lock").delete();
        File management = new File(path + ".management");
        File[] children = management.listFiles();
        if (children != null) {
            for (File child : children) child.delete();
        }
        management.delete();
        return deleted;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public RealmSchema getSchema() {
        checkIfValid();
        return new RealmSchema(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        store.table(clazz);
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkIfValid();
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + store.path);
        }
        store.writeLock.lock();
    }

    /** Writes every row of the realm to its file. */
    public void commitTransaction() {
        checkIfValid();
        store.checkInTransaction();
        try {
            store.save();
        } finally {
            store.writeLock.unlock();
        }
    }

    /** Reads the file back, so the rows are as the last commit left them. */
    public void cancelTransaction() {
        checkIfValid();
        store.checkInTransaction();
        try {
            // Every row object handed out before this call is detached and replaced by new objects
            // read from the file, while Realm's managed objects from before the transaction stay
            // valid and show the rolled-back values.
            store.load();
        } finally {
            store.writeLock.unlock();
        }
    }

    public boolean isInTransaction() {
        return !closed && store.writeLock.isHeldByCurrentThread();
    }

    /** Stores the object itself as a new row and returns it, now managed. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWritable(object);
        if (object.store == store) return object;
        Field key = RealmStore.primaryKey(object.getClass());
        if (key != null && find(object.getClass(), key, RealmStore.get(object, key)) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + RealmStore.get(object, key));
        }
        store.add(object);
        // The caller's own object becomes the stored row, so its setters change stored data from
        // then on, while Realm returns a separate managed copy and leaves the argument unmanaged.
        return object;
    }

    public boolean isClosed() {
        return closed;
    }

    /** An open transaction is cancelled. The last instance of a file to close lets its rows go. */
    @Override
    public void close() {
        if (closed) return;
        if (isInTransaction()) cancelTransaction();
        closed = true;
        RealmStore.release(store);
    }

    private void checkIfValid() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkWritable(RealmObject object) {
        checkIfValid();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkInTransaction();
        if (object.store != null && object.store != store) {
            throw new IllegalArgumentException("Objects which belong to another Realm cannot be copied into this Realm.");
        }
    }

    private RealmObject find(Class<?> clazz, Field key, Object value) {
        synchronized (store) {
            List<RealmObject> rows = store.table(clazz);
            for (RealmObject row : rows) {
                if (RealmQuery.same(RealmStore.get(row, key), value)) return row;
            }
        }
        return null;
    }
}
