/*
 * Keeps one process-wide holder of the current ContentProvider and the resolution text, and turns
 * them into the flat string map sent with each report. getCommParams reads the provider field once
 * into a local and copies its identity fields. It adds the four host values only when a parameter
 * provider was given, then appends resolution, network type, OS release and the current time. A
 * LinkedHashMap keeps the keys in the order they are put, and a final pass replaces each null
 * value.
 */
package com.tencent.box.trackLite;

import android.os.Build;

import com.tencent.box.trackLite.net.NetStateHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the ContentProvider and the device's screen, and builds the common parameters of a report.
 */
public class CommParamHolder {

    private static final CommParamHolder INSTANCE = new CommParamHolder();

    /**
     * Volatile so that a provider set on one thread is seen by reports built on another; it stays
     * null until set.
     */
    private volatile ContentProvider contentProvider;

    /**
     * The window's height x width, set by Track.init.
     */
    public String f_resolution = "";

    public static CommParamHolder getInstance() {
        return INSTANCE;
    }

    public void setContentProvider(ContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    public ContentProvider getContentProvider() {
        return contentProvider;
    }

    /**
     * The common parameters, or an empty map before a ContentProvider is set. A null value is sent
     * as "".
     */
    public Map<String, String> getCommParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // The field is read once, so a concurrent setContentProvider cannot mix two providers into
        // one map.
        ContentProvider p = contentProvider;
        if (p == null) {
            return params;
        }
        params.put("appid", p.appID);
        params.put("appkey", p.appKey);
        params.put("app_version", p.appVersion);
        params.put("openid", p.openID);
        params.put("uid", p.uid);
        params.put("acctype", p.accType);
        params.put("areaid", p.areaId);
        params.put("business", p.business);
        params.put("device", p.device);
        params.put("bid", p.bid);
        params.put("gameid", p.gameId);
        params.put("partition", p.partition);
        params.put("roleid", p.roleId);
        params.put("sdkappid", p.sdkAppId);
        params.put("refer", p.refer);
        if (p.paramProvider != null) {
            params.put("env", p.paramProvider.getEnv());
            params.put("match_name", p.paramProvider.getMatchName());
            params.put("room_id", p.paramProvider.getRoomID());
            params.put("tournament_id", p.paramProvider.getTournamentId());
        }
        params.put("resolution", f_resolution);
        params.put("network", NetStateHelper.getInstance().getNetType());
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("report_time", String.valueOf(System.currentTimeMillis()));
        // setValue changes no keys, so it is allowed during this iteration over entrySet.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue("");
            }
        }
        return params;
    }
}
