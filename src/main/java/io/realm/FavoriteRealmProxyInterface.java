/*
 * Declares realmGet$/realmSet$ accessor pairs for stored Favorite fields, including an integer
 * order value and a publication time.
 */
package io.realm;

import com.evvevio.qinnza.model.Design;

import java.util.Date;

public interface FavoriteRealmProxyInterface {
    public Integer realmGet$id();
    public void realmSet$id(Integer value);
    public String realmGet$leafletUrl();
    public void realmSet$leafletUrl(String value);
    public Integer realmGet$orderValue();
    public void realmSet$orderValue(Integer value);
    public Date realmGet$pubTime();
    public void realmSet$pubTime(Date value);
    /**
     * Typed as the Design model class, so each favorite links to one Design object.
     */
    public Design realmGet$design();
    public void realmSet$design(Design value);
}
