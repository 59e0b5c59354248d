// Stand-in for the TDataMaster event-reporting SDK: it keeps each reported event in memory, so a
// report can be seen by the example and the tests; there is no reporting backend.
package com.tdatamaster.tdm;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDataMaster {
    /** One reported event. */
    public static final class Event {
        public final int srcId;
        public final String name;
        public final Map<String, String> params;

        Event(int srcId, String name, Map<String, String> params) {
            this.srcId = srcId;
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return srcId + "/" + name + " " + params;
        }
    }

    private static final TDataMaster INSTANCE = new TDataMaster();
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private Context context;

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void setLogLevel(int level) {
    }

    public void enableDeviceInfo(boolean enable) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void reportEvent(int srcId, String eventName, Map<String, String> params) {
        if (context == null) {
            Log.w("TDataMaster", "not initialized, event dropped: " + eventName);
            return;
        }
        events.add(new Event(srcId, eventName, params == null ? new HashMap<>() : new HashMap<>(params)));
    }

    /** The events reported so far, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
