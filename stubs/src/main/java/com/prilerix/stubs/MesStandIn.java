package com.prilerix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Stand-in for the MES server (iTAC IMSAPI and the Web Start folder), on localhost only.
 *
 * <p>{@code POST /mes/imsapi/rest/actions/regLogin} checks user, password and station against the
 * accounts file and issues a session; {@code regLogout} ends it; every other action answers only
 * for a session issued here, with a result built from the request.
 * {@code GET /mes/webstart/clients/{file}} serves the Workplace JNLP and the jars the build made.
 *
 * <p>Usage: {@code MesStandIn PORT ACCOUNTS_FILE WEBSTART_DIR}; an account line reads
 * {@code user = password station [station ...]}.
 */
public final class MesStandIn {

    private static final String ACTIONS = "/mes/imsapi/rest/actions/";
    private static final String CLIENTS = "/mes/webstart/clients/";

    private final Properties accounts = new Properties();
    private final Path webstart;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private MesStandIn(Path accountsFile, Path webstart) throws IOException {
        try (InputStream in = Files.newInputStream(accountsFile)) {
            accounts.load(in);
        }
        this.webstart = webstart;
    }

    public static void main(String[] args) throws Exception {
        MesStandIn mes = new MesStandIn(Path.of(args[1]), Path.of(args[2]));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(ACTIONS, mes::action);
        server.createContext(CLIENTS, mes::webstartFile);
        server.start();
        System.out.println("MES stand-in listening on port " + args[0]);
    }

    private void action(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String action = exchange.getRequestURI().getPath().substring(ACTIONS.length());
        JSONObject request = new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject result;
        if ("regLogin".equals(action)) {
            result = login(request.optJSONObject("sessionValidationStruct"));
        } else {
            JSONObject context = request.optJSONObject("sessionContext");
            String sessionId = context == null ? "" : context.optString("sessionId");
            if (!sessions.containsKey(sessionId)) {
                result = new JSONObject().put("return_value", -3);
            } else if ("regLogout".equals(action)) {
                sessions.remove(sessionId);
                result = new JSONObject().put("return_value", 0);
            } else {
                JSONObject echo = new JSONObject(request.toString());
                echo.remove("sessionContext");
                result = new JSONObject().put("return_value", 0).put("action", action)
                        .put("sessionContext", context).put("request", echo)
                        .put("user", sessions.get(sessionId));
            }
        }
        byte[] body = new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", body);
    }

    private JSONObject login(JSONObject validation) {
        if (validation == null) {
            return new JSONObject().put("return_value", -1);
        }
        String user = validation.optString("user");
        String account = accounts.getProperty(user, "").trim();
        String[] fields = account.split("\\s+");
        boolean station = false;
        for (int i = 1; i < fields.length; i++) {
            station |= fields[i].equals(validation.optString("stationNumber"));
        }
        if (account.isEmpty() || !fields[0].equals(validation.optString("password")) || !station) {
            return new JSONObject().put("return_value", -104);
        }
        JSONObject context = new JSONObject().put("sessionId", UUID.randomUUID().toString())
                .put("persId", user).put("locale", "de_DE")
                .put("client", validation.optString("client")).put("station", validation.optString("stationNumber"));
        sessions.put(context.getString("sessionId"), user);
        return new JSONObject().put("return_value", 0).put("sessionContext", context);
    }

    private void webstartFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(CLIENTS.length());
        Path file = webstart.resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, name.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/java-archive",
                Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
