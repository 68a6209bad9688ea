// Stand-in for the Firebase Realtime Database, which cannot be had here: a small server on 127.0.0.1
// that keeps a JSON tree in memory and speaks the REST streaming protocol (PUT, and GET as server-sent events).
package rtdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class RealtimeDbServer {
    /** The tree is the member "" of this object, so that the root is a path like any other. */
    private final JSONObject holder = new JSONObject();
    private final Map<OutputStream, List<String>> listeners = new LinkedHashMap<>();
    private final HttpServer server;
    private final String token;

    /** Port 0 takes a free port; a null token lets every request in. */
    public RealtimeDbServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        for (OutputStream out : listeners.keySet()) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("\\.json$", "");
        List<String> keys = new ArrayList<>();
        keys.add("");
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        try {
            // Access is all or nothing on an exact match with the fixed token, whereas Firebase
            // judges the auth value against its security rules per path.
            if (token != null && !token.equals(auth(exchange.getRequestURI().getRawQuery()))) {
                reply(exchange, 401, "{\"error\":\"Permission denied\"}");
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                String body = readBody(exchange.getRequestBody());
                put(keys, new JSONTokener(body).nextValue());
                reply(exchange, 200, body);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"error\":\"Method not allowed\"}");
            } else if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept")).contains("text/event-stream")) {
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                // No keep-alive events are ever sent on this stream, unlike Firebase, which sends
                // them periodically to idle listeners.
                listen(keys, exchange.getResponseBody());
            } else {
                Object value = get(keys);
                reply(exchange, 200, value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
            }
        } catch (JSONException e) {
            reply(exchange, 400, JSONObject.quote("Invalid data; couldn't parse JSON object: " + e.getMessage()));
        }
    }

    private static String auth(String query) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("auth=")) return URLDecoder.decode(pair.substring(5), "UTF-8");
        }
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized Object get(List<String> keys) {
        Object node = holder;
        for (String key : keys) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            if (node == null) return JSONObject.NULL;
        }
        return node;
    }

    /** Sends the value at the path, then stays open for each later PUT at or below it. */
    private synchronized void listen(List<String> keys, OutputStream out) throws JSONException {
        if (send(out, "/", get(keys))) listeners.put(out, keys);
    }

    /** Writes the value (null deletes), then sends it to every listener at or above the path. */
    private synchronized void put(List<String> keys, Object value) throws JSONException {
        JSONObject parent = holder;
        for (String key : keys.subList(0, keys.size() - 1)) {
            if (!(parent.opt(key) instanceof JSONObject)) parent.put(key, new JSONObject());
            parent = parent.getJSONObject(key);
        }
        if (value == JSONObject.NULL) {
            // Parent objects left empty stay in the tree and read back as {}, whereas Firebase
            // drops empty nodes, so they read as null.
            parent.remove(keys.get(keys.size() - 1));
        } else {
            parent.put(keys.get(keys.size() - 1), value);
        }
        Iterator<Map.Entry<OutputStream, List<String>>> it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<OutputStream, List<String>> listener = it.next();
            List<String> at = listener.getValue();
            // Only listeners at or above the written path are told, whereas Firebase also sends an
            // event to listeners below a written ancestor.
            if (keys.size() >= at.size() && keys.subList(0, at.size()).equals(at)) {
                String below = "/" + String.join("/", keys.subList(at.size(), keys.size()));
                if (!send(listener.getKey(), below, value)) it.remove();
            }
        }
    }

    /** False when the listener has gone. */
    private static boolean send(OutputStream out, String path, Object data) throws JSONException {
        String event = "event: put\ndata: " + new JSONObject().put("path", path).put("data", data) + "\n\n";
        try {
            out.write(event.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Arguments: the port (8089 when left out) and, optionally, the token that requests must give as auth. */
    public static void main(String[] args) throws IOException {
        RealtimeDbServer server = new RealtimeDbServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : null);
        System.out.println("Realtime Database stand-in at http://127.0.0.1:" + server.port() + "/");
    }
}
