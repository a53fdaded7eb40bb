/*
 * Favorite stored with Realm: an entry in the user's list that wraps the design it points to.
 */
package com.evvevio.qinnza.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

public class Favorite extends RealmObject {
    /**
     * Being the primary key, the id lets Realm update an existing row with the same id instead of
     * adding a duplicate.
     */
    @PrimaryKey
    private Integer id;
    private String leafletUrl;
    private Integer orderValue;
    private Date pubTime;
    private Design design;

    public Integer getId() {
        return id;
    }

    public String getLeafletUrl() {
        return leafletUrl;
    }

    public Design getDesign() {
        return design;
    }
}
