package io.dcloud.common.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the uni-app runtime's JSON helper (the runtime cannot be had here).
 */
public class JSONUtil {

    /** The parsed object, or null when the text is not a JSON object. */
    public static JSONObject createJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
