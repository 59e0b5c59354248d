// Replacement for the video-editing utility library's JSON helpers (com.tencent.videocut.utils):
// Gson, with null for what doesn't parse.
package com.tencent.videocut.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Every json2Obj form returns null instead of throwing for null, empty or malformed JSON or a
 * mismatched type. In those cases json2Map gives an empty map, and str2JsonArray gives null, as it
 * also does for a non-array.
 */
public final class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String obj2Json(Object obj) {
        return GSON.toJson(obj);
    }

    public static JsonElement toJsonTree(Object obj) {
        return GSON.toJsonTree(obj);
    }

    public static <T> T json2Obj(String json, Class<T> cls) {
        return json2Obj(json, (Type) cls);
    }

    public static <T> T json2Obj(String json, Type type) {
        if (json == null || json.isEmpty() || type == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> List<T> json2ObjList(String json, Class<T> cls) {
        return json2Obj(json, TypeToken.getParameterized(List.class, cls).getType());
    }

    /** An object's fields as a map (numbers as Double, arrays as lists); empty when it doesn't parse. */
    public static Map<String, Object> json2Map(String json) {
        Map<String, Object> map = json2Obj(json, new TypeToken<Map<String, Object>>() {}.getType());
        return map == null ? Collections.emptyMap() : map;
    }

    public static JsonArray str2JsonArray(String json) {
        try {
            JsonElement element = JsonParser.parseString(json == null ? "" : json);
            return element.isJsonArray() ? element.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
