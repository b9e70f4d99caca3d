/*
 * Declares the Retrofit endpoints of the update server, each returning an RxJava Observable of an
 * HttpResponse wrapper around the parsed payload; every call sends the caller's key as a query
 * parameter.
 */
package cn.dorlatec.betauper.net;

import cn.dorlatec.betauper.bean.HttpResponse;
import cn.dorlatec.betauper.bean.InitResponse;
import cn.dorlatec.betauper.bean.UpdateResponse;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface INetworkService {

    @GET("basic/init")
    Observable<HttpResponse<InitResponse>> init(@Query("key") String key);

    @GET("basic/checkUpdate")
    Observable<HttpResponse<UpdateResponse>> checkUpdate(@Query("key") String key, @Query("packageName") String packageName, @Query("versionName") String versionName, @Query("versionNo") String versionCode);

    /**
     * Sends the version code under the query name versionNo, as checkUpdate does, while the report
     * data travels as the POST body.
     */
    @POST("basic/statusReport")
    Observable<HttpResponse<String>> statusReport(@Query("key") String key, @Query("packageName") String packageName, @Query("versionNo") String versionCode, @Query("versionName") String versionName, @Body RequestBody requestBody);
}
