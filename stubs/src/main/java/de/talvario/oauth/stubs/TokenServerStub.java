/*
 * STAND-IN for the token server (the maker's sign-in service), which is not part of this project.
 * It judges tokens from a token table file and answers the JSON protocol that the interceptor
 * speaks: POST /check, POST /introspect and POST /window. For tests and tries only; it listens on
 * 127.0.0.1.
 */
package de.talvario.oauth.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TokenServerStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** token -> { user id, scopes, roles } */
    private final Map<String, String[]> tokens = new HashMap<>();

    /** The bodies received, by path */
    public final Map<String, List<JsonNode>> received = new ConcurrentHashMap<>();

    private final HttpServer server;

    public TokenServerStub(int port, List<String> table) throws IOException {
        for (String line : table) {
            String[] cells = line.trim().split("\\s+");
            if (cells.length == 4 && !cells[0].startsWith("#")) {
                tokens.put(cells[0], cells);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/check", exchange -> answer(exchange, "success", "userId"));
        server.createContext("/introspect", exchange -> answer(exchange, "active", "sub"));
        server.createContext("/window", exchange -> {
            for (JsonNode record : read(exchange)) {
                System.out.println("window: " + record.path("requestURL").asText() + " success=" + record.path("success").asBoolean());
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonNode read(HttpExchange exchange) throws IOException {
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        received.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new CopyOnWriteArrayList<>()).add(body);
        return body;
    }

    /** Judges the token of a check (TokenCheckEntity) or an introspection (TokenIntrospectionRequest) */
    private void answer(HttpExchange exchange, String verdictName, String userName) throws IOException {
        JsonNode request = read(exchange);
        String token = request.has("token") ? request.path("token").asText() : request.path("accessToken").asText();
        String[] entry = tokens.get(token);
        boolean pass = entry != null && values(entry[2]).containsAll(asked(request, "scopes", "requestedScopes"));
        List<String> roles = asked(request, "roles", "requestedRoles");
        if (pass && !roles.isEmpty()) {
            roles.retainAll(values(entry[3]));
            pass = !roles.isEmpty();
        }
        ObjectNode verdict = JSON.createObjectNode().put(verdictName, pass);
        if (pass) {
            verdict.put(userName, entry[1]);
        }
        byte[] body = JSON.writeValueAsBytes(verdict);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The non-empty values asked for: a JSON array (introspection) or a comma-joined string (check) */
    private static List<String> asked(JsonNode request, String arrayName, String joinedName) {
        List<String> asked = new ArrayList<>();
        for (JsonNode value : request.path(arrayName)) {
            asked.add(value.asText());
        }
        if (request.path(joinedName).isTextual()) {
            asked.addAll(values(request.path(joinedName).asText()));
        }
        asked.removeIf(String::isEmpty);
        return asked;
    }

    private static List<String> values(String joined) {
        return Arrays.asList(joined.split(","));
    }

    /** Arguments: port (default 8090) and token table file (default the shipped tokens.txt) */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        List<String> table = args.length > 1 ? Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8) : shippedTable();
        new TokenServerStub(port, table);
        System.out.println("Token server stand-in listening on 127.0.0.1:" + port);
    }

    public static List<String> shippedTable() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TokenServerStub.class.getResourceAsStream("/tokens.txt"), StandardCharsets.UTF_8))) {
            return in.lines().collect(Collectors.toList());
        }
    }
}
