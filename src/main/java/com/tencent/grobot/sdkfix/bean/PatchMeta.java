/*
 * Holds a patch's base version, patch version, git hash and native library names, and reads or
 * writes them as a JSON file. loadFromFile parses the whole file into a new instance, and
 * saveToFile writes the same four keys back as indented JSON. Both methods log and swallow JSON
 * errors but let I/O errors propagate, so callers must handle an IOException and, on load, a null
 * result. The library list is copied on construction and again by getJniLibs.
 */
package com.tencent.grobot.sdkfix.bean;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchMeta {
    private static final String TAG = "PushMeta";
    public static final String META_FILE_NAME = "metadata.json";

    private static final String KEY_BASE_VERSION = "baseVersion";
    private static final String KEY_PATCH_VERSION = "patchVersion";
    private static final String KEY_GIT_HASH = "gitHash";

    private static final String KEY_LIBS = "jniLibs";

    public final String baseVersion;
    public final String patchVersion;
    public final String gitHash;

    public final List<String> jniLibs;

    public PatchMeta(String baseVersion, String patchVersion) {
        this(baseVersion, patchVersion, null, new ArrayList<String>());
    }

    public PatchMeta(String baseVersion, String patchVersion, String gitHash) {
        this(baseVersion, patchVersion, gitHash, new ArrayList<String>());
    }

    public PatchMeta(String baseVersion, String patchVersion, String gitHash, List<String> jniLibs) {
        this.baseVersion = baseVersion;
        this.patchVersion = patchVersion;
        this.gitHash = gitHash;
        // A null list becomes empty, so jniLibs is never null; otherwise the caller's list is
        // copied, and later changes to it don't reach this object.
        this.jniLibs = jniLibs != null ? new ArrayList<>(jniLibs) : new ArrayList<String>();
    }

    /**
     * Reads the file fully in 1024-char chunks and then parses it; returns null when the text
     * isn't valid JSON or a required key is missing.
     */
    public static PatchMeta loadFromFile(File metaFile) throws IOException {
        String jsonStr;
        try (FileReader reader = new FileReader(metaFile);) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }
            jsonStr = sb.toString();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            List<String> jniList = new ArrayList<>();
            // The library key is optional: a missing key leaves the list empty rather than failing
            // the load.
            JSONArray jniArray = json.optJSONArray(KEY_LIBS);
            if (jniArray != null) {
                for (int i = 0; i < jniArray.length(); i++) {
                    jniList.add(jniArray.getString(i));
                }
            }
            // getString throws JSONException for a missing version or hash key; the catch below
            // logs it and the method returns null.
            return new PatchMeta(
                    json.getString(KEY_BASE_VERSION),
                    json.getString(KEY_PATCH_VERSION),
                    json.getString(KEY_GIT_HASH),
                    jniList
            );
        } catch (JSONException e) {
            PatchLog.e(TAG, "read from file:" + metaFile.getAbsolutePath()
                    + " fail! json exception: " + e.getMessage());
        }
        return null;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public String getGitHash() {
        return gitHash;
    }

    public List<String> getJniLibs() {
        // Returns a fresh copy, so callers can modify it without changing this metadata.
        return new ArrayList<>(jniLibs);
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    /**
     * Creates the parent directories first; if that fails, the FileWriter throws an IOException to
     * the caller.
     */
    public void saveToFile(File metaFile) throws IOException {
        if (metaFile.getParentFile() != null) {
            //noinspection ResultOfMethodCallIgnored
            metaFile.getParentFile().mkdirs();
        }
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_BASE_VERSION, baseVersion);
            json.put(KEY_PATCH_VERSION, patchVersion);
            json.put(KEY_GIT_HASH, gitHash);
            json.put(KEY_LIBS, new JSONArray(jniLibs));
            try (FileWriter writer = new FileWriter(metaFile);) {
                // Indents by two spaces per level, so the file stays readable.
                writer.write(json.toString(2));
            }
        } catch (JSONException e) {
            PatchLog.e(TAG, "save to file:" + metaFile.getAbsolutePath()
                    + " fail! json exception: " + e.getMessage());
        }
    }
}
