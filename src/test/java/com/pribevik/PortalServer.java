package com.pribevik;

import com.pribevik.utils.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves stubs/portal/, the game portal's stand-in, on a loopback port, and points
 * Settings.GAMES_LIST_URL at it. "{{origin}}" in a JSON or HTML file becomes this server's origin;
 * images go out as application/octet-stream. A test may replace the body of one path.
 */
public class PortalServer implements AutoCloseable {
    private static final Path ROOT = Paths.get("stubs", "portal");
    private final HttpServer server;
    private final Map<String, String> replaced = new HashMap<>();
    public final String origin;

    public PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = ROOT.resolve(path.substring(1)).normalize();
            byte[] body;
            String type = "application/octet-stream";
            if (replaced.containsKey(path)) {
                body = replaced.get(path).getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
                body = null;
            } else if (path.endsWith(".json") || path.endsWith(".html")) {
                body = Files.readString(file).replace("{{origin}}", origin).getBytes(StandardCharsets.UTF_8);
                type = path.endsWith(".json") ? "application/json" : "text/html";
            } else {
                body = Files.readAllBytes(file);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        Settings.GAMES_LIST_URL = origin + "/games/best-classic-spider-solitaire.json";
    }

    /** Serves body as JSON at path instead of the file. */
    public void replace(String path, String body) {
        replaced.put(path, body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
