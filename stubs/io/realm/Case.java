// Stands in for Realm Java's io.realm.Case (Realm's library cannot run on this host).
package io.realm;

/** Whether string conditions of a query tell upper from lower case. */
public enum Case {
    /**
     * Only INSENSITIVE; Realm also has SENSITIVE.
     */
    INSENSITIVE
}
