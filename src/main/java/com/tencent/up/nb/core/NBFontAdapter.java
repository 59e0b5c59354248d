/*
 * Supplies custom fonts to the Hippy renderer. A font family is looked up by exact name among the
 * fonts that Fonts.getLoadedFonts() reports, and the parent adapter handles any name not found
 * there. getCustomTypeface builds a Typeface from that file and caches it by family and style. It
 * falls back to the parent only when no Typeface could be built.
 */
package com.tencent.up.nb.core;

import android.graphics.Typeface;

import com.tencent.grobot.api.system.Fonts;
import com.tencent.grobot_hippy.mtt.hippy.adapter.font.DefaultFontScaleAdapter;

import java.util.HashMap;

@SuppressWarnings("unused")
public class NBFontAdapter extends DefaultFontScaleAdapter {
    /**
     * Static, so the cache is shared by every adapter instance for the life of the process.
     */
    private final static HashMap<String, Typeface> sTypefaceCache = new HashMap<>();
    private Typeface createTypeface(String fontFamily, int style) {
        String filePath = getCustomFontFilePath(fontFamily, style);
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        Typeface origin = Typeface.createFromFile(filePath);
        if (origin == null) {
            return null;
        }
        // Applies the requested style on top of the typeface loaded from the file.
        return Typeface.create(origin, style);
    }

    @Override
    public String getCustomFontFilePath(String fontFamily, int fontStyle) {
        // Only the family name is compared here; fontStyle is used only by the parent lookup.
        for (Fonts.FontInfo info : Fonts.getLoadedFonts()) {
            if (info.name.equals(fontFamily)) {
                return info.path;
            }
        }

        return super.getCustomFontFilePath(fontFamily, fontStyle);
    }

    @Override
    public Typeface getCustomTypeface(String fontFamily, int fontStyle) {
        // For example, family "Sans" with style 2 gives the key "Sans-2", so each style of a
        // family is cached on its own.
        String key = fontFamily + "-" + fontStyle;
        Typeface typeface = sTypefaceCache.get(key);
        if (typeface != null) {
            return typeface;
        }

        typeface = createTypeface(fontFamily, fontStyle);
        if (typeface != null) {
            sTypefaceCache.put(key, typeface);
            return typeface;
        }
        return super.getCustomTypeface(fontFamily, fontStyle);
    }
}
