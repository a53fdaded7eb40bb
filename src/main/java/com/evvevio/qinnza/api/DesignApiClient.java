/*
 * Searches designs by text one page at a time; page is the page number sent as a query parameter.
 */
package com.evvevio.qinnza.api;

import com.evvevio.qinnza.model.DesignPage;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

public interface DesignApiClient {
    @GET("api/designs/")
    Observable<DesignPage> query(@Query("query") String query, @Query("page") int page);
}
