// Stand-in for Realm's RealmList, written for this app: a plain list held by a RealmObject.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

    /** Deletes the list's objects from the store and empties the list. */
    public void deleteAllFromRealm() {
        Realm.delete(this);
        clear();
    }
}
