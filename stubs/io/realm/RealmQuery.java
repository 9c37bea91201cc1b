// Stand-in for Realm's RealmQuery, written for this app: filters the rows taken when the query was made.
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> mRows;

    RealmQuery(List<E> rows) {
        mRows = rows;
    }

    /** Keeps the objects whose field of that name (for example "id") equals value. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        mRows.removeIf(object -> !Objects.equals(value, object.fieldValue(fieldName)));
        return this;
    }

    /** The first match, or null if there is none. */
    public E findFirst() {
        return mRows.isEmpty() ? null : mRows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRows);
    }
}
