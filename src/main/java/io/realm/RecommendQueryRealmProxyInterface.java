/*
 * Declares realmGet$/realmSet$ accessor pairs for a recommendation query: a numeric id, a display
 * title and a query string.
 */
package io.realm;

public interface RecommendQueryRealmProxyInterface {
    public Integer realmGet$id();
    public void realmSet$id(Integer value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$query();
    public void realmSet$query(String value);
}
