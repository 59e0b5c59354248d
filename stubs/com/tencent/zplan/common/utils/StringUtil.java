// Stand-in for the avatar SDK's common string utilities: the one call the SDK makes.
package com.tencent.zplan.common.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringUtil {
    private StringUtil() {
    }

    /** The JSON object that [text] holds, or null when it holds none. */
    public static JSONObject toJSONObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
