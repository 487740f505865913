// Stands in for Realm Java's io.realm.RealmConfiguration (Realm's library cannot run on this host).
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Where a realm's file is and which model classes it holds. */
public class RealmConfiguration {

    private final File directory;
    private final String fileName;
    private final List<Object> modules;

    private RealmConfiguration(Builder builder) {
        directory = builder.directory;
        fileName = builder.fileName;
        modules = Collections.unmodifiableList(new ArrayList<>(builder.modules));
    }

    /** The realm file: the name given to the Builder, in the files folder. */
    public String getPath() {
        return new File(directory, fileName).getAbsolutePath();
    }

    List<Object> getModules() {
        return modules;
    }

    public static class Builder {

        private final File directory;
        private String fileName = "default.realm";
        private final List<Object> modules = new ArrayList<>();

        public Builder() {
            directory = Realm.filesDir();
        }

        public Builder name(String fileName) {
            if (fileName == null || fileName.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            this.fileName = fileName;
            return this;
        }

        /** Checked as Realm checks it; the stand-in does not encrypt its files. */
        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) throw new IllegalArgumentException("The provided key must be 64 bytes.");
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modules.clear();
            addModule(baseModule);
            for (Object module : additionalModules) addModule(module);
            return this;
        }

        private void addModule(Object module) {
            if (module == null || !module.getClass().isAnnotationPresent(RealmModule.class)) {
                throw new IllegalArgumentException(module + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            modules.add(module);
        }

        /** The stand-in reads a file whatever its tables, so no migration is ever needed. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
