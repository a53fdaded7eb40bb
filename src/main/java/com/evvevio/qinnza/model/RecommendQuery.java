/*
 * Recommended query stored with Realm: a display title and the query text it stands for.
 */
package com.evvevio.qinnza.model;

import io.realm.RealmObject;

public class RecommendQuery extends RealmObject {
    private Integer id;
    private String title;
    private String query;

    public String getTitle() {
        return title;
    }

    public String getQuery() {
        return query;
    }
}
