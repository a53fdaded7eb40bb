/*
 * Exchanges a username and password for an OAuthCredential at oauth/token/, with grantType sent
 * exactly as given.
 */
package com.evvevio.qinnza.api;

import com.evvevio.qinnza.model.OAuthCredential;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

public interface OAuthApiClient {
    @FormUrlEncoded
    @POST("oauth/token/")
    Observable<OAuthCredential> getAccessToken(@Field("grant_type") String grantType,
                                               @Field("username") String username,
                                               @Field("password") String password);
}
