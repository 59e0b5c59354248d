/*
 * Gives BaseConnection an HttpsURLConnection opened on the given URL, after building a TLS context
 * with default key managers, trust managers and randomness.
 */
package com.tencent.estv.ves.http;

import com.tencent.box.trackLite.http.BaseConnection;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsConnection extends BaseConnection {

    private HttpsURLConnection mConn = null;
    private SSLContext mSSLContext = null;

    public HttpsConnection(String url) {
        try {
            mSSLContext = SSLContext.getInstance("TLS");
            mSSLContext.init(null, null, null);
            mConn = (HttpsURLConnection) new URL(url).openConnection();
            // Sets the process-wide default socket factory for HTTPS connections; if any step
            // throws, mConn stays null.
            HttpsURLConnection.setDefaultSSLSocketFactory(mSSLContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HttpURLConnection getURLConnection() {
        return mConn;
    }
}
