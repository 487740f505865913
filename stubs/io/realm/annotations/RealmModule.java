// Stands in for Realm Java's io.realm.annotations.RealmModule (Realm's library cannot run on this host).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the model classes a configuration's schema holds. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    /**
     * Realm's annotation also has allClasses and library flags, which this stub lacks.
     */
    Class<?>[] classes() default {};
}
