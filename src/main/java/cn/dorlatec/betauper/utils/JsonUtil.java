/*
 * Gson helpers sharing one instance; a single Gson object can be reused across calls and threads.
 */
package cn.dorlatec.betauper.utils;

import com.google.gson.Gson;

/**
 * Gson, as the beans' @SerializedName fields imply.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T jsonToObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
