// Stands in for Realm Java's io.realm.RealmResults (Realm's library cannot run on this host).
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The rows a query found, as they were when it ran (a real RealmResults follows later changes;
 * the rows themselves are the stored ones, so changes to them show everywhere).
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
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
}
