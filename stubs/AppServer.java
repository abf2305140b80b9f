// Stand-in for the app's server, which can't be had here. It stores the notification status
// reports (in arrival order) and the latest FCM token of each user that MainActivity sends, and
// lists both back as JSON on GET. Run: java stubs/AppServer.java PORT (listens on 127.0.0.1).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class AppServer {
    private static final List<Map<String, String>> reports = new ArrayList<>();
    private static final Map<String, String> tokens = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/notification-status", ex -> handle(ex, reports::add, () -> {
            List<String> items = new ArrayList<>();
            for (Map<String, String> report : reports) items.add(json(report));
            return "[" + String.join(",", items) + "]";
        }));
        server.createContext("/api/fcm-token", ex -> handle(ex, form -> tokens.put(form.get("user"), form.get("token")), () -> json(tokens)));
        server.start();
        System.out.println("AppServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    // The server's one thread handles each exchange in turn, so the stores need no lock.
    private static void handle(HttpExchange ex, Consumer<Map<String, String>> store, Supplier<String> listing) throws java.io.IOException {
        int code = 200;
        String reply = "";
        if ("GET".equals(ex.getRequestMethod())) {
            reply = listing.get();
        } else if (ex.getRequestHeaders().getFirst("X-App-Key") == null) {
            code = 401;
        } else {
            Map<String, String> form = new LinkedHashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            store.accept(form);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(Map<String, String> map) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet()) fields.add(quote(e.getKey()) + ":" + quote(e.getValue()));
        return "{" + String.join(",", fields) + "}";
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
