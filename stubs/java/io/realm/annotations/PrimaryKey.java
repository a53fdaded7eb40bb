// Stand-in for Realm's io.realm.annotations.PrimaryKey: a small working replacement written from
// the app's callers (no registry serves Realm for this build).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the field whose value identifies an object for copyToRealmOrUpdate. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
