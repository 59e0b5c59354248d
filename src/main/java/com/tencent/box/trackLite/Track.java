/*
 * Front end for event reporting: callers set options, call init with a Context, then send events,
 * which reach AttaReportManager only while initialized is true. init keeps the context, writes the
 * screen resolution into CommParamHolder and registers the NetStateHelper broadcast. destroy
 * unregisters it and clears the flag, so init can run again. The shared instance comes from
 * getInstance, created when the nested holder class is first loaded.
 */
package com.tencent.box.trackLite;

import android.content.Context;

import com.tencent.box.trackLite.expand.LOG;
import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.box.trackLite.net.NetStateHelper;
import com.tencent.box.trackLite.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public class Track {

    private final String TAG = "Track";

    public Context appContext;
    public Boolean isDebug = false;
    public Boolean initialized = false;

    public Track() {
    }

    public static Track getInstance() {
        return TrackHolder.INSTANCE;
    }

    public Track setContentProvider(ContentProvider provider) {
        CommParamHolder.getInstance().setContentProvider(provider);
        return this;
    }

    public Track setIsDebug(Boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public void init(Context context) {
        LOG.loggI(TAG, "init : " + initialized);
        // A second init call while initialized is true only logs; the first Context passed is the
        // one kept.
        if (!initialized) {
            this.appContext = context;
            // The resolution is height first, then width, so a 1920-high, 1080-wide window gives
            // "1920x1080".
            CommParamHolder.getInstance().f_resolution = DeviceUtil.getWindowHeight(getInstance().appContext) + "x"
                    + DeviceUtil.getWindowWidth(getInstance().appContext);
            NetStateHelper.getInstance().registerBroadcast(appContext);
            initialized = true;

        }
    }

    public void destroy() {
        // destroy does not check initialized, so it unregisters with whatever appContext holds at
        // that moment.
        NetStateHelper.getInstance().unRegisterBroadcast(appContext);
        initialized = false;
    }

    public void event(String eventType,Map<String, String> eventParam) {
        // Before init, or after destroy, the event is dropped without notice. This overload passes
        // empty strings for name, path and subtype.
        if (initialized) {
            AttaReportManager.getInstance().reportAtta(eventType, "", "", "", eventParam);
        }
    }

    public void event(String eventName, String eventType, String eventPath, String eventSubType, Map<String, String> eventParam) {

        if (initialized) {
            AttaReportManager.getInstance().reportAtta(eventType, eventName, eventPath, eventSubType, eventParam);
        }
    }

    public void eventToSpecialChannel(String channel, String eventType, String eventName, String eventPath, String eventSubType, Map<String, String> eventParam, HttpCallback callback) {
        if (initialized) {
            // null is passed for the argument between eventSubType and eventParam.
            AttaReportManager.getInstance().eventToSpecialChannel(channel, eventType, eventName, eventPath, eventSubType, null, eventParam, callback);
        }
    }

    private static class TrackHolder {
        private static Track INSTANCE = new Track();
    }

    /**
     * Keys are numbered from 1 in argument order, so ("a", "b") gives {v1=a, v2=b}. With no
     * arguments the map is empty.
     */
    public HashMap<String, String> buildAdditionParamsMap(final String... args) {
        final HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            params.put("v" + (i + 1), args[i]);
        }
        return params;
    }
    public Boolean getInitialized() {
        return initialized;
    }
}
