package com.evvevio.qinnza.model;

import io.realm.RealmObject;

public class RecommendQuery extends RealmObject {
    private Integer id;
    private String title;
    private String query;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
