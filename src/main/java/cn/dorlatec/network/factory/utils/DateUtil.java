/*
 * Formats the current local time as text in the device's default locale, for use in request
 * headers.
 */
package cn.dorlatec.network.factory.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** Now as "yyyy-MM-dd HH:mm:ss", the requests' datetime header. */
    public static String getNowDateTime() {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
