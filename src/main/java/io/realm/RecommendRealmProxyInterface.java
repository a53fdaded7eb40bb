/*
 * Declares accessors for a recommendation keyed by a String id and holding a RealmList of
 * RecommendQuery entries.
 */
package io.realm;

import com.evvevio.qinnza.model.RecommendQuery;

public interface RecommendRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public RealmList<RecommendQuery> realmGet$queries();
    public void realmSet$queries(RealmList<RecommendQuery> value);
}
