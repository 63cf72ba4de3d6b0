/*
 * Stand-in for the patient app's backend, which is not part of this repository: a small HTTP server
 * on this machine that answers the app's calls (shared/api.md) from its own data, loaded from
 * data.json beside it. Tests start it in-process and point AppConfigClass.serverUrl at it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    /** A reply with a status other than 200. */
    public static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** One request: its query, JSON body (or raw bytes), App-Origin and bearer token. */
    public static class Call {
        final Map<String, String> query = new HashMap<>();
        JSONObject body = new JSONObject();
        byte[] raw;
        String contentType;
        String origin;
        String token;
        String base;
        String pathId;
        private final Backend backend;

        Call(Backend backend) {
            this.backend = backend;
        }

        /** The patient the bearer token belongs to; 401 without a valid token. */
        JSONObject patient() throws Exception {
            Integer id = backend.tokens.get(token);
            if (id == null) {
                throw new Status(401, "login needed");
            }
            return backend.find("patients", "id", id);
        }

        JSONObject iface() throws Exception {
            return backend.find("interfaces", "id", origin);
        }
    }

    public final JSONObject data;
    final Map<String, Integer> tokens = new HashMap<>();
    /** The one-time codes last issued, by phone. */
    public final Map<String, String> otps = new HashMap<>();
    /** The files uploaded, by stored path. */
    final Map<String, byte[]> files = new HashMap<>();
    /** The names of the calls received, and the paths of the files served, in order. */
    public final List<String> calls = new ArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final HttpServer server;

    public Backend() throws Exception {
        data = new JSONObject(new String(read(Backend.class.getResourceAsStream("data.json")), StandardCharsets.UTF_8));
        HomeApi.register(this);
        AccountApi.register(this);
        BookingApi.register(this);
        BookingApi.registerAppointments(this);
        RecordsApi.register(this);
        OrdersApi.register(this);
        AssistantApi.register(this);
        ChatApi.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** The bearer tokens in force, with their patients' ids. */
    public Map<String, Integer> tokens() {
        return tokens;
    }

    /** Issues a bearer token for a patient. */
    public String login(int patientId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, patientId);
        return token;
    }

    /** Appends an item to data[list] under the next free id, and returns that id. */
    static int add(JSONObject data, String list, JSONObject item) throws Exception {
        if (!data.has(list)) {
            data.put(list, new JSONArray());
        }
        JSONArray array = data.getJSONArray(list);
        int id = array.length() == 0 ? 1 : array.getJSONObject(array.length() - 1).getInt("id") + 1;
        array.put(item.put("id", id));
        return id;
    }

    /** The element of data[list] whose key equals value (compared as text), or null. */
    JSONObject find(String list, String key, Object value) throws Exception {
        JSONArray array = data.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(String.valueOf(value))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] message(String text) {
        return ("{\"message\":" + JSONObject.quote(text) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private synchronized void serve(HttpExchange exchange) {
        int code = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/") || path.startsWith("/files/")) {
                String name = path.substring(path.indexOf('/', 1) + 1);
                calls.add(path);
                InputStream image = files.containsKey(name) ? new ByteArrayInputStream(files.get(name))
                        : Backend.class.getResourceAsStream("images/" + name.substring(name.lastIndexOf('/') + 1));
                if (image == null) {
                    throw new Status(404, "no such image");
                }
                reply = read(image);
                type = "image/png";
            } else {
                String[] parts = path.split("/", 4);
                Handler handler = parts.length > 2 && parts[1].equals("api") ? handlers.get(parts[2]) : null;
                if (handler == null) {
                    throw new Status(404, "no such call");
                }
                calls.add(parts[2]);
                Call call = new Call(this);
                call.pathId = parts.length > 3 ? parts[3] : null;
                String rawQuery = exchange.getRequestURI().getRawQuery();
                if (rawQuery != null) {
                    for (String pair : rawQuery.split("&")) {
                        String[] kv = pair.split("=", 2);
                        call.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                }
                call.raw = read(exchange.getRequestBody());
                call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                String text = new String(call.raw, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    call.body = new JSONObject(text);
                }
                call.origin = exchange.getRequestHeaders().getFirst("App-Origin");
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                call.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                call.base = url();
                reply = handler.handle(call).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status status) {
            code = status.code;
            reply = message(status.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = message(String.valueOf(e));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
