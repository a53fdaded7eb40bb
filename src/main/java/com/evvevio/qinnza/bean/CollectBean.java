/*
 * Serializable holder for one favorite: an id, an order value, a publication time string, a
 * leaflet URL and a nested DesignBean, all exposed through plain getters and setters.
 */
package com.evvevio.qinnza.bean;

import java.io.Serializable;

public class CollectBean implements Serializable{

    private int id;
    /**
     * When reordering, the favorites screen sends the order_value loaded at a position together
     * with the id now at that position.
     */
    private int order_value;
    private String pub_time;
    private String leaflet_url;
    private DesignBean design;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder_value() {
        return order_value;
    }

    public void setOrder_value(int order_value) {
        this.order_value = order_value;
    }

    public String getPub_time() {
        return pub_time;
    }

    public void setPub_time(String pub_time) {
        this.pub_time = pub_time;
    }

    public String getLeaflet_url() {
        return leaflet_url;
    }

    public void setLeaflet_url(String leaflet_url) {
        this.leaflet_url = leaflet_url;
    }

    public DesignBean getDesign() {
        return design;
    }

    public void setDesign(DesignBean design) {
        this.design = design;
    }
}
