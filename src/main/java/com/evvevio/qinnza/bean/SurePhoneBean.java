package com.evvevio.qinnza.bean;

/**
 * Answer of a checked SMS code: the credentials to exchange for an access token.
 */
public class SurePhoneBean {

    private Credentials credentials;

    public Credentials getCredentials() {
        return credentials;
    }

    public static class Credentials {
        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
