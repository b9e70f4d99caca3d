package io.dcloud.common.util;

/**
 * Stand-in for the uni-app runtime's app settings (the runtime cannot be had here). The host sets the
 * app id before the plug-in runs.
 */
public class BaseInfo {

    /** The app id whose www folder the runtime starts. */
    public static String sDefaultBootApp;

    /** The app id the app was built with. */
    public static String sCurrentAppOriginalAppid;

    /** The app's config file name inside www. */
    public static String sConfigXML = "manifest.json";

    public static boolean ISDEBUG = false;

    public static class BaseAppInfo {

        /**
         * True when newVersion is a strictly newer dotted version than oldVersion ("1.10" is newer
         * than "1.9"; a missing part counts as 0).
         */
        public static boolean compareVersion(String newVersion, String oldVersion) {
            String[] newParts = newVersion.split("\\.");
            String[] oldParts = oldVersion.split("\\.");
            for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
                int newPart = i < newParts.length ? Integer.parseInt(newParts[i].trim()) : 0;
                int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i].trim()) : 0;
                if (newPart != oldPart) {
                    return newPart > oldPart;
                }
            }
            return false;
        }
    }
}
