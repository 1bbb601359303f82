/*
 * STAND-IN for the APC cloud service, which can't be had here. It listens on 127.0.0.1 at a free
 * port and answers POST /v1/scan: for each SHA-256 of the payload's "sha256" map it answers
 * "known", "det_name", "ttl" and "cat" (0 unknown, 1 clean, 2 infected) from the verdict list that
 * it is started with. A request with another key than its own gets 401.
 */
package com.brarilia.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ApcServer implements Closeable {
    /** Seconds that a verdict holds */
    private static final long TTL = 3600;

    private final String apiKey;
    private final Map<String, String> verdicts;
    private final HttpServer server;

    /**
     * @param verdicts SHA-256 of a file to its detection name, or to null for a clean file
     */
    public ApcServer(String apiKey, Map<String, String> verdicts) throws IOException {
        this.apiKey = apiKey;
        this.verdicts = verdicts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/scan", this::handle);
        server.start();
    }

    /** The address to give to MavapiAPCConfig.APCUrl */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject results = new JsonObject();
            for (String sha256 : request.getAsJsonObject("sha256").keySet()) {
                JsonObject result = new JsonObject();
                boolean known = verdicts.containsKey(sha256);
                String detection = verdicts.get(sha256);
                result.addProperty("known", known);
                result.addProperty("det_name", detection == null ? "" : detection);
                result.addProperty("ttl", known ? TTL : 0);
                result.addProperty("cat", !known ? 0 : detection == null ? 1 : 2);
                results.add(sha256, result);
            }
            JsonObject reply = new JsonObject();
            reply.add("sha256", results);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
