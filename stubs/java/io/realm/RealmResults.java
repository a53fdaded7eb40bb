// Stand-in for Realm's io.realm.RealmResults: a small working replacement written from the app's
// callers (no registry serves Realm for this build). Holds the stored objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz, List<E> items) {
        super(items);
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Removes these objects from the store (inside a transaction); true if any were removed. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        boolean any = !isEmpty();
        realm.removeStored(clazz, this);
        clear();
        return any;
    }
}
