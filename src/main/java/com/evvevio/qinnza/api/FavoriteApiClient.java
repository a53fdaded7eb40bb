/*
 * Lists, adds and removes the current user's favorites. Lists come a page at a time, and each page
 * carries the next page's link.
 */
package com.evvevio.qinnza.api;

import com.evvevio.qinnza.model.Favorite;
import com.evvevio.qinnza.model.FavoritePage;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

public interface FavoriteApiClient {
    @GET("api/users/me/favorites/")
    Observable<FavoritePage> getFavorites(@Query("page") int page);

    /**
     * designId is an Integer, so passing null leaves design_id out of the form entirely.
     */
    @FormUrlEncoded
    @POST("api/users/me/favorites/")
    Observable<Favorite> favorite(@Field("design_id") Integer designId);

    /** ids is one id or several joined by commas. */
    @DELETE("api/users/me/favorites/{ids}/")
    Observable<Void> removeFavorite(@Path("ids") String ids);
}
