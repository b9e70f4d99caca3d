/*
 * Builds one Retrofit client for the upgrade center and offers an RxJava transformer for its
 * calls. init must run before createService, which reads the static retrofit field. Each request
 * passes RequestInterceptor, then ResponseInterceptor, with 15 s to connect and 30 s to read. The
 * base URL comes from the betauper.server property when it is set, which is how tests aim the
 * client at a mock server.
 */
package cn.dorlatec.network;

import cn.dorlatec.network.exception.HttpExceptionHandler;
import cn.dorlatec.network.interceptor.RequestInterceptor;
import cn.dorlatec.network.interceptor.ResponseInterceptor;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the upgrade-center client once, in the host hook, and hands out its services.
 */
public class NetworkManager {

    /** The upgrade center; the system property "betauper.server" points the client elsewhere. */
    public static final String DEFAULT_SERVER = "https://www.update-service.example/";

    /**
     * Null until init runs; calling createService before that throws a NullPointerException.
     */
    private static Retrofit retrofit;

    public static void init(INetworkRequired networkRequired) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RequestInterceptor(networkRequired))
                .addInterceptor(new ResponseInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Retrofit rejects a base URL that does not end in "/". Gson converts the bodies, and the
        // RxJava2 adapter lets service methods return Observables.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("betauper.server", DEFAULT_SERVER))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * Callers only compose, so this subscribes the observer itself: the request runs on an IO thread,
     * the observer is called on the main thread, errors come as ExceptionHandle.ResponseThrowable.
     */
    public static <T> ObservableTransformer<T, T> applySchedulers(final Observer<T> observer) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // Errors pass through HttpExceptionHandler before the switch to the main thread,
                // so the observer sees the handler's result there.
                Observable<T> observable = upstream.subscribeOn(Schedulers.io())
                        .onErrorResumeNext(new HttpExceptionHandler<T>())
                        .observeOn(AndroidSchedulers.mainThread());
                // The observer is subscribed here, inside compose; the same observable is returned
                // to the caller.
                observable.subscribe(observer);
                return observable;
            }
        };
    }
}
