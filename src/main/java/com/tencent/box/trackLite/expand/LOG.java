package com.tencent.box.trackLite.expand;

import android.util.Log;

import com.tencent.box.trackLite.Track;

/**
 * The tracker's own log: info lines only in debug mode (Track.setIsDebug), errors always.
 */
public class LOG {

    public static void loggI(String tag, String msg) {
        if (Boolean.TRUE.equals(Track.getInstance().isDebug)) {
            Log.i(tag, msg);
        }
    }

    public static void loggE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
