/*
 * Builds Retrofit clients for the API at BASE_URL that return RxJava Observables and parse bodies
 * with one shared Gson. The two public factories differ only in the Authorization interceptor they
 * pass to create. The one-argument client adds the user's Bearer token, read at each request; the
 * three-argument client sends the given id and secret as HTTP Basic.
 */
package com.evvevio.qinnza.api;

import com.evvevio.qinnza.App;
import com.evvevio.qinnza.model.OAuthCredential;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the API at BASE_URL. Plain clients send the signed-in user's
 * Bearer token, read at each request; OAuth clients send the app's id and secret as HTTP Basic.
 */
public class ApiClientGenerator {
    /**
     * Retrofit needs a base URL that ends in "/", so relative paths such as "api/designs/" resolve
     * beneath it.
     */
    public static final String BASE_URL = "https://app.example/";

    /**
     * The naming policy maps JSON keys to camelCase fields, for example cover_url to coverUrl and
     * access_token to accessToken. Dates must match the UTC pattern with a literal 'Z', or parsing
     * fails.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .create();

    public static <S> S createApiClient(Class<S> serviceClass) {
        return create(serviceClass, new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The credential is looked up on every request, so a sign-in after the client was
                // built takes effect at once. With no App instance or no credential, the request
                // goes out without an Authorization header.
                OAuthCredential credential = App.getInstance() == null ? null : App.getInstance().getCredential();
                if (credential != null) {
                    request = request.newBuilder()
                            .header("Authorization", "Bearer " + credential.getAccessToken())
                            .build();
                }
                return chain.proceed(request);
            }
        });
    }

    public static <S> S createApiClient(Class<S> serviceClass, String clientId, String clientSecret) {
        // The header value is computed once, as "Basic " followed by the Base64 of "id:secret".
        final String basic = Credentials.basic(clientId, clientSecret);
        return create(serviceClass, new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().header("Authorization", basic).build());
            }
        });
    }

    private static <S> S create(Class<S> serviceClass, Interceptor auth) {
        // Each factory call builds its own OkHttpClient carrying only the given interceptor.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(auth).build();
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build()
                .create(serviceClass);
    }
}
