/*
 * Handles sign-in and the stored session. The server first verifies either a mobile SMS code or a
 * WeChat code and replies with a username and password. Those are traded for an OAuth token
 * through a password grant, and the token is followed by a fetch of the user's profile. Each step
 * runs its network call on the io scheduler and hands its result to the main thread. There the
 * token and the user are written to the default Realm, and the token is also set on the App
 * singleton. Reads copy rows out of Realm so callers can keep them after each short-lived Realm
 * instance is closed.
 */
package com.evvevio.qinnza.service;

import android.content.Context;

import com.google.gson.JsonObject;
import com.evvevio.qinnza.App;
import com.evvevio.qinnza.api.ApiClientGenerator;
import com.evvevio.qinnza.api.AuthApiClient;
import com.evvevio.qinnza.api.OAuthApiClient;
import com.evvevio.qinnza.model.OAuthCredential;
import com.evvevio.qinnza.model.User;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.realm.Realm;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AuthService extends BaseService {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String WECHAT_AUTH_TRANSACTION = "weChatAuthTransaction";

    public static final String WECHAT_SHARE_TRANSACTION = "weChatShareTransaction";

    public static final String TAG = AuthService.class.getName();

    private AuthApiClient mAuthApiClient;

    private OAuthApiClient mOAuthApiClient;

    /**
     * Built once per service from WECHAT_APP_ID and exposed through getWeChatApi for callers that
     * start WeChat requests.
     */
    private IWXAPI mWeChatApi;

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    public IWXAPI getWeChatApi() {
        return this.mWeChatApi;
    }

    public static AuthService newInstance(Context context) {
        return new AuthService(context);
    }

    private AuthService(Context context) {
        super(context);
        mAuthApiClient = ApiClientGenerator.createApiClient(AuthApiClient.class);
        // Only the OAuth client is built with CLIENT_ID and CLIENT_SECRET; every other client in
        // these services is built without them.
        mOAuthApiClient = ApiClientGenerator.createApiClient(OAuthApiClient.class, CLIENT_ID, CLIENT_SECRET);
        mWeChatApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true);
    }

    /**
     * Asks the server to send an SMS code to the given mobile; first() ends the Observable after a
     * single emission, and a failed request arrives in onError on the main thread.
     */
    public Observable<Void> requestAuthCode(String mobile) {
        return mAuthApiClient.requestAuthCode("sms", "mobile", mobile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first();
    }

    /**
     * Signs in with a WeChat code through the same chain as authenticate. It emits true once the
     * token and the active user are stored. Any failure along the chain reaches onError, including
     * a reply without credentials.username or credentials.password, which throws inside flatMap.
     */
    public Observable<Boolean> authenticateByWeChatCode(String code) {
        return mAuthApiClient.verifyWeChat(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject result) {
                        String email = result.getAsJsonObject("credentials").get("username").getAsString();
                        String password = result.getAsJsonObject("credentials").get("password").getAsString();

                        return fetchAccessToken(email, password);
                    }
                });
    }

    /**
     * Verifies the mobile and SMS code. The reply's credentials object holds the username and
     * password that fetchAccessToken trades for a token, so the whole chain is verify, then token,
     * then profile.
     */
    public Observable<Boolean> authenticate(String mobile, String code) {
        return mAuthApiClient.verifyMobile(mobile, "sms", code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .flatMap(new Func1<JsonObject, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(JsonObject result) {
                        String email = result.getAsJsonObject("credentials").get("username").getAsString();
                        String password = result.getAsJsonObject("credentials").get("password").getAsString();
                        return fetchAccessToken(email, password);
                    }
                });
    }

    /**
     * Requests a token with the password grant. The credential is saved, in Realm and on App,
     * before fetchActiveUserInfo is called, so it is already stored when the profile request is
     * made.
     */
    public Observable<Boolean> fetchAccessToken(String username, String password) {
        return mOAuthApiClient.getAccessToken("password", username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .flatMap(new Func1<OAuthCredential, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(OAuthCredential credential) {
                        saveOAuthCredential(credential);
                        return AuthService.this.fetchActiveUserInfo();
                    }
                });
    }

    /**
     * Loads the signed-in user's profile, marks it active and stores it, then emits true; the
     * write runs on the main thread because map comes after observeOn.
     */
    public Observable<Boolean> fetchActiveUserInfo() {
        return mAuthApiClient.getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .map(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                        user.setActive(true);
                        saveUser(user);
                        return true;
                    }
                });
    }

    /**
     * Sends the changed profile fields and stores the returned user as the active one;
     * CloudStorageService calls this with only the avatar key and the other four fields as null.
     */
    public Observable<Boolean> updateUserInfo(String avatarKey, String name, String mobile, String corpName, String introduction) {
        return mAuthApiClient.updateUserInfo(avatarKey, name, mobile, corpName, introduction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .map(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                        user.setActive(true);
                        saveUser(user);
                        return true;
                    }
                });
    }

    /**
     * Deletes every stored credential and then clears App's copy, so neither Realm nor App holds a
     * credential afterwards.
     */
    public void clearOAuthCredential() {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.where(OAuthCredential.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();

        App.getInstance().setCredential(null);
    }

    /**
     * Returns a detached copy of the first stored credential, or null when none is stored; the
     * copy is needed because managed Realm objects can't be read after realm.close().
     */
    public OAuthCredential getOAuthCredential() {
        Realm realm = Realm.getDefaultInstance();

        OAuthCredential credential = realm.where(OAuthCredential.class).findFirst();
        if (credential != null) {
            credential = realm.copyFromRealm(credential);
        }
        realm.close();

        return credential;
    }

    /**
     * Same pattern as getOAuthCredential, limited to rows whose isActive field is true.
     */
    public User getActiveUser() {
        Realm realm = Realm.getDefaultInstance();

        User user = realm.where(User.class).equalTo("isActive", true).findFirst();
        if (user != null) {
            user = realm.copyFromRealm(user);
        }
        realm.close();

        return user;
    }

    /**
     * Writes a fixed credential only when none is stored yet; an existing credential is left as it
     * is.
     */
    public void setTestOAuthCredential() {
        OAuthCredential credential = getOAuthCredential();
        if (credential == null) {
            credential = new OAuthCredential();
            credential.setAccessToken("YOUR_TEST_ACCESS_TOKEN");
            credential.setRefreshToken("YOUR_TEST_REFRESH_TOKEN");
            credential.setScope("read write");
            credential.setTokenType("Bearer");
            credential.setExpiresIn(3153600000L);
            saveOAuthCredential(credential);
        }
    }

    /**
     * Writes the credential in its own transaction, then also sets the same object on App.
     */
    private void saveOAuthCredential(OAuthCredential credential) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.copyToRealm(credential);
        realm.commitTransaction();
        realm.close();

        App.getInstance().setCredential(credential);
    }

    /**
     * Because every active user is deleted before the insert, an active user passed in becomes the
     * only active row, and getActiveUser returns it. The delete and the insert are two separate
     * transactions.
     */
    public void saveUser(User user) {
        // Clean active in db.
        this.clearActiveUser();

        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.copyToRealm(user);
        realm.commitTransaction();
        realm.close();
    }

    private void clearActiveUser() {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.where(User.class).equalTo("isActive", true).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }
}
