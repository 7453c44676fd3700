// Stand-in for the server behind the app's install-count request (HDMXPlayerMainActivity.requestPlusOne):
// plain Java 17, no dependencies. Run with `java stubs/server/InstallCountServer.java [port]` (default
// 8089); tests start it in-process with start(port) and read counts with count(packageName).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstallCountServer {
    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Listening on http://127.0.0.1:" + port + "/plusone");
    }

    /** Starts the server on 127.0.0.1 at the given port and returns it running. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/plusone", InstallCountServer::plusOne);
        server.start();
        return server;
    }

    /** The installs counted so far for a package name. */
    public static int count(String packageName) {
        return COUNTS.getOrDefault(packageName, 0);
    }

    private static void plusOne(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String packageName = null;
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("PackageName")) {
                packageName = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        if (packageName == null || packageName.isEmpty()) {
            reply(exchange, 400, "{\"error\":\"PackageName missing\"}");
            return;
        }
        int n = COUNTS.merge(packageName, 1, Integer::sum);
        System.out.println(packageName + ": " + n);
        reply(exchange, 200, "{\"string\":{\"content\":\"success\"}}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
