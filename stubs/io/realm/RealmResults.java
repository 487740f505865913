// Stands in for Realm Java's io.realm.RealmResults (Realm's library cannot run on this host).
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.List;

/**
 * The rows a query found, as they were when it ran (a real RealmResults follows later changes;
 * the rows themselves are the stored ones, so changes to them show everywhere).
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Class<E> clazz, List<E> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Deletes every row of these results from the realm; needs a transaction. */
    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) return false;
        for (E row : rows.toArray(newArray())) row.deleteFromRealm();
        rows.clear();
        return true;
    }

    public Number max(String fieldName) {
        Field field = RealmStore.field(clazz, fieldName);
        Object best = null;
        for (E row : rows) {
            Object value = RealmStore.get(row, field);
            if (value != null && (best == null || RealmQuery.compare(value, best) > 0)) best = value;
        }
        return (Number) best;
    }

    public Number min(String fieldName) {
        Field field = RealmStore.field(clazz, fieldName);
        Object best = null;
        for (E row : rows) {
            Object value = RealmStore.get(row, field);
            if (value != null && (best == null || RealmQuery.compare(value, best) < 0)) best = value;
        }
        return (Number) best;
    }

    /** The sum of a number field: a long for whole numbers, a double otherwise. */
    public Number sum(String fieldName) {
        Field field = RealmStore.field(clazz, fieldName);
        Class<?> type = field.getType();
        boolean whole = type != double.class && type != Double.class && type != float.class && type != Float.class;
        long longSum = 0;
        double doubleSum = 0;
        for (E row : rows) {
            Number value = (Number) RealmStore.get(row, field);
            if (value == null) continue;
            longSum += value.longValue();
            doubleSum += value.doubleValue();
        }
        return whole ? (Number) longSum : (Number) doubleSum;
    }

    @SuppressWarnings("unchecked")
    private E[] newArray() {
        return (E[]) java.lang.reflect.Array.newInstance(clazz, 0);
    }
}
