// Stands in for the storage engine of Realm Java (Realm's library cannot run on this host): the
// rows of one realm file, shared by every open Realm instance of that file.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmModule;
import io.realm.exceptions.RealmFileException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * File format (UTF-8 text): lines starting with '#' are comments; "@Table<TAB>column<TAB>..."
 * starts a table; each following line is one row, its values tab-separated in column order
 * (numbers in decimal, booleans as true/false, dates in epoch milliseconds, "\N" for null; in
 * text a backslash, tab, newline and carriage return are written \\, \t, \n and \r). A file
 * shorter than 512 bytes is padded with a comment line: a real realm file is never that small,
 * and the app's helpers take a smaller file for a broken one. The encryption key is accepted
 * but the file is not encrypted.
 */
final class RealmStore {

    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final String HEADER = "#io.realm stand-in file 1";
    private static final int MIN_SIZE = 512;

    final String path;
    /** Table name to model class, from the configuration's modules. */
    final Map<String, Class<?>> schema = new LinkedHashMap<>();
    final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    /** Tables of the file that this schema does not hold: written back as they were read. */
    private final Map<String, List<String>> otherTables = new LinkedHashMap<>();
    /** Held by the thread in a write transaction; a second writer waits, as in Realm. */
    final ReentrantLock writeLock = new ReentrantLock();
    private int instances;

    private RealmStore(RealmConfiguration configuration) {
        this.path = configuration.getPath();
        for (Object module : configuration.getModules()) {
            for (Class<?> modelClass : module.getClass().getAnnotation(RealmModule.class).classes()) {
                schema.put(tableName(modelClass), modelClass);
            }
        }
    }

    static synchronized RealmStore acquire(RealmConfiguration configuration) {
        // A later configuration for the same path shares the first one's store and schema, and its
        // own modules are ignored, while Realm throws when two different configurations open one
        // file.
        RealmStore store = OPEN.get(configuration.getPath());
        if (store == null) {
            store = new RealmStore(configuration);
            if (new File(store.path).exists()) {
                store.load();
            } else {
                store.save();
            }
            OPEN.put(store.path, store);
        }
        store.instances++;
        return store;
    }

    /** The last instance to close drops the rows, so the next getInstance reads the file again. */
    static synchronized void release(RealmStore store) {
        // Rows already handed out stay usable as plain objects after this, but their changes no
        // longer reach the file, while Realm makes such objects invalid and throws on any access.
        if (--store.instances == 0) OPEN.remove(store.path);
    }

    static synchronized boolean isOpen(String path) {
        return OPEN.containsKey(path);
    }

    static String tableName(Class<?> modelClass) {
        RealmClass realmClass = modelClass.getAnnotation(RealmClass.class);
        return realmClass != null && !realmClass.name().isEmpty() ? realmClass.name() : modelClass.getSimpleName();
    }

