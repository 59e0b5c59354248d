/*
 * Runs GET requests, JSON POST requests and file downloads over HttpURLConnection. Each public
 * async call hands its work to a shared cached thread pool. get and post go through request, and
 * download goes through downloadSync. All three open their connection with open, which may swap
 * the host for a local backend and turns off automatic redirects. For the whole transfer, a
 * download keeps its listeners in DOWNLOADS under its url, so other callers can check has and join
 * through addDownloadListener. That entry is removed under the list's lock before the final answer
 * is sent.
 */
package com.tencent.grobot.api.system;

import com.tencent.grobot.api.common.ApiLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP client. Every answer goes to a Listener on a worker thread: code 0 with the body
 * (a download: with the path it saved to) on success, 302 with the redirect's location, the HTTP
 * status with the body on another status, and -1 with the error when the request fails.
 */
public class HTTPS {
    private static final String TAG = "HTTPS";
    /**
     * A cached pool starts a new thread for a call when no thread is idle, so a slow request does
     * not hold up the ones after it.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Listeners of the downloads in progress, by url.
     */
    private static final Map<String, List<Listener>> DOWNLOADS = new ConcurrentHashMap<>();

    public interface Listener {
        void onHttpResponse(int code, String msg);

        void onDownloadProgress(long downloaded, long total);
    }

    public abstract static class BaseListener implements Listener {
        @Override
        public void onDownloadProgress(long downloaded, long total) {
        }
    }

    private HTTPS() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    public static void get(String url, Listener listener) {
        POOL.execute(() -> request(url, null, listener));
    }

    public static void post(String url, JSONObject body, Listener listener) {
        // body.toString() runs on the caller's thread; the worker only sends the resulting string.
        POOL.execute(() -> request(url, body.toString(), listener));
    }

    public static void download(String url, String path, Listener listener) {
        POOL.execute(() -> downloadSync(url, path, listener));
    }

    /**
     * Whether [url] is being downloaded.
     */
    public static boolean has(String url) {
        return DOWNLOADS.containsKey(url);
    }

    /**
     * Adds [listener] to the download of [url] in progress; it is told at once when there is none.
     */
    public static void addDownloadListener(String url, Listener listener) {
        List<Listener> listeners = DOWNLOADS.get(url);
        if (listeners != null) {
            synchronized (listeners) {
                // Checked again under the lock because downloadSync removes the entry while
                // holding this same lock. A listener added after that removal would never hear how
                // the download ended, so it falls through to the -1 answer instead.
                if (DOWNLOADS.get(url) == listeners) {
                    listeners.add(listener);
                    return;
                }
            }
        }
        listener.onHttpResponse(-1, "no download of " + url);
    }

    /**
     * Downloads [url] to the file [path] on the calling thread.
     */
    public static void downloadSync(String url, String path, Listener listener) {
        // Copy-on-write, so the progress loop and the final loop can iterate while
        // addDownloadListener adds to the list from another thread.
        List<Listener> listeners = new CopyOnWriteArrayList<>();
        listeners.add(listener);
        DOWNLOADS.put(url, listeners);
        int code = -1;
        String msg;
        File file = new File(path);
        try {
            HttpURLConnection connection = open(url);
            code = connection.getResponseCode();
            if (code / 100 == 2) {
                // -1 when the server sends no length, in which case listeners get a total of -1
                // during progress.
                long total = connection.getContentLengthLong();
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        for (Listener l : listeners) {
                            l.onDownloadProgress(done, total);
                        }
                    }
                }
                code = 0;
                msg = path;
            } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                msg = connection.getHeaderField("Location");
            } else {
                msg = connection.getResponseMessage();
            }
        } catch (IOException e) {
            // Deletes a partial or empty file, so a failed download leaves nothing at path.
            file.delete();
            code = -1;
            msg = e.toString();
        }
        ApiLog.d(TAG, "download %s: %d", url, code);
        // Removing the entry under the lock closes the list. After this no listener can be added,
        // so the loop below reaches every listener that joined.
        synchronized (listeners) {
            DOWNLOADS.remove(url);
        }
        for (Listener l : listeners) {
            l.onHttpResponse(code, msg);
        }
    }

    private static void request(String url, String body, Listener listener) {
        int code;
        String msg;
        try {
            HttpURLConnection connection = open(url);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                msg = connection.getHeaderField("Location");
            } else {
                // Statuses of 400 and above carry their body on the error stream, which may be
                // null; in that case the message is empty.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                msg = in == null ? "" : read(in);
                // Any 2xx status becomes 0, so 201 gives 0, while 404 stays 404 and comes with the
                // error body.
                code = code / 100 == 2 ? 0 : code;
            }
        } catch (IOException e) {
            code = -1;
            msg = e.toString();
        }
        ApiLog.d(TAG, "%s %s: %d", body == null ? "GET" : "POST", url, code);
        listener.onHttpResponse(code, msg);
    }

    /**
     * A backend on this machine (system property "cyriren.backend"), when one is set, stands in
     * for the url's host.
     */
    private static HttpURLConnection open(String url) throws IOException {
        String backend = System.getProperty("cyriren.backend");
        URL target = new URL(url);
        if (backend != null) {
            // getFile keeps the path and the query, so a url with the path /a and the query b=1
            // goes to the backend followed by /a?b=1.
            target = new URL(backend + target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Redirects are not followed, so a 302 reaches the caller together with its Location
        // header.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /**
     * Reads the whole stream into memory and closes it, then decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
