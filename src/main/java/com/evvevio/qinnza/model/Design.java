/*
 * Design stored with Realm and returned in search pages; JSON keys such as leaflet_url fill the
 * camelCase fields.
 */
package com.evvevio.qinnza.model;

import io.realm.RealmObject;
import java.util.Date;

public class Design extends RealmObject {
    private Integer id;
    private String leafletUrl;
    private String sceneUrl;
    private String coverUrl;
    private String name;
    /**
     * Filled by parsing with the generator's date pattern.
     */
    private Date pubTime;
    /**
     * Wrapper type, so it stays null when the key is absent.
     */
    private Boolean favored;

    public Integer getId() {
        return id;
    }

    public String getLeafletUrl() {
        return leafletUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getName() {
        return name;
    }
}
