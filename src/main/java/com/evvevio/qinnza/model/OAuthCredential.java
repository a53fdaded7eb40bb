/*
 * OAuth token answer stored with Realm. Its fields are filled from keys such as access_token
 * through the generator's naming policy. The Bearer interceptor reads getAccessToken() on every
 * request, so the stored value is what authenticated calls send.
 */
package com.evvevio.qinnza.model;

import io.realm.RealmObject;

public class OAuthCredential extends RealmObject {
    private String tokenType;
    /**
     * Long wrapper, so it stays null when the key is missing from the answer.
     */
    private Long expiresIn;
    private String accessToken;
    private String refreshToken;
    private String scope;

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Setters let a credential be filled field by field, not only by parsing JSON.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
