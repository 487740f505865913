// Stands in for Realm Java's io.realm.RealmQuery (Realm's library cannot run on this host).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Conditions on the fields of one model class, read from the fields by reflection. Conditions in
 * a row are joined by AND unless or() stands between them; AND binds tighter than OR.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    /** The AND-terms already closed by or(), and the one being built. */
    private Predicate<Object> done;
    private Predicate<Object> term;
    private Comparator<Object> order;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        // Only a field declared on the class or its superclasses is found. A dotted link path,
        // which Realm follows into linked objects, fails here as field not found.
        Field field = RealmStore.field(clazz, fieldName);
        Predicate<Object> condition = row -> test.test(RealmStore.get(row, field));
        term = term == null ? condition : term.and(condition);
        return this;
    }

    public RealmQuery<E> or() {
        if (term == null) throw new UnsupportedOperationException("Missing left-hand side of OR");
        done = done == null ? term : done.or(term);
        term = null;
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && value != null && fold(v, casing).equals(fold(value, casing)) || v == null && value == null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> v != null && !v.toString().isEmpty());
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && fold(v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && fold(v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && fold(v, casing).endsWith(fold(value, casing)));
    }

    /** Sorts by the field, nulls first. */
    public RealmQuery<E> sort(String fieldName) {
        Field field = RealmStore.field(clazz, fieldName);
        order = Comparator.comparing(row -> RealmStore.get(row, field), Comparator.nullsFirst(RealmQuery::compare));
        return this;
    }

    /** The matching rows, in stored order unless sorted. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        Predicate<Object> all = done == null ? term : term == null ? done : done.or(term);
        Predicate<Object> condition = all == null ? row -> true : all;
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            for (RealmObject row : store.table(clazz)) {
                if (condition.test(row)) rows.add((E) row);
            }
        }
        if (order != null) rows.sort(order);
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private static String fold(Object text, Case casing) {
        // Folds every letter that Java lowercases, while Realm folds case this way only for
        // Latin-1 letters.
        return casing == Case.INSENSITIVE ? text.toString().toLowerCase(Locale.ROOT) : text.toString();
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a.equals(b);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean whole = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return whole ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date || a instanceof String && b instanceof String
                || a instanceof Boolean && b instanceof Boolean) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot compare " + a + " with " + b);
    }
}
