package com.prilerix.hmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** H1: the backend started by backend.sh reports a ready HMI schema on the Oracle stand-in. */
class HmiHealthIT {

  @Test
  void healthReportsReadyOracleSchema() throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://localhost:8080/backend/health")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode());
    JSONObject health = new JSONObject(response.body());
    assertTrue(health.getBoolean("ready"));
    assertEquals("ORACLE", health.getString("databaseKind"));
    assertEquals("READY", health.getString("initializationPhase"));
    assertEquals("/backend/api/hmi/v1/security/login", health.getString("authEndpoint"));
  }
}
