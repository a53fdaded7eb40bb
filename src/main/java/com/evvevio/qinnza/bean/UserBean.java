/*
 * Plain holder for the card fields that ChangeInfoActivity edits. Its field names match the JSON
 * keys that activity sends.
 */
package com.evvevio.qinnza.bean;

import java.io.Serializable;

/**
 * The signed-in user's card. Serializable so it can be cached in ACache and passed through Intent
 * extras.
 */
public class UserBean implements Serializable {

    /**
     * id and avatar_url have no setters, so a bean edited in ChangeInfoActivity keeps the values
     * it arrived with.
     */
    private int id;
    private String name;
    private String mobile;
    private String corp_name;
    private String introduction;
    private String avatar_url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCorp_name() {
        return corp_name;
    }

    public void setCorp_name(String corp_name) {
        this.corp_name = corp_name;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getAvatar_url() {
        return avatar_url;
    }
}
