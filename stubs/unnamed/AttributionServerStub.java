/*
 * Install clicks must be recorded with click, keyed by the body's deviceId, before a request can
 * be answered as attributed. A failing path still gets the normal body, only with status 500.
 * Reading received for an unposted path creates an empty list.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the attribution server (an ad service that is not rebuilt here), on 127.0.0.1 at
 * a free port. It answers from the install clicks it was told of: activation and pre-judge
 * answer a device's click as a successful non-natural attribution, or natural without one; /ids
 * answers the click's sid. Every post is kept per path so that a run can read it, and a path can
 * be told to fail with 500.
 */
public class AttributionServerStub {

    private final HttpServer server;
    private final Map<String, JSONObject> clicks = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();

    public AttributionServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Records an install click: activityChannel, attributionType, behaviorCodes, info, sid, reportData. */
    public void click(String deviceId, JSONObject click) {
        clicks.put(deviceId, click);
    }

    public void fail(String path, boolean fail) {
        if (fail) failing.add(path); else failing.remove(path);
    }

    public List<JSONObject> received(String path) {
        return received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received(path).add(body);
            JSONObject click = clicks.get(body.optString("deviceId"));
            JSONObject answer = new JSONObject();
            if (path.equals("/activate") || path.equals("/prejudge")) {
                if (click != null) {
                    answer = new JSONObject(click.toString());
                    answer.remove("sid");
                    answer.put("natureChannel", false).put("attributionSuccess", true);
                } else {
                    answer.put("natureChannel", true);
                }
            } else if (path.equals("/ids")) {
                answer.put("sid", click != null ? click.optString("sid") : "");
            }
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(failing.contains(path) ? 500 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
