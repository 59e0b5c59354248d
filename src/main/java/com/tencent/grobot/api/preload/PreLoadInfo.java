/*
 * Holds the ordered list of package entries that NBPreloader downloads, built either from a JSON
 * array of entries or from one set of separate values. Each Biz holds a package url, its expected
 * md5 and an optional font. getDirSuffix turns a Biz's ids into the name used for its download
 * directory and its preference keys.
 */
package com.tencent.grobot.api.preload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.grobot.api.common.ApiLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoadInfo {
    private static final String TAG = "PreLoadSession";

    /**
     * NBPreloader reads this list directly and walks it by index, so the order here is the
     * download order.
     */
    final List<Biz> bizList = new ArrayList<>();

    PreLoadInfo() {
    }

    @Nullable
    public static PreLoadInfo from(String gameId, String url, String md5, String fontName, String fontUrl) {
        // gameId, url and md5 are all required, otherwise null is returned. fontName and fontUrl
        // are stored as given, even null, since downloadBiz checks them with TextUtils.isEmpty.
        if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)) {
            Biz biz = new Biz();
            biz.gameId = gameId;
            biz.url = url;
            biz.md5 = md5;
            biz.fontName = fontName;
            biz.fontUrl = fontUrl;
            PreLoadInfo info = new PreLoadInfo();
            info.bizList.add(biz);
            return info;
        }
        return null;
    }

    public static PreLoadInfo parse(@NonNull String origin) {
        PreLoadInfo info = new PreLoadInfo();
        // An empty origin gives an info with an empty list, which download treats as nothing to
        // do.
        if (!TextUtils.isEmpty(origin)) {
            try {
                JSONArray array = new JSONArray(origin);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject json = array.optJSONObject(i);
                        // Array elements that are not objects are skipped, as are objects without
                        // a gameId, so every kept Biz has a non-empty gameId.
                        if (json != null) {
                            Biz biz = new Biz();
                            biz.gameId = json.optString("gameId", "");
                            if (biz.gameId.isEmpty()) {
                                ApiLog.e(TAG, "empty gameId! origin json:" + origin);
                                continue;
                            }
                            biz.pageId = json.optString("pageId", "");
                            biz.name = json.optString("moduleName", "");
                            biz.id = json.optString("moduleId", "");
                            // JSON keys differ from field names: "package" fills url, "moduleName"
                            // fills name and "moduleId" fills id. Entries with an empty url or md5
                            // are still kept and are rejected later by downloadBiz.
                            biz.url = json.optString("package", "");
                            biz.md5 = json.optString("md5", "");
                            biz.oriented = json.optString("oriented", "");
                            biz.fontName = json.optString("fontName", "");
                            biz.fontUrl = json.optString("fontUrl", "");
                            info.bizList.add(biz);
                        }
                    }
                }
            } catch (JSONException e) {
                ApiLog.d(TAG, "parse, failed" + e);
                // Converted to an unchecked exception, which NBPreloader.preload catches.
                throw new IllegalArgumentException("parse json fail", e);
            }
        }
        return info;
    }

    protected static final class Biz implements Parcelable {
        public String name;
        public String id;
        public String gameId;
        public String pageId;
        public String url;
        public String md5;
        public String oriented;
        public String fontName;
        public String fontUrl;

        /**
         * Every field starts as "", so entries from parse or from never hold null except for the
         * font values passed to from.
         */
        private Biz() {
            this.name = "";
            this.id = "";
            this.gameId = "";
            this.pageId = "";
            this.url = "";
            this.md5 = "";
            this.oriented = "";
            this.fontName = "";
            this.fontUrl = "";
        }

        /**
         * Example: gameId "100", pageId "" and oriented "land" give "100_land"; empty parts are
         * left out along with their underscore.
         */
        public String getDirSuffix() {
            String suffix = gameId;
            if (!TextUtils.isEmpty(pageId)) {
                suffix += "_" + pageId;
            }
            if (!TextUtils.isEmpty(oriented)) {
                suffix += "_" + oriented;
            }
            return suffix;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor reads the fields back in exactly this order; changing one
            // without the other mixes up the fields.
            dest.writeString(this.name);
            dest.writeString(this.id);
            dest.writeString(this.gameId);
            dest.writeString(this.pageId);
            dest.writeString(this.url);
            dest.writeString(this.md5);
            dest.writeString(this.oriented);
            dest.writeString(this.fontName);
            dest.writeString((this.fontUrl));
        }

        private Biz(Parcel parcel) {
            this.name = parcel.readString();
            this.id = parcel.readString();
            this.gameId = parcel.readString();
            this.pageId = parcel.readString();
            this.url = parcel.readString();
            this.md5 = parcel.readString();
            this.oriented = parcel.readString();
            this.fontName = parcel.readString();
            this.fontUrl = parcel.readString();
        }

        public static final Creator<Biz> CREATOR = new Creator<Biz>() {
            @Override
            public Biz createFromParcel(Parcel source) {
                return new Biz(source);
            }

            @Override
            public Biz[] newArray(int size) {
                return new Biz[size];
            }
        };
    }
}
