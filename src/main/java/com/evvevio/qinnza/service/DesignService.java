/*
 * Loads designs and favorites page by page from the server and keeps favorites cached in Realm.
 * The paged methods return nothing; each call fetches one page and pushes its list into a
 * PublishSubject the caller owns. The subject completes once a page has no next link, so a caller
 * asks for page + 1 until then. Favorite changes go to the server first and touch Realm only once
 * the server call emits. Reads return copies detached from the closed Realm.
 */
package com.evvevio.qinnza.service;

import android.content.Context;

import com.evvevio.qinnza.api.ApiClientGenerator;
import com.evvevio.qinnza.api.DesignApiClient;
import com.evvevio.qinnza.api.FavoriteApiClient;
import com.evvevio.qinnza.model.Design;
import com.evvevio.qinnza.model.DesignPage;
import com.evvevio.qinnza.model.Favorite;
import com.evvevio.qinnza.model.FavoritePage;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class DesignService extends BaseService {

    private static final String TAG = DesignService.class.getName();

    private DesignApiClient mDesignApiClient;

    private FavoriteApiClient mFavoriteApiClient;

    public static DesignService newInstance(Context context) {
        return new DesignService(context);
    }

    private DesignService(Context context) {
        super(context);
        mDesignApiClient = ApiClientGenerator.createApiClient(DesignApiClient.class);
        mFavoriteApiClient = ApiClientGenerator.createApiClient(FavoriteApiClient.class);
    }

    /**
     * Subscribes at once, so the request starts when this is called; onCompleted stays empty
     * because the subject's end depends on getNext, not on the request finishing.
     */
    public void query(String query, int page, final PublishSubject<List<Design>> subject) {
        mDesignApiClient.query(query, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .subscribe(new Subscriber<DesignPage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed page (a page past the end answers 404) goes to the subscriber's
                        // onError; a null page would make it fail on the list it keeps.
                        subject.onError(e);
                    }

                    @Override
                    public void onNext(DesignPage designPage) {
                        subject.onNext(designPage.getResults());
                        // A null next link marks the last page; for a search with two pages, page
                        // 1 emits its list, then page 2 emits its list followed by completion.
                        if (designPage.getNext() == null) {
                            subject.onCompleted();
                        }
                    }
                });
    }

    /**
     * Same paging as query, but each page is written to Realm before the subject's subscribers see
     * it, so getFavorites already returns that page when onNext arrives.
     */
    public void fetchFavorites(final int page, final PublishSubject<List<Favorite>> subject) {
        mFavoriteApiClient.getFavorites(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .subscribe(new Subscriber<FavoritePage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        subject.onError(e);
                    }

                    @Override
                    public void onNext(FavoritePage favoritePage) {
                        // page == 1 starts the cache over. Fetching page 1 deletes every stored
                        // favorite, and later pages are added or updated by primary key. Favorites
                        // removed on the server therefore disappear at the next fetch of page 1.
                        saveFavorites(favoritePage.getResults(), page == 1);
                        subject.onNext(favoritePage.getResults());
                        if (favoritePage.getNext() == null) {
                            subject.onCompleted();
                        }
                    }
                });
    }

    /**
     * Reads the cached favorites, highest orderValue first, as plain objects that stay usable
     * after close; returns an empty list when nothing is stored.
     */
    public List<Favorite> getFavorites() {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Favorite> results = realm
                .where(Favorite.class)
                .findAllSorted("orderValue", Sort.DESCENDING);

        List<Favorite> favorites = realm.copyFromRealm(results);
        realm.close();
        return favorites;
    }

    /**
     * Stores the Favorite the server returns, inserting it or replacing the row with the same
     * primary key.
     */
    public Observable<Boolean> favoriteDesign(Integer designId) {
        return mFavoriteApiClient.favorite(designId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .map(new Func1<Favorite, Boolean>() {
                    @Override
                    public Boolean call(Favorite favorite) {
                        saveFavorite(favorite);
                        return true;
                    }
                });
    }

    /**
     * The local row is deleted only after the server call emits, so a failed request leaves the
     * cache as it was.
     */
    public Observable<Boolean> unFavorite(final Integer favoriteId) {
        return mFavoriteApiClient.removeFavorite(favoriteId.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .map(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object o) {
                        removeFavorite(favoriteId);
                        return true;
                    }
                });
    }

    private void saveFavorite(Favorite favorite) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(favorite);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * The clear and the inserts share one transaction, so Realm readers never see the cache empty
     * between them; a null list still clears, when asked to, and commits.
     */
    private void saveFavorites(List<Favorite> favorites, boolean clearExists) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        if (clearExists) {
            realm.where(Favorite.class).findAll().deleteAllFromRealm();
        }

        if (favorites != null) {
            realm.copyToRealmOrUpdate(favorites);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Deletes by id; an id with no stored row changes nothing.
     */
    private void removeFavorite(Integer favoriteId) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.where(Favorite.class)
                .equalTo("id", favoriteId)
                .findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Looks up the cached favorite whose linked design has the given id and returns a detached
     * copy, or null when no cached favorite matches.
     */
    public Favorite getFavoriteByDesignId(Integer designId) {
        Realm realm = Realm.getDefaultInstance();

        Favorite favorite = realm.where(Favorite.class)
                .equalTo("design.id", designId)
                .findFirst();

        if (favorite != null) {
            favorite = realm.copyFromRealm(favorite);
        }
        realm.close();

        return favorite;
    }
}
