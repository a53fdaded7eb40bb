/*
 * Declares realmGet$/realmSet$ accessor pairs for a stored OAuth credential: token type, access
 * and refresh tokens, scope and expiry.
 */
package io.realm;

public interface OAuthCredentialRealmProxyInterface {
    public String realmGet$tokenType();
    public void realmSet$tokenType(String value);
    /**
     * The expiry is a boxed Long, so an absent value can be stored as null.
     */
    public Long realmGet$expiresIn();
    public void realmSet$expiresIn(Long value);
    public String realmGet$accessToken();
    public void realmSet$accessToken(String value);
    public String realmGet$refreshToken();
    public void realmSet$refreshToken(String value);
    public String realmGet$scope();
    public void realmSet$scope(String value);
}
