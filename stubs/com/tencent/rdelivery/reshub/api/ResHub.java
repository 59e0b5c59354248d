// Stand-in for the ResHub resource-delivery SDK (a service that hands an app the latest version of
// a resource). It asks the backend on this machine (system property "cyriren.backend", endpoint
// reshub/res with the resource id and the caller's parameters) for the resource's version, url
// and md5, downloads the file, checks its md5 and hands it to the callback. Without a backend, or
// when the backend has no such resource, nothing is delivered.
package com.tencent.rdelivery.reshub.api;

import android.net.Uri;

import com.tencent.raft.standard.log.IRLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

public final class ResHub {
    private static final String TAG = "ResHub";

    public interface Callback {
        void onComplete(boolean success, String version, File file, String error);
    }

    private final Map<String, String> params;
    private final IRLog log;

    public ResHub(Map<String, String> params, IRLog log) {
        this.params = params;
        this.log = log;
    }

    /** Fetches the latest [resId] into the folder [dir], on a thread of its own. */
    public void fetch(String resId, File dir, Callback callback) {
        new Thread(() -> {
            try {
                String backend = System.getProperty("cyriren.backend");
                if (backend == null) {
                    throw new IOException("no resource server");
                }
                Uri.Builder query = Uri.parse(backend + "/reshub/res").buildUpon().appendQueryParameter("resId", resId);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.appendQueryParameter(param.getKey(), param.getValue());
                }
                JSONObject res = new JSONObject(new String(get(query.build().toString()), "UTF-8"));
                String version = res.getString("version");
                byte[] bytes = get(res.getString("url"));
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                    md5.append(String.format("%02x", b));
                }
                if (!md5.toString().equals(res.getString("md5"))) {
                    throw new IOException("md5 mismatch: " + md5);
                }
                dir.mkdirs();
                File file = new File(dir, resId + "_" + version);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                log.i(TAG, "delivered %s version %s", resId, version);
                callback.onComplete(true, version, file, null);
            } catch (Exception e) {
                log.w(TAG, "nothing delivered for " + resId, e);
                callback.onComplete(false, null, null, e.toString());
            }
        }, "reshub-" + resId).start();
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
