/*
 * Declares a realmGet$/realmSet$ accessor pair for each stored Design field: id, three URL
 * strings, name, publication time and a favourite flag.
 */
package io.realm;

import java.util.Date;

public interface DesignRealmProxyInterface {
    public Integer realmGet$id();
    public void realmSet$id(Integer value);
    public String realmGet$leafletUrl();
    public void realmSet$leafletUrl(String value);
    public String realmGet$sceneUrl();
    public void realmSet$sceneUrl(String value);
    public String realmGet$coverUrl();
    public void realmSet$coverUrl(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public Date realmGet$pubTime();
    public void realmSet$pubTime(Date value);
    /**
     * The flag is a boxed Boolean, so it can be null as well as true or false.
     */
    public Boolean realmGet$favored();
    public void realmSet$favored(Boolean value);
}
