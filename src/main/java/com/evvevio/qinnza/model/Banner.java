/*
 * Banner stored with Realm and read from api/banners/; its camelCase fields are filled from
 * snake_case keys such as cover_url.
 */
package com.evvevio.qinnza.model;

import io.realm.RealmObject;

public class Banner extends RealmObject {
    private Integer id;
    private Integer type;
    private String title;
    private String coverUrl;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getLink() {
        return link;
    }
}
