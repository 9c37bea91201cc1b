// Stand-in for Realm's RealmList, written for this app: a plain list held by a RealmObject.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
}
