// Stand-in for Realm's io.realm.Sort: a small working replacement written from the app's callers
// (no registry serves Realm for this build).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
