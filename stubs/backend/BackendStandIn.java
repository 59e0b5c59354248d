// Stand-in for the game's backend that CoreNet talks to: a plain HTTP server on this machine
// (MockWebServer) that answers the endpoints the jobs call from data its caller gives it, and
// keeps the widgets' push socket (widget_ws), on which its caller pushes messages. The app
// reaches it when the system property "cyriren.backend" holds its URL (see CoreNet.setEnv).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class BackendStandIn extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private volatile Map<String, String> clientKv = new TreeMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final List<String> socketMessages = new CopyOnWriteArrayList<>();

    /** Starts the server on a free local port and points the app at it. */
    public BackendStandIn start() throws IOException {
        server.setDispatcher(this);
        server.start();
        System.setProperty("cyriren.backend", url());
        return this;
    }

    public void stop() throws IOException {
        System.clearProperty("cyriren.backend");
        server.shutdown();
    }

    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** The JSON body that the endpoint (e.g. "widget/info") answers with status 200. */
    public void reply(String api, String json) {
        reply(api, new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
    }

    public void reply(String api, MockResponse response) {
        replies.put(api, response);
    }

    /** The remote config that config/clientkv serves. */
    public void setClientKv(Map<String, String> kv) {
        clientKv = new TreeMap<>(kv);
    }

    /** Sends [text] on every open push socket (widget_ws); returns how many took it. */
    public int push(String text) {
        int sent = 0;
        for (WebSocket socket : sockets) {
            if (socket.send(text)) {
                sent++;
            }
        }
        return sent;
    }

    /** The messages the app sent on its push sockets, oldest first. */
    public List<String> socketMessages() {
        return socketMessages;
    }

    /** The requests received so far, oldest first. */
    public List<RecordedRequest> requests() {
        return requests;
    }

    // the highlight creator: what cloud storage holds (see dispatch)
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String api = request.getRequestUrl().encodedPath().substring(1);
        // the highlight creator: the refresh token's signature (its fields and the
        // placeholder secret the client signs with) is checked; cloud storage keeps what is PUT
        // and answers HEAD by it
        if (api.equals("isdk/api/token_refresh")) {
            okhttp3.HttpUrl url = request.getRequestUrl();
            String text = "YOUR_REFRESH_TOKEN_" + url.queryParameter("source") + "_" + url.queryParameter("ibiz") + "_"
                    + url.queryParameter("t") + "_" + url.queryParameter("openid") + "_" + url.queryParameter("userLoginType")
                    + "_" + url.queryParameter("deviceId");
            try {
                String sign = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))));
                if (!sign.equals(url.queryParameter("sign"))) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"status\":401,\"msg\":\"bad sign\"}");
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        if (request.getMethod().equals("PUT")) {
            stored.put(api, request.getBody().clone().readByteArray());
            return new MockResponse();
        }
        if (request.getMethod().equals("HEAD")) {
            return new MockResponse().setResponseCode(stored.containsKey(api) ? 200 : 404);
        }
        MockResponse given = replies.get(api);
        if (given != null) {
            return given;
        }
        if (api.equals("config/clientkv")) {
            return clientKv(request);
        }
        if (api.equals("widget_ws")) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    sockets.add(webSocket);
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    socketMessages.add(text);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    sockets.remove(webSocket);
                }
            });
        }
        if (api.equals("qapm/report/send")) {
            // the report is kept in requests(); the server acknowledges it
            return new MockResponse().setHeader("Content-Type", "application/json").setBody("{}");
        }
        return new MockResponse().setResponseCode(404).setBody("no reply given for " + api);
    }

    /** Sends the whole config, or an empty one when the caller's md5 says it has it already. */
    private MockResponse clientKv(RecordedRequest request) {
        String kvJson = new Gson().toJson(clientKv);
        String md5 = md5(kvJson);
        JsonObject body = new Gson().fromJson(request.getBody().clone().readUtf8(), JsonObject.class);
        boolean upToDate = body != null && body.has("md5") && md5.equals(body.get("md5").getAsString());
        JsonObject reply = new JsonObject();
        reply.add("kv", new Gson().fromJson(upToDate ? "{}" : kvJson, JsonObject.class));
        reply.addProperty("md5", md5);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
