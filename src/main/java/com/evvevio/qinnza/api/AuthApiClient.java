/*
 * Describes the sign-in and profile endpoints. A code is requested for a mobile number or
 * endpoint, then checked by mobile or WeChat code; the answer is returned as a raw JsonObject. The
 * current user's profile is read and updated under api/users/me/.
 */
package com.evvevio.qinnza.api;

import com.evvevio.qinnza.model.User;
import com.google.gson.JsonObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

public interface AuthApiClient {
    /**
     * Void means only success or failure is reported; the response body is ignored.
     */
    @FormUrlEncoded
    @POST("api/auth/verifications/")
    Observable<Void> requestAuthCode(@Field("method") String method, @Field("type") String type,
                                     @Field("endpoint") String endpoint);

    @FormUrlEncoded
    @POST("api/auth/verifications/wechat/")
    Observable<JsonObject> verifyWeChat(@Field("code") String code);

    /**
     * The mobile number goes into the URL path, while method and code are sent in the form body.
     */
    @FormUrlEncoded
    @POST("api/auth/verifications/mobile/{mobile}/")
    Observable<JsonObject> verifyMobile(@Path("mobile") String mobile, @Field("method") String method,
                                        @Field("code") String code);

    @GET("api/users/me/")
    Observable<User> getUserInfo();

    /** Null arguments are left out of the form, so only the given fields change. */
    @FormUrlEncoded
    @PATCH("api/users/me/")
    Observable<User> updateUserInfo(@Field("avatar_key") String avatarKey, @Field("name") String name,
                                    @Field("mobile") String mobile, @Field("corp_name") String corpName,
                                    @Field("introduction") String introduction);
}
