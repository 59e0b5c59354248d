/*
 * Parses INI text into a map from section name to that section's keys and values, which get then
 * reads. load may be called more than once: it adds to the same sections map, and a section name
 * seen again replaces the earlier section's values.
 */
package com.tencent.grobot.api.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an INI file: [section] lines, key=value lines below them, and ';' or '#' comments.
 */
public class IniEditor {
    /**
     * Maps each section name, with its brackets and surrounding spaces removed, to that section's
     * keys and values.
     */
    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Map<String, String> section = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new HashMap<>();
                sections.put(line.substring(1, line.length() - 1).trim(), section);
            } else if (!line.startsWith(";") && !line.startsWith("#") && line.contains("=")) {
                int eq = line.indexOf('=');
                // Splits at the first '=', so the line "a = b=c" gives the key "a" and the value
                // "b=c".
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * The value of [key] in [section], or null.
     */
    public String get(String section, String key) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }
}
