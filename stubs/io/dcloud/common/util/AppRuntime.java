package io.dcloud.common.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the uni-app runtime's device helper (the runtime cannot be had here).
 */
public class AppRuntime {

    public static String getDCloudDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
