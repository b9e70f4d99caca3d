/*
 * Rebuilds each outgoing OkHttp request with shared headers before passing it down the chain: an
 * android platform marker, the app version code, version name and package name from
 * INetworkRequired, and the current date-time.
 */
package cn.dorlatec.network.interceptor;

import android.content.pm.PackageManager;

import cn.dorlatec.network.INetworkRequired;
import cn.dorlatec.network.factory.utils.DateUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestInterceptor implements Interceptor {
    private INetworkRequired iNetworkRequired;

    public RequestInterceptor(INetworkRequired iNetworkRequired) {
        this.iNetworkRequired = iNetworkRequired;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Captured before the app lookups, so the header reflects when interception started.
        String datetime = DateUtil.getNowDateTime();

        // addHeader appends rather than replaces, so a request already carrying one of these names
        // gets a second value.
        Request.Builder builder = chain.request().newBuilder();
        // 请求公共头
        builder.addHeader("os", "android");
        // If one getter throws, the remaining app headers are skipped, but the request still
        // proceeds.
        try {
            builder.addHeader("appVersionCode",
                    iNetworkRequired.getAppVersionCode());
            builder.addHeader("appVersionName",
                    iNetworkRequired.getAppVersionName());
            builder.addHeader("AppPackageName",
                    iNetworkRequired.getAppPackageName());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        builder.addHeader("datetime", datetime);
        return chain.proceed(builder.build());
    }
}
