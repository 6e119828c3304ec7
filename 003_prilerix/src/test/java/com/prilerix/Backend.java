package com.prilerix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The backend started by backend.sh, as its HTTP clients reach it, and its Oracle stand-in. */
public final class Backend {
    /**
     * Fixed host, port and context root of the backend that backend.sh starts.
     */
    public static final String API = "http://localhost:8080/backend/api/";
    /**
     * Pinned to HTTP/1.1 because the JDK client otherwise tries an HTTP/2 upgrade on plain http.
     */
    public static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private Backend() {
    }

    public static HttpResponse<String> post(String path, String json) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(API + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static Connection database() throws SQLException {
        // H2 over TCP in Oracle mode. Each call opens a new connection that the caller must close.
        return DriverManager.getConnection("jdbc:h2:tcp://localhost:9092/mes;MODE=Oracle", "mes", "mes");
    }

    /** The first column of the first row of a query with the given parameters. */
    public static Object scalar(String sql, Object... parameters) throws SQLException {
        try (Connection c = database(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1.
                ps.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Null when the query returns no row. count needs a row, since it unboxes the
                // result.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    public static long count(String sql, Object... parameters) throws SQLException {
        return ((Number) scalar(sql, parameters)).longValue();
    }

    /** Runs a command (backend.sh, asadmin) from the backend's module folder and expects exit code 0. */
    public static void run(String... command) throws Exception {
        // inheritIO sends the command's output to the build log. Relative paths resolve against
        // the test's working directory.
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