    /** The stored fields of a model class by name: every field not static or transient. */
    static Map<String, Field> fields(Class<?> modelClass) {
        return FIELDS.computeIfAbsent(modelClass, c -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> k = c; k != null && k != RealmObject.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    // A field marked @Ignore is still stored here, while Realm leaves such fields
                    // out of the table.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> modelClass, String name) {
        Field field = fields(modelClass).get(name);
        if (field == null) throw new IllegalArgumentException("Illegal Argument: Field not found: " + name);
        return field;
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uniqueness is checked only when copyToRealm adds a row. A managed row's key can still be
     * changed through its setter, which Realm refuses.
     */
    static Field primaryKey(Class<?> modelClass) {
        for (Field field : fields(modelClass).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    synchronized List<RealmObject> table(Class<?> modelClass) {
        if (!schema.isEmpty() && !schema.containsValue(modelClass)) {
            throw new IllegalArgumentException(modelClass.getSimpleName() + " is not part of the schema for this Realm.");
        }
        List<RealmObject> rows = tables.get(modelClass);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(modelClass, rows);
        }
        return rows;
    }

    synchronized void add(RealmObject object) {
        table(object.getClass()).add(object);
        object.store = this;
    }

    /**
     * Model setters never pass through here. A setter on a managed row changes it outside any
     * transaction without error, and the change is written at the next commit by any writer, while
     * Realm throws for such a change.
     */
    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** Reads the file again: a cancelled transaction leaves the rows as last committed. */
    synchronized void load() {
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) row.store = null;
        }
        tables.clear();
        otherTables.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            Class<?> modelClass = null;
            Field[] columns = null;
            List<String> other = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("@")) {
                    String[] names = line.substring(1).split("\t", -1);
                    modelClass = schema.get(names[0]);
                    other = null;
                    if (modelClass == null) {
                        other = new ArrayList<>();
                        other.add(line);
                        otherTables.put(names[0], other);
                        continue;
                    }
                    columns = new Field[names.length - 1];
                    for (int i = 1; i < names.length; i++) columns[i - 1] = fields(modelClass).get(names[i]);
                    table(modelClass);
                } else if (other != null) {
                    other.add(line);
                } else if (modelClass != null) {
                    String[] values = line.split("\t", -1);
                    if (values.length != columns.length) throw new IOException("Row does not match its table: " + line);
                    RealmObject row = (RealmObject) newInstance(modelClass);
                    for (int i = 0; i < columns.length; i++) {
                        if (columns[i] != null) columns[i].set(row, parse(values[i], columns[i].getType()));
                    }
                    add(row);
                } else {
                    throw new IOException("Not a realm file: " + path);
                }
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            throw new RealmFileException("Unable to open a realm at path '" + path + "': " + e.getMessage(), e);
        }
    }

    synchronized void save() {
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            Map<String, Field> fields = fields(table.getKey());
            text.append('@').append(tableName(table.getKey()));
            for (String name : fields.keySet()) text.append('\t').append(name);
            text.append('\n');
            for (RealmObject row : table.getValue()) {
                boolean first = true;
                for (Field field : fields.values()) {
                    if (!first) text.append('\t');
                    first = false;
                    text.append(format(get(row, field)));
                }
                text.append('\n');
            }
        }
        for (List<String> lines : otherTables.values()) {
            for (String line : lines) text.append(line).append('\n');
        }
        int size = text.toString().getBytes(StandardCharsets.UTF_8).length;
        if (size < MIN_SIZE) {
            char[] padding = new char[MIN_SIZE - size - 1];
            java.util.Arrays.fill(padding, ' ');
            text.append('#').append(padding, 0, Math.max(0, padding.length - 1)).append('\n');
        }
        File file = new File(path);
        File temporary = new File(path + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RealmFileException("Unable to write the realm at path '" + path + "'", e);
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new RealmFileException("Unable to write the realm at path '" + path + "'", null);
        }
    }

    static Object newInstance(Class<?> modelClass) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> constructor = modelClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static String format(Object value) {
        if (value == null) return "\\N";
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        String text = value.toString();
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') out.append("\\\\");
            else if (c == '\t') out.append("\\t");
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else out.append(c);
        }
        return out.toString();
    }

    private static Object parse(String text, Class<?> type) {
        if (text.equals("\\N")) {
            if (type.isPrimitive()) throw new IllegalArgumentException("null in a field that cannot hold it");
            return null;
        }
        if (type == String.class) {
            StringBuilder out = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < text.length()) {
                    char next = text.charAt(++i);
                    out.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
        if (type == int.class || type == Integer.class) return Integer.valueOf(text);
        if (type == long.class || type == Long.class) return Long.valueOf(text);
        if (type == short.class || type == Short.class) return Short.valueOf(text);
        if (type == byte.class || type == Byte.class) return Byte.valueOf(text);
        if (type == double.class || type == Double.class) return Double.valueOf(text);
        if (type == float.class || type == Float.class) return Float.valueOf(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(text);
        if (type == Date.class) return new Date(Long.parseLong(text));
        // A non-null field holding another model object, a RealmList or a byte array is saved as
        // its toString text but cannot be parsed back. The next load then fails with a
        // RealmFileException, while Realm stores and reads such fields.
        throw new IllegalArgumentException("Field type not supported: " + type.getName());
    }
}
