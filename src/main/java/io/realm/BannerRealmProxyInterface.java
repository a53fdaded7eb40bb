/*
 * Declares one realmGet$/realmSet$ accessor pair per stored Banner field: a numeric id and type,
 * plus title, cover image URL and link strings.
 */
package io.realm;

public interface BannerRealmProxyInterface {
    public Integer realmGet$id();
    public void realmSet$id(Integer value);
    public Integer realmGet$type();
    public void realmSet$type(Integer value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$coverUrl();
    public void realmSet$coverUrl(String value);
    public String realmGet$link();
    public void realmSet$link(String value);
}
