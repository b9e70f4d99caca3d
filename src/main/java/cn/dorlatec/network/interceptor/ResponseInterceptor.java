/*
 * Logs, at info level, how long each call takes from this interceptor through the rest of the
 * chain until its response returns.
 */
package cn.dorlatec.network.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ResponseInterceptor implements Interceptor {
    private static final String TAG = "ResponseInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Wall-clock millis; if proceed throws, the exception propagates and no time is logged.
        long requestStartTime = System.currentTimeMillis();
        Response response = chain.proceed(chain.request());
        long requestEndTime = System.currentTimeMillis();
        long requestSpendTime = requestEndTime - requestStartTime;

        Log.i(TAG, "requestSpendTime=" + requestSpendTime + "ms");
        return response;
    }
}
