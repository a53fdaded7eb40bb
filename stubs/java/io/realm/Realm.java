// Stand-in for Realm's io.realm.Realm: a small working replacement written from the app's callers
// (no registry serves Realm for this build). It is an in-memory object store for this process
// that keeps deep copies of the objects handed to it, one store per app files folder (where the real
// Realm keeps its file), so a store outlives an Application re-created on the same folder.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Object LOCK = new Object();
    /** The stores by files folder; each holds the stored (managed) objects per model class. */
    private static final Map<String, Map<Class<?>, List<Object>>> STORES = new HashMap<>();
    private static Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private boolean inTransaction;

    private Realm() {
    }

    /** Opens the store of this app's files folder, empty the first time. */
    public static void init(Context context) {
        synchronized (LOCK) {
            String folder = context.getFilesDir().getAbsolutePath();
            STORE = STORES.get(folder);
            if (STORE == null) {
                STORE = new HashMap<>();
                STORES.put(folder, STORE);
            }
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (LOCK) {
            defaultConfiguration = configuration;
        }
    }

    public static RealmConfiguration getDefaultConfiguration() {
        synchronized (LOCK) {
            return defaultConfiguration;
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Each instance is a plain handle on the shared store, so closing one frees nothing here. */
    public void close() {
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction");
        }
        inTransaction = false;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a deep copy of the object and returns that stored copy. */
    public <E> E copyToRealm(E object) {
        checkInTransaction();
        checkNotNull(object);
        synchronized (LOCK) {
            E copy = deepCopy(object);
            table(object.getClass()).add(copy);
            return copy;
        }
    }

    /** Replaces the stored object with the same primary key value, else adds a deep copy. */
    public <E> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkNotNull(object);
        Field key = primaryKeyField(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException(
                    object.getClass().getSimpleName() + " has no @PrimaryKey field");
        }
        synchronized (LOCK) {
            E copy = deepCopy(object);
            Object keyValue = get(key, object);
            List<Object> table = table(object.getClass());
            for (int i = 0; i < table.size(); i++) {
                if (valuesEqual(get(key, table.get(i)), keyValue)) {
                    table.set(i, copy);
                    return copy;
                }
            }
            table.add(copy);
            return copy;
        }
    }

    public <E> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /** Returns a detached deep copy of the object. */
    public <E> E copyFromRealm(E object) {
        checkNotNull(object);
        synchronized (LOCK) {
            return deepCopy(object);
        }
    }

    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        synchronized (LOCK) {
            for (E object : objects) {
                copies.add(deepCopy(object));
            }
        }
        return copies;
    }

    // ---- used by RealmQuery and RealmResults ----

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** A snapshot of the stored objects of one class. */
    @SuppressWarnings("unchecked")
    <E> List<E> storedObjects(Class<E> clazz) {
        synchronized (LOCK) {
            List<Object> table = STORE.get(clazz);
            return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
        }
    }

    /** Removes exactly these stored objects (by identity). */
    void removeStored(Class<?> clazz, List<?> objects) {
        synchronized (LOCK) {
            List<Object> table = STORE.get(clazz);
            if (table == null) {
                return;
            }
            for (Object object : objects) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /** Reads a field or a dotted link path ("design.id"); null when a link on the way is null. */
    static Object readPath(Object object, String path) {
        Object current = object;
        for (String name : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            Field field = findField(current.getClass(), name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: '" + path + "' on "
                        + current.getClass().getSimpleName());
            }
            current = get(field, current);
        }
        return current;
    }

    static boolean valuesEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied.");
        }
    }

    private static List<Object> table(Class<?> clazz) {
        List<Object> table = STORE.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            STORE.put(clazz, table);
        }
        return table;
    }

    /** Declared non-static fields of the class and its superclasses up to RealmObject. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class && c != RealmObject.class;
                c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new object of the same class with copies of the fields; linked objects are copied too. */
    @SuppressWarnings("unchecked")
    private static <E> E deepCopy(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object copy = constructor.newInstance();
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (value instanceof RealmObject) {
                    value = deepCopy(value);
                } else if (value instanceof Date) {
                    value = new Date(((Date) value).getTime());
                }
                field.set(copy, value);
            }
            return (E) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(
                    "Cannot copy " + object.getClass().getName() + ": " + e, e);
        }
    }
}
