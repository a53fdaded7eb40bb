// Stand-in for Realm's io.realm.RealmObject: a small working replacement written from the app's
// callers (no registry serves Realm for this build).
package io.realm;

/** Base class of the stored models; the in-memory store copies their fields by reflection. */
public abstract class RealmObject {
}
