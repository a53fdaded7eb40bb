/*
 * Uploads a local file to an OSS bucket under a random UUID name, then records that name as the
 * user's avatar through AuthService. The OSS client gets temporary credentials from a single
 * provider shared by every instance. That provider asks the server for an upload token whenever
 * the SDK calls it. The upload and the profile update run on the io scheduler, and the result,
 * true, arrives on the main thread.
 */
package com.evvevio.qinnza.service;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.evvevio.qinnza.api.ApiClientGenerator;
import com.evvevio.qinnza.api.UtilsApiClient;
import com.evvevio.qinnza.model.UploadToken;

import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class CloudStorageService extends BaseService {

    private static final String TAG = CloudStorageService.class.getName();

    /**
     * Its own AuthService instance, used in uploadFile to save the uploaded file's name in the
     * profile.
     */
    private AuthService mAuthService;

    private OSSClient mOSSClient;

    public static final String OSS_ENDPOINT = "http://oss-cn-beijing.aliyuncs.com";

    public static final String OSS_BUCKET_AVATAR  = "wp-images";

    /**
     * Static, so all CloudStorageService instances share one provider and the client it builds for
     * tokens.
     */
    private static final OSSCredentialProvider sOSSCredentialProvider = new CustomCredentialProvider();

    public static CloudStorageService newInstance(Context context) {
        return new CloudStorageService(context);
    }

    private CloudStorageService(Context context) {
        super(context);

        mAuthService = AuthService.newInstance(context);
        mOSSClient = new OSSClient(context.getApplicationContext(), OSS_ENDPOINT, sOSSCredentialProvider);
    }

    /**
     * defer builds a new request, with a new name, each time the Observable is subscribed; because
     * of subscribeOn(io), the blocking putObject runs off the main thread.
     */
    public Observable<Boolean> uploadFile(final String filePath, final String mimeType) {
        return Observable
                .defer(new Func0<Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call() {
                        // A 36-character UUID string keeps each upload from overwriting another in
                        // the bucket; the file's extension isn't kept, so the content type comes
                        // only from mimeType.
                        final String fileName = UUID.randomUUID().toString();

                        PutObjectRequest request = new PutObjectRequest(
                                OSS_BUCKET_AVATAR,
                                fileName,
                                filePath);

                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType(mimeType);
                        request.setMetadata(metadata);

                        Observable<Boolean> result;
                        // putObject blocks until the upload ends, and the profile is updated only
                        // after it returns; an upload error becomes an error Observable instead of
                        // being thrown out of defer.
                        try {
                            mOSSClient.putObject(request);
                            result = mAuthService.updateUserInfo(fileName, null, null, null, null);
                        } catch (Throwable t) {
                            result = Observable.error(t);
                        }

                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .first();
    }

    private static class CustomCredentialProvider extends OSSFederationCredentialProvider {
        private UtilsApiClient mUtilsApiClient;

        public CustomCredentialProvider() {
            mUtilsApiClient = ApiClientGenerator
                    .createApiClient(UtilsApiClient.class);
        }

        /**
         * Fetches an "oss" upload token with a blocking execute() call, then maps its key id, key
         * secret, security token and expiration into the SDK's token, in that order.
         */
        @Override
        public OSSFederationToken getFederationToken() {
            OSSFederationToken token = null;
            try {
                UploadToken uploadToken = this.mUtilsApiClient.syncCreateUploadToken("oss").execute().body();

                token = new OSSFederationToken(
                        uploadToken.getAccessKeyId(),
                        uploadToken.getAccessKeySecret(),
                        uploadToken.getSecurityToken(),
                        uploadToken.getExpiration());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return token;
        }
    }
}
