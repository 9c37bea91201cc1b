// Stand-in for Realm's RealmResults, written for this app: a fixed list of query matches.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> mRows;

    RealmResults(List<E> rows) {
        mRows = rows;
    }

    @Override
    public E get(int location) {
        return mRows.get(location);
    }

    @Override
    public int size() {
        return mRows.size();
    }
}
