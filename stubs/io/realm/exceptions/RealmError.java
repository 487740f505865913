// Stands in for Realm Java's io.realm.exceptions.RealmError (Realm's library cannot run on this host).
package io.realm.exceptions;

/** An unrecoverable fault inside Realm. Nothing in the stand-in raises it; callers catch it. */
public class RealmError extends Error {

    public RealmError(String message) {
        super(message);
    }
}
