// Stands in for Realm Java's io.realm.exceptions.RealmFileException (Realm's library cannot run on this host).
package io.realm.exceptions;

/** A realm file could not be read or written. */
public class RealmFileException extends RuntimeException {

    /**
     * Realm's exception also reports a Kind for the failure; this stub keeps only the message and
     * cause.
     */
    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
