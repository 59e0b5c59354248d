package com.tencent.box.trackLite;

import com.tencent.box.trackLite.expand.LOG;
import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.box.trackLite.http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each event to the Atta report endpoint as a form POST: the Atta id and token, the common
 * parameters, the event's type, name, path and subtype, then the event's own parameters. Reports
 * go out one at a time on a worker thread.
 */
public class AttaReportManager {

    private static final String TAG = "AttaReportManager";

    // The report host; a backend on this machine (system property "cyriren.backend"), when one is
    // set, stands in for it.
    private static final String ATTA_HOST = "https://atta.report.example";
    private static final String ATTA_PATH = "/kv";

    private static final AttaReportManager INSTANCE = new AttaReportManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static AttaReportManager getInstance() {
        return INSTANCE;
    }

    public void reportAtta(String eventType, String eventName, String eventPath, String eventSubType, Map<String, String> eventParam) {
        ContentProvider provider = CommParamHolder.getInstance().getContentProvider();
        if (provider == null) {
            LOG.loggE(TAG, "reportAtta without a ContentProvider: " + eventType);
            return;
        }
        send(provider.attaId, provider.token, eventType, eventName, eventPath, eventSubType, eventParam, null);
    }

    /**
     * Sends to another Atta id (the channel) with its token; a null token uses the ContentProvider's.
     */
    public void eventToSpecialChannel(String channel, String eventType, String eventName, String eventPath, String eventSubType,
                                      String channelToken, Map<String, String> eventParam, HttpCallback callback) {
        ContentProvider provider = CommParamHolder.getInstance().getContentProvider();
        String token = channelToken != null ? channelToken : provider != null ? provider.token : "";
        send(channel, token, eventType, eventName, eventPath, eventSubType, eventParam, callback);
    }

    private void send(String attaId, String token, String eventType, String eventName, String eventPath, String eventSubType,
                      Map<String, String> eventParam, HttpCallback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("attaid", attaId);
        params.put("token", token);
        params.putAll(CommParamHolder.getInstance().getCommParams());
        params.put("event_type", eventType);
        params.put("event_name", eventName);
        params.put("event_path", eventPath);
        params.put("event_subtype", eventSubType);
        if (eventParam != null) {
            params.putAll(eventParam);
        }
        String url = System.getProperty("cyriren.backend", ATTA_HOST) + ATTA_PATH;
        LOG.loggI(TAG, "report " + eventType + " to " + attaId);
        executor.execute(new HttpTask(url, encode(params), null, callback));
    }

    static String encode(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
