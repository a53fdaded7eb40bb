/*
 * Current user's profile, stored with Realm and returned by getUserInfo and updateUserInfo.
 */
package com.evvevio.qinnza.model;

import io.realm.RealmObject;

public class User extends RealmObject {
    private Integer id;
    private String name;
    private String mobile;
    private String corpName;
    private String introduction;
    private String avatarUrl;
    /**
     * Primitive boolean, so a missing key leaves it false.
     */
    private boolean isActive;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCorpName() {
        return corpName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}
