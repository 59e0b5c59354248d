/*
 * Converts between Hippy containers and org.json containers in both directions, recursing into
 * nested arrays and maps so that a whole tree is copied in one call. parseHippyArray and
 * parseHippyMap call each other for HippyArray and HippyMap children, and parseJson and
 * parseJsonArray do the same for JSONArray and JSONObject children. Every other value is placed
 * into the new container unchanged. Each call builds a fresh container and leaves its input
 * untouched, and any JSONException raised while filling it propagates to the caller.
 */
package com.tencent.grobot.common;

import androidx.annotation.NonNull;

import com.tencent.grobot_hippy.mtt.hippy.common.HippyArray;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.core.utils.TLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataParseUtils {

    private static final String TAG = "DataParseUtils";

    //工具类，不允许new出来
    private DataParseUtils() {
        // Throwing here also stops construction through reflection, which matters because every
        // method is static.
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /**
     * hippyarray 到 jsonarray
     */
    public static JSONArray parseHippyArray(@NonNull HippyArray hippyArray) throws JSONException {
        JSONArray array = new JSONArray();
        Object object;
        for (int i = 0; i < hippyArray.size(); i++) {
            object = hippyArray.get(i);
            if (object instanceof HippyArray) {
                // Nested containers are converted before insertion, so the result holds no Hippy
                // containers at any depth, and the recursion goes as deep as the nesting does.
                object = parseHippyArray((HippyArray) object);
            } else if (object instanceof HippyMap) {
                object = parseHippyMap((HippyMap) object);
            }
            array.put(object);
        }
        return array;
    }

    /**
     * hippymap 到 jsonobject
     */
    public static JSONObject parseHippyMap(@NonNull HippyMap hippyMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        Object object;
        for (Map.Entry<String, Object> entry : hippyMap.entrySet()) {
            object = entry.getValue();
            if (object instanceof HippyArray) {
                object = parseHippyArray((HippyArray) object);
            } else if (object instanceof HippyMap) {
                object = parseHippyMap((HippyMap) object);
            }
            // A null value makes JSONObject.put remove the key instead of storing it, so such
            // entries are absent from the result.
            jsonObject.put(entry.getKey(), object);
        }
        return jsonObject;
    }

    /**
     * json 到 hippymap
     */
    public static HippyMap parseJson(@NonNull JSONObject jsonObject) throws JSONException {
        HippyMap map = new HippyMap();
        Iterator<String> keys = jsonObject.keys();
        Object object;
        String key;
        while(keys.hasNext()) {
            key = keys.next();
            object = jsonObject.get(key);
            if (object instanceof JSONArray) {
                object = parseJsonArray((JSONArray) object);
            } else if (object instanceof  JSONObject) {
                object = parseJson((JSONObject) object);
            }
            // JSONObject.NULL placeholders are skipped, so {"a":null} yields a map with no "a"
            // entry rather than a sentinel value.
            if (object != JSONObject.NULL) {
                TLog.d(TAG, "parseJSON object, key=" + key + ", clazz=" + object.getClass());
                map.pushObject(key, object);
            } else {
                TLog.d(TAG, "parseJSON null, key=" + key);
            }
        }
        return map;
    }

    /**
     * jsonarray 到 hippyarray
     */
    public static HippyArray parseJsonArray(@NonNull JSONArray jsonArray) throws JSONException {
        HippyArray array = new HippyArray();
        Object object;
        for (int i = 0; i < jsonArray.length(); i++) {
            object = jsonArray.get(i);
            if (object instanceof JSONArray) {
                object = parseJsonArray((JSONArray) object);
            } else if (object instanceof JSONObject) {
                object = parseJson((JSONObject) object);
            }
            array.pushObject(object);
        }
        return array;
    }
}
