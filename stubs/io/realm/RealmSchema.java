// Stands in for Realm Java's io.realm.RealmSchema (Realm's library cannot run on this host).
package io.realm;

/** The tables of an open realm. */
public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** Whether the realm has a table of this name (a model's class name or its RealmClass name). */
    public boolean contains(String className) {
        return store.schema.containsKey(className);
    }
}
