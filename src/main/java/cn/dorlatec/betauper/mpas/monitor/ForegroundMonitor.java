/*
 * Measures how long the app stays in the foreground. The foreground callback stamps the monotonic
 * elapsed-realtime clock, and the background callback logs the difference and then clears the
 * stamp.
 */
package cn.dorlatec.betauper.mpas.monitor;

import android.os.SystemClock;
import android.util.Log;

import cn.dorlatec.betauper.mpas.observable.BaseLifecycleObserver;

public class ForegroundMonitor extends BaseLifecycleObserver {

    private static ForegroundMonitor foregroundMonitor;

    private static String TAG = "ForegroundMonitor";

    //APP前台时刻
    private long appForegroundTime;

    private ForegroundMonitor() {
    }

    public static ForegroundMonitor getInstance() {
        if (foregroundMonitor == null) {
            synchronized (ForegroundMonitor.class) {
                if (foregroundMonitor == null) {
                    foregroundMonitor = new ForegroundMonitor();
                }
            }
        }
        return foregroundMonitor;
    }

    @Override
    public void onAppForeground() {
        Log.d(TAG, " onAppForeground:" + SystemClock.elapsedRealtime());
        appForegroundTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onAppBackground() {

        // A zero stamp means no foreground was seen, so that background logs nothing. For example,
        // foreground at 5000 and background at 12000 log 7000 ms.
        if (appForegroundTime == 0) {
            return;
        }

        long elapsedRealtimeMs = SystemClock.elapsedRealtime();
        long foregroundTime = elapsedRealtimeMs - appForegroundTime;

        appForegroundTime = 0;
        Log.d(TAG, " onAppBackground:" + foregroundTime);
    }
}
