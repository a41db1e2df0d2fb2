// Part of the stand-in server (see StandInServer): one call, with its path and query parameters, its JSON body,
// and the device and user that its access token names.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Request {
    public final StandInServer server;
    public final byte[] body;
    final HttpExchange exchange;
    private final Map<String, String> path;
    private final Map<String, List<String>> query = new LinkedHashMap<>();

    Request(StandInServer server, HttpExchange exchange, Map<String, String> path, byte[] body) {
        this.server = server;
        this.exchange = exchange;
        this.path = path;
        this.body = body;
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    public String path(String name) {
        return path.get(name);
    }

    public long pathId(String name) {
        return Long.parseLong(path.get(name));
    }

    /** A query parameter, or null. */
    public String query(String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    public List<String> queryAll(String name) {
        return query.getOrDefault(name, List.of());
    }

    public Long queryLong(String name) {
        String value = query(name);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The JSON object in the body; an empty body reads as an empty object. */
    public Map<String, Object> json() {
        Map<String, Object> json = body.length == 0 ? null : Json.read(text());
        return json == null ? new LinkedHashMap<>() : json;
    }

    /** The device whose access token the call carries, or null. */
    public Map<String, Object> device() {
        String auth = header("Authorization");
        return auth == null || !auth.startsWith("Bearer ") ? null : server.store.deviceByToken(auth.substring(7));
    }

    /** The signed-in user of the call; answers 401 without a valid token. */
    public Map<String, Object> user() throws StandInServer.HttpError {
        Map<String, Object> device = device();
        if (device == null) {
            throw new StandInServer.HttpError(401, "invalid_access_token");
        }
        return server.store.get("users", (Long) device.get("user_id"));
    }
}
