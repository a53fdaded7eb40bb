// Stand-in for Realm's io.realm.RealmQuery: a small working replacement written from the app's
// callers (no registry serves Realm for this build). Filters the in-memory store of Realm.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fieldPaths = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** The field name may be a link path such as "design.id". */
    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, matches());
    }

    /** The first stored (managed) object that matches, or null. */
    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** Sorted by the field; nulls come first in ascending order (last in descending). */
    public RealmResults<E> findAllSorted(final String fieldName, Sort sortOrder) {
        List<E> matches = matches();
        final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
        Collections.sort(matches, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Object va = Realm.readPath(a, fieldName);
                Object vb = Realm.readPath(b, fieldName);
                int result;
                if (va == null || vb == null) {
                    result = va == null ? (vb == null ? 0 : -1) : 1;
                } else {
                    result = ((Comparable) va).compareTo(vb);
                }
                return sign * result;
            }
        });
        return new RealmResults<>(realm, clazz, matches);
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        fieldPaths.add(fieldName);
        values.add(value);
        return this;
    }

    private List<E> matches() {
        List<E> result = new ArrayList<>();
        for (E object : realm.storedObjects(clazz)) {
            boolean match = true;
            for (int i = 0; i < fieldPaths.size() && match; i++) {
                match = Realm.valuesEqual(Realm.readPath(object, fieldPaths.get(i)), values.get(i));
            }
            if (match) {
                result.add(object);
            }
        }
        return result;
    }
}
