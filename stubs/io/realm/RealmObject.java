// Stands in for Realm Java's io.realm.RealmObject (Realm's library cannot run on this host).
package io.realm;

/**
 * Base of the model classes. A managed object is the stored row itself: its setters change the
 * row, and the change reaches the file when the transaction commits.
 */
public abstract class RealmObject {

    /** The realm holding this row; null while the object is not managed. */
    transient RealmStore store;

    public final boolean isManaged() {
        return store != null;
    }

    /** False once the row is deleted; an unmanaged object is always valid. */
    public final boolean isValid() {
        return store == null || store.contains(this);
    }

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.checkInTransaction();
        store.remove(this);
    }
}
