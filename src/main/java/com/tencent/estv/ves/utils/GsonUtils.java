package com.tencent.estv.ves.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/*
    GsonUtils
    json与对象互转 (the livesdk side uses it too)
 */

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
