/*
 * Lazily builds one shared Retrofit instance on first call and returns it afterwards. It is backed
 * by an OkHttp client with an on-disk response cache, connection retry and a 15 second connect
 * timeout. Double-checked locking on the class keeps concurrent first callers from building two
 * instances.
 */
package com.jalnoren.base.util.dl;

import com.jalnoren.base.util.App;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {

    private static Retrofit instance;
    private static Retrofit stringInstance;
    private static OkHttpClient mOkHttpClient;
    private ApiManager() {

    }

    public static Retrofit get() {
        if (instance == null) {
            synchronized (ApiManager.class) {
                if (instance == null) {
                    if (mOkHttpClient == null) {
                        // The cache lives in an "HttpCache" folder under the app cache directory
                        // and is capped at 1024 * 1024 * 100 = 104,857,600 bytes. Because of this,
                        // App.get() must already be usable when get() is first called.
                        Cache cache = new Cache(new File(App.get().getCacheDir(), "HttpCache"),
                                1024 * 1024 * 100);
                        mOkHttpClient = new OkHttpClient.Builder()
                                .cache(cache)
                                .retryOnConnectionFailure(true)
                                .connectTimeout(15, TimeUnit.SECONDS)
                                .build();
                    }
                    // The Gson converter lets service interfaces return model objects directly,
                    // and every service made from this instance shares the cached client.
                    instance = new Retrofit.Builder()
                            .baseUrl("http://api.example")
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(mOkHttpClient)
                            .build();
                }
            }
        }
        return instance;
    }

}
