package com.evvevio.qinnza.bean;

/**
 * Token answer of the OAuth password grant.
 */
public class AuthBean {

    private String access_token;
    private String token_type;
    private int expires_in;
    private String refresh_token;
    private String scope;

    public String getAccess_token() {
        return access_token;
    }
}
