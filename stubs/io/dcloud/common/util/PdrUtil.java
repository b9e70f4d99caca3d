package io.dcloud.common.util;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Stand-in for the uni-app runtime's config reader (the runtime cannot be had here).
 */
public class PdrUtil {

    /** The app config at filePath, or null when it is missing or not JSON. */
    public static JSONObject getConfigData(Context context, String appid, String filePath, boolean isEncrypted) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
