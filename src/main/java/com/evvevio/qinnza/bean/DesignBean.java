package com.evvevio.qinnza.bean;

import java.io.Serializable;

/**
 * One design. Serializable so it can be passed through Intent extras and cached inside CollectBean.
 */
public class DesignBean implements Serializable {

    private int id;
    private String name;
    private String cover_url;
    private String leaflet_url;
    private String scene_url;
    private String pub_time;
    private boolean favored;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCover_url() {
        return cover_url;
    }

    public String getLeaflet_url() {
        return leaflet_url;
    }

    public boolean isFavored() {
        return favored;
    }

    public void setFavored(boolean favored) {
        this.favored = favored;
    }
}
