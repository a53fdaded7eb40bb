/*
 * Reads the home screen's banners and recommended queries, and requests upload tokens.
 */
package com.evvevio.qinnza.api;

import com.evvevio.qinnza.model.Banner;
import com.evvevio.qinnza.model.RecommendQuery;
import com.evvevio.qinnza.model.UploadToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import rx.Observable;

public interface UtilsApiClient {
    @GET("api/banners/")
    Observable<List<Banner>> getBanners();

    /**
     * Returns the recommended search queries, each with a title and the query text it runs.
     */
    @GET("api/recommend-queries/")
    Observable<List<RecommendQuery>> getRecommandQueries();

    /** Blocking: the OSS credential provider asks for a token on its own thread. */
    @FormUrlEncoded
    @POST("api/upload-tokens/")
    Call<UploadToken> syncCreateUploadToken(@Field("type") String type);
}
