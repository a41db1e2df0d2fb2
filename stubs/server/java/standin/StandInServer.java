// Stand-in for the app's backend, which can't be had here: one small server on 127.0.0.1 that keeps its state in
// memory and answers from it. HTTP on port 8480 (REST under /api/, and the other clients' paths), MQTT over TLS on
// port 8883 (MqttBroker). Each area's calls are in its own *Routes class.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8480;
    public static final String BASE_URL = "http://" + HOST + ":" + HTTP_PORT + "/";

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A handler's answer that hands the call on to the next route that matches. */
    public static final Object PASS = new Object();

    private static StandInServer running;
    private static FileLock portsLock;

    public final Store store = new Store();
    public final SignInService signIn = new SignInService();
    public final MqttBroker broker;
    private final List<Object[]> routes = new ArrayList<>();
    private final HttpServer http;

    private StandInServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        broker = new MqttBroker(this);
        PostRoutes.register(this);
        AuthRoutes.register(this);
        ProfileRoutes.register(this);
        ChatRoutes.register(this);
        MediaRoutes.register(this);
        GroupRoutes.register(this);
        ExploreRoutes.register(this);
        AdminRoutes.register(this);
        PaymentRoutes.register(this);
        http.start();
        try {
            broker.start();
        } catch (BindException e) {
            http.stop(0);
            throw e;
        }
    }

    /** Starts the server once for this process, or empties the running one's state. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            // The ports are fixed: a second process waits here until the first one's server is gone.
            portsLock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "stand-in-server.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            // An exiting process lets go of the lock before its sockets are closed: wait while their address is in use.
            long end = System.currentTimeMillis() + 30000;
            while (running == null) {
                try {
                    running = new StandInServer();
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } else {
            running.store.clear();
            running.signIn.clear();
            running.broker.disconnectAll();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on " + BASE_URL + " and ssl://" + HOST + ":" + MqttBroker.PORT);
    }

    /** Adds a call, e.g. route("GET", "api/users/{id}", handler); {name} parts are read with request.path(name). */
    public void route(String method, String pattern, Handler handler) {
        // Calls without {name} parts are tried first, so that e.g. users/search wins over users/{id}.
        routes.add(pattern.contains("{") ? routes.size() : 0, new Object[] {method, pattern.split("/"), handler});
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            String[] parts = path.split("/");
            response = Response.of(404, error("not_found"));
            byte[] body = readAll(exchange.getRequestBody());
            for (Object[] route : routes) {
                Map<String, String> params = match((String[]) route[1], parts);
                if (params != null && route[0].equals(exchange.getRequestMethod())) {
                    Request request = new Request(this, exchange, params, body);
                    Object result = ((Handler) route[2]).handle(request);
                    if (result == PASS) {
                        continue;
                    }
                    response = result instanceof Response ? (Response) result : Response.of(200, result);
                    break;
                }
            }
        } catch (HttpError e) {
            response = Response.of(e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.of(500, error("internal_error"));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        byte[] body = response.body;
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> match(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            String part = URLDecoder.decode(parts[i], StandardCharsets.UTF_8).trim();
            if (pattern[i].startsWith("{")) {
                params.put(pattern[i].substring(1, pattern[i].length() - 1), part);
            } else if (!pattern[i].equals(part)) {
                return null;
            }
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** An error body as the app's subscribers read it: {"error": key, "errors": [key]}. */
    public static Map<String, Object> error(String key) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", key);
        body.put("errors", List.of(key));
        return body;
    }

    /** Thrown by a handler to answer with an HTTP error. */
    public static final class HttpError extends Exception {
        final int status;
        final Object body;

        public HttpError(int status, String key) {
            this(status, error(key));
        }

        public HttpError(int status, Object body) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
        }
    }
}
