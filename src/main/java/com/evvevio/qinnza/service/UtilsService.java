/*
 * Fetches the banner list and the recommended search queries from the server. Each comes as a
 * single emission, delivered on the main thread after the request runs on the io scheduler.
 */
package com.evvevio.qinnza.service;

import android.content.Context;

import com.evvevio.qinnza.api.ApiClientGenerator;
import com.evvevio.qinnza.api.UtilsApiClient;
import com.evvevio.qinnza.model.Banner;
import com.evvevio.qinnza.model.RecommendQuery;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UtilsService extends BaseService {
    private UtilsApiClient mUtilsApiClient;

    public static UtilsService newInstance(Context context) {
        return new UtilsService(context);
    }

    /**
     * Public, unlike the other services' constructors, so it can be created with new as well as
     * through newInstance.
     */
    public UtilsService(Context context) {
        super(context);
        mUtilsApiClient = ApiClientGenerator.createApiClient(UtilsApiClient.class);
    }

    public Observable<List<Banner>> getBanners() {
        return mUtilsApiClient.getBanners()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first();
    }

    public Observable<List<RecommendQuery>> getRecommendQueries() {
        return mUtilsApiClient.getRecommandQueries()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first();
    }
}
