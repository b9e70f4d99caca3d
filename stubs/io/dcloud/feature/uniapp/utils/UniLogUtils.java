package io.dcloud.feature.uniapp.utils;

import android.util.Log;

/**
 * Stand-in for the uni-app runtime's logger (the runtime cannot be had here).
 */
public class UniLogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
