// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// resolves a text's font family; by default the platform's fonts alone.
package com.tencent.grobot_hippy.mtt.hippy.adapter.font;

import android.graphics.Typeface;

public class DefaultFontScaleAdapter {
    public String getCustomFontFilePath(String fontFamily, int fontStyle) {
        return null;
    }

    public Typeface getCustomTypeface(String fontFamily, int fontStyle) {
        return null;
    }
}
