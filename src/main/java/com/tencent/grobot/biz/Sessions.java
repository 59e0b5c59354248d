package com.tencent.grobot.biz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions that are open, by key; "current_session" is the one on screen.
 */
public class Sessions {
    public static final String KEY_CURRENT = "current_session";

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private Sessions() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    public static Session get(String key) {
        return SESSIONS.get(key);
    }

    public static void put(String key, Session session) {
        SESSIONS.put(key, session);
    }

    /**
     * Removes [key] when it holds [session].
     */
    public static boolean remove(String key, Session session) {
        return SESSIONS.remove(key, session);
    }
}
