/*
 * Tests HmiWorkplaceManifest.fetch against a local HTTP server that serves a given JNLP text under
 * /mes/webstart/clients. Each test gets a fresh server on a free port, and origin holds its
 * address so the JNLP texts can use absolute URLs.
 */
package com.prilerix.hmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HmiWorkplaceManifestTest {

  private HttpServer server;
  private String origin;

  @BeforeEach
  void start() throws Exception {
    // Port 0 lets the system pick a free port; origin is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    origin = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  private URL serve(String name, String jnlp) throws Exception {
    server.createContext("/mes/webstart/clients/" + name, exchange -> {
      byte[] body = jnlp.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    return new URL(origin + "/mes/webstart/clients/" + name);
  }

  /**
   * One JAR href is relative and one absolute under the same origin; both must end up in jars by
   * file name and be rewritten to jars/ under the proxy codebase, with no trace of the origin
   * left.
   */
  @Test
  void collectsJarsAndPointsThemAtTheProxy() throws Exception {
    URL jnlp = serve("Workplace.jnlp", "<jnlp codebase=\"" + origin + "/mes/webstart/clients\""
        + " href=\"Workplace.jnlp\"><resources><jar href=\"workplace.jar\" main=\"true\"/>"
        + "<jar href=\"" + origin + "/mes/webstart/clients/lib-1.0.jar\"/></resources></jnlp>");

    HmiWorkplaceManifest manifest = HmiWorkplaceManifest.fetch(jnlp, origin + "/mes");

    assertEquals(Set.of("workplace.jar", "lib-1.0.jar"), manifest.jars);
    assertTrue(manifest.rewritten.contains("codebase=\"/backend/api/hmi/v1/cheerpj/workplace/\""));
    assertTrue(manifest.rewritten.contains("href=\"jars/workplace.jar\""));
    assertTrue(manifest.rewritten.contains("href=\"jars/lib-1.0.jar\""));
    assertFalse(manifest.rewritten.contains(origin));
  }

  /**
   * A relative href that climbs out of webstart/clients with ../.. must make fetch throw.
   */
  @Test
  void rejectsJarOutsideWebstartClients() throws Exception {
    URL jnlp = serve("Other.jnlp", "<jnlp codebase=\"" + origin + "/mes/webstart/clients/\">"
        + "<resources><jar href=\"../../lib/evil.jar\"/></resources></jnlp>");

    assertThrows(Exception.class, () -> HmiWorkplaceManifest.fetch(jnlp, origin + "/mes"));
  }
}
