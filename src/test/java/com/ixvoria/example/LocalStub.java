/*
 * Runs one JDK HttpServer for the tests' outside HTTP calls, answering every request from the
 * static answers map that answer() fills. A key without '|' matches the path alone, while a key
 * "path|queryPart" matches that path when the decoded query contains queryPart and then wins over
 * the plain path.
 */
package com.ixvoria.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the outside HTTP services (IP location, geocoding) on localhost:18890: a path
 * answers what the test set for it and for a part of its query, 404 otherwise.
 */
public class LocalStub {
    public static final int PORT = 18890;
    private static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        // Only the first call binds the port; later calls return here.
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without a query gives the text "null" here, so contains never meets null.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String[] answer = answers.getOrDefault(path, new String[]{"404", ""});
            // When several query parts match, the last one met wins, and ConcurrentHashMap
            // iteration order is not defined.
            for (Map.Entry<String, String[]> entry : answers.entrySet()) {
                String[] key = entry.getKey().split("\\|", 2);
                if (key.length == 2 && key[0].equals(path) && query.contains(key[1])) {
                    answer = entry.getValue();
                }
            }
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            // A length of -1 tells HttpServer that no body follows an empty answer.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void answer(String path, int status, String body) {
        // A later answer for the same key replaces the earlier one, and nothing removes entries,
        // so answers last for the whole JVM.
        answers.put(path, new String[]{String.valueOf(status), body});
    }

    public static void answer(String path, String queryPart, int status, String body) {
        answer(path + "|" + queryPart, status, body);
    }
}
