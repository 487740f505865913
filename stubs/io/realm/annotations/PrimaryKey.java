// Stands in for Realm Java's io.realm.annotations.PrimaryKey (Realm's library cannot run on this host).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field that identifies a row: copyToRealmOrUpdate and insertOrUpdate replace the row with the same value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
