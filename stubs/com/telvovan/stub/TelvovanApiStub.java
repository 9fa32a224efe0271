/*
 * Stand-in for the Telvovan API server, which can't be had here. JDK only, bound to 127.0.0.1.
 * GET <prefix>/<key>/feature-flags answers {"data": <flags file>} for the key it was started with, 404 for any other;
 * POST <prefix>/<key>/analytics, /track and /people answer 200 and record the body (printed, and kept for tests).
 * Every answer has a JSON body, as a real server's has.
 *
 * Run: java stubs/com/telvovan/stub/TelvovanApiStub.java PORT API_KEY FLAGS_FILE
 */
package com.telvovan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TelvovanApiStub {
    private static final Set<String> RECORDED_ACTIONS = Set.of("analytics", "track", "people");

    private final HttpServer server;
    private final String apiKey;
    private final String flagsJson;
    private final Map<String, List<String>> receivedBodies = new ConcurrentHashMap<>();

    public TelvovanApiStub(int port, String apiKey, String flagsJson) throws IOException {
        this.apiKey = apiKey;
        this.flagsJson = flagsJson;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** The bodies POSTed to /analytics, /track or /people, in the order received */
    public List<String> bodies(String action) {
        return this.receivedBodies.getOrDefault(action, List.of());
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] segments = exchange.getRequestURI().getPath().split("/");
        String action = segments[segments.length - 1];
        String key = segments.length > 1 ? segments[segments.length - 2] : "";
        String method = exchange.getRequestMethod();
        byte[] response = "{\"error\": \"Not found\"}".getBytes(StandardCharsets.UTF_8);
        int status = 404;
        if (key.equals(this.apiKey) && method.equals("GET") && action.equals("feature-flags")) {
            status = 200;
            response = ("{\"data\": " + this.flagsJson + "}").getBytes(StandardCharsets.UTF_8);
        } else if (key.equals(this.apiKey) && method.equals("POST") && RECORDED_ACTIONS.contains(action)) {
            status = 200;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST /" + action + " " + body);
            this.receivedBodies.computeIfAbsent(action, ignored -> new CopyOnWriteArrayList<>()).add(body);
            response = "{\"status\": \"ok\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(response);
        }
    }

    public static void main(String[] args) throws IOException {
        TelvovanApiStub stub = new TelvovanApiStub(Integer.parseInt(args[0]), args[1], Files.readString(Path.of(args[2])));
        System.out.println("Telvovan API stand-in listening on " + stub.url() + " for API key " + args[1]);
    }
}
