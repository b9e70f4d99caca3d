/*
 * Filters repeated taps by keeping the last accepted id and time in static state shared by all
 * callers.
 */
package cn.dorlatec.betauper.utils;

public class NoDoubleClickUtil {

    private static final String TAG = "NoDoubleClick";
    public static int mId = -1;
    private static long mFirstClickTime;

    public static boolean checkDoubleClick(int id) {
        boolean isOk = true;
        long mNowTime = System.currentTimeMillis();
        // A repeat of the same id within 800 ms is rejected. With taps at 0, 500 and 900 ms, the
        // tap at 500 fails and the tap at 900 passes.
        if (mId != -1 && mId == id) {
            if (mNowTime - mFirstClickTime > 800) {
                mFirstClickTime = mNowTime;
            } else {
                isOk = false;
            }
        } else {
            mId = id;
            mFirstClickTime = mNowTime;
        }
        return isOk;
    }
}
