// Stands in for Realm Java's io.realm.RealmObject (Realm's library cannot run on this host).
package io.realm;

/**
 * Base of the model classes. A managed object is the stored row itself: its setters change the
 * row, and the change reaches the file when the transaction commits.
 */
public abstract class RealmObject {

    /** The realm holding this row; null while the object is not managed. */
    transient RealmStore store;
}
