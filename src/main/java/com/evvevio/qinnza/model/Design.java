package com.evvevio.qinnza.model;

import io.realm.RealmObject;
import java.util.Date;

public class Design extends RealmObject {
    private Integer id;
    private String leafletUrl;
    private String sceneUrl;
    private String coverUrl;
    private String name;
    private Date pubTime;
    private Boolean favored;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLeafletUrl() {
        return leafletUrl;
    }

    public void setLeafletUrl(String leafletUrl) {
        this.leafletUrl = leafletUrl;
    }

    public String getSceneUrl() {
        return sceneUrl;
    }

    public void setSceneUrl(String sceneUrl) {
        this.sceneUrl = sceneUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getPubTime() {
        return pubTime;
    }

    public void setPubTime(Date pubTime) {
        this.pubTime = pubTime;
    }

    public Boolean getFavored() {
        return favored;
    }

    public void setFavored(Boolean favored) {
        this.favored = favored;
    }
}
