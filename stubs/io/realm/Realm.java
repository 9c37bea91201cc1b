// Stand-in for the Realm database, written for this app: one in-memory store shared by every instance and thread.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Realm {
    /** Every committed object of the process. Guarded by itself. */
    private static final List<RealmObject> STORE = new ArrayList<>();

    /** Objects created in the open transaction, or null outside one. */
    private List<RealmObject> mCreated;
    /** The stored objects' field values when the transaction began, put back by cancelTransaction. */
    private Map<RealmObject, Object[]> mSaved;
    /** The thread that opened this instance, the only one that may close it. */
    private final Thread mThread = Thread.currentThread();

    private Realm() {
    }

    public static Realm getInstance(Context context) {
        return new Realm();
    }

    public void beginTransaction() {
        mCreated = new ArrayList<>();
        mSaved = new IdentityHashMap<>();
        synchronized (STORE) {
            for (RealmObject object : STORE) mSaved.put(object, object.save());
        }
    }

    /** Makes the objects created since beginTransaction visible to every instance. */
    public void commitTransaction() {
        synchronized (STORE) {
            STORE.addAll(mCreated);
        }
        mCreated = null;
        mSaved = null;
    }

    /** Drops the objects created and undoes the changes made since beginTransaction; throws outside a transaction, as Realm does. */
    public void cancelTransaction() {
        if (mSaved == null) throw new IllegalStateException("Can't cancel a non-existing write transaction");
        for (Map.Entry<RealmObject, Object[]> entry : mSaved.entrySet()) entry.getKey().restore(entry.getValue());
        mCreated = null;
        mSaved = null;
    }

    public boolean isInTransaction() {
        return mCreated != null;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        if (mCreated == null) throw new IllegalStateException("createObject outside a transaction");
        try {
            E object = clazz.getConstructor().newInstance();
            mCreated.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a public no-arg constructor", e);
        }
    }

    /** Queries the committed objects of that class, plus those this instance created in its open transaction. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> rows = new ArrayList<>();
        synchronized (STORE) {
            for (RealmObject object : STORE) if (clazz.isInstance(object)) rows.add(clazz.cast(object));
        }
        if (mCreated != null) {
            for (RealmObject object : mCreated) if (clazz.isInstance(object)) rows.add(clazz.cast(object));
        }
        return new RealmQuery<>(rows);
    }

    /** Deletes those stored objects from the store. */
    static void delete(List<? extends RealmObject> objects) {
        synchronized (STORE) {
            STORE.removeIf(stored -> objects.stream().anyMatch(object -> object == stored));
        }
    }

    /** Throws on any thread but the one that opened this instance, as Realm does. */
    public void close() {
        if (Thread.currentThread() != mThread)
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
    }
}
