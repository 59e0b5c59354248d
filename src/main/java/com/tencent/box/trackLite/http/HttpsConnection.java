/*
 * Gives BaseConnection an HTTPS connection whose socket factory comes from a TLS context with the
 * platform defaults. Any failure prints the stack trace and leaves the connection null, including
 * a URL whose connection is not HTTPS so that the cast fails.
 */
package com.tencent.box.trackLite.http;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsConnection extends BaseConnection {

    private HttpsURLConnection mConn = null;

    public HttpsConnection(String url) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Default key managers, trust managers and random source.
            context.init(null, null, null);
            mConn = (HttpsURLConnection) new URL(url).openConnection();
            mConn.setSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HttpURLConnection getURLConnection() {
        return mConn;
    }
}
