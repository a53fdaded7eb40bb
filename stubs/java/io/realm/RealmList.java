// Stand-in for Realm's io.realm.RealmList: a small working replacement written from the app's
// callers (no registry serves Realm for this build).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** A plain list of model objects; the store deep-copies its elements. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    public RealmList(Collection<? extends E> items) {
        super(items);
    }
}
