// Stands in for Realm Java's io.realm.Sort (Realm's library cannot run on this host).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
