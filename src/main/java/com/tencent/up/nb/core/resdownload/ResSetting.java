package com.tencent.up.nb.core.resdownload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * One resource type's cache: the folder its bundles are unzipped in, and the preferences that
 * record their versions, times and urls.
 */
public class ResSetting {
    private final Context context;
    private final String resType;
    private final String cachePath;

    public ResSetting(Context context, String resType, String cachePath) {
        this.context = context.getApplicationContext();
        this.resType = resType;
        this.cachePath = cachePath.endsWith(File.separator) ? cachePath : cachePath + File.separator;
    }

    public Context getContext() {
        return context;
    }

    public String getResType() {
        return resType;
    }

    public String getCachePath() {
        return cachePath;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("nb_res_" + resType, Context.MODE_PRIVATE);
    }
}
