/*
 * Collects a report's fields in insertion order, with type first, and sends them in one blocking
 * form POST. report() URL-encodes each pair as UTF-8 and joins the pairs with '&'. It posts them
 * to the host plus REPORT_PATH and logs the response code. An IOException is only logged, and the
 * connection is disconnected in finally.
 */
package com.melvatia.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One report: its type and fields, POSTed as a form to the report endpoint on the calling thread.
 */
public class ReportBuilder {

    // The report host; a backend on this machine (system property "cyriren.backend"), when one is
    // set, stands in for it.
    private static final String REPORT_HOST = "https://mna.report.example";
    private static final String REPORT_PATH = "/mna/report";

    /**
     * Insertion order puts "type" first in the body. Putting an existing key replaces its value
     * without moving it, so put("type", x) changes the type in place.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public ReportBuilder(String type) {
        fields.put("type", type);
    }

    public ReportBuilder put(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public void report() {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as empty, e.g. put("net", null) yields "net=" in the body.
                String value = field.getValue() == null ? "" : field.getValue();
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(System.getProperty("cyriren.backend", REPORT_HOST) + REPORT_PATH).openConnection();
            // A stalled server can hold the calling thread about 10 s while connecting and up to
            // 10 s on each read.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the server's reply. Its code, e.g. 200, is logged and not
            // checked.
            SdkLogger.d("report " + fields.get("type") + ": " + conn.getResponseCode());
        } catch (IOException e) {
            SdkLogger.e("report " + fields.get("type") + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
