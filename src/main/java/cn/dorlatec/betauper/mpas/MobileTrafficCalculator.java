/*
 * Returns the bytes this app has received plus transmitted, using Android TrafficStats. The app's
 * uid is looked up once through PackageManager and cached in a static field.
 */
package cn.dorlatec.betauper.mpas;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

public class MobileTrafficCalculator {
    private static String TAG = "MobileTrafficCalculator";
    public static int uid = -1;

    public static long getApplicationTrafficFlow(Context context) {
        // With no context it returns -1 without touching TrafficStats.
        if (context == null) {
            return -1;
        }
        // The lookup runs only while uid is still -1. A failed lookup leaves it at -1, so the next
        // call tries again.
        if (uid == -1) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                uid = applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // If the TrafficStats call throws, the method returns 0 instead of a byte count.
        long flow = 0;
        try {
            flow = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return flow;

    }
}
