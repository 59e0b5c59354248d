package com.tencent.estv.ves.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.estv.http.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/*
    GsonUtils
    json与对象互转 (the livesdk side uses it too)
 */

public class GsonUtils {
    // estv livesdk: a field named by the relocated SerializedName (the livesdk side's beans)
    // is read and written under that name
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(field -> {
        SerializedName name = field.getAnnotation(SerializedName.class);
        return name != null ? name.value() : field.getName();
    }).create();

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
