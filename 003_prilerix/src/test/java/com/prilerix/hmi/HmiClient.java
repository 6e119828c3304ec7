/*
 * Wraps java.net.http for the integration tests: each instance keeps its own cookies, so one
 * instance is one session, and its csrf field goes out with every request. login creates an
 * instance and stores the token from the login answer; send, get and ok then call paths under
 * BASE, with ok turning any non-200 into an AssertionError and parsing the JSON answer.
 * codeFromLog reads codes the backend printed to the server log.
 */
package com.prilerix.hmi;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/** A browser-like HMI client: a session cookie from security/login and its CSRF token on writes. */
final class HmiClient {
  static final String BASE = "http://localhost:8080/backend/api/hmi/v1/";
  static final Path SERVER_LOG = Path.of("target/payara5/glassfish/domains/domain1/logs/server.log");

  /**
   * HTTP/1.1 with a cookie manager per client, so the session cookie from login stays with this
   * instance.
   */
  final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
      .cookieHandler(new CookieManager()).build();
  /**
   * Empty until login; tests overwrite it to send wrong tokens.
   */
  String csrf = "";

  /** Logs in through IMSAPI (the MES stand-in) and keeps the session. */
  static HmiClient login(String user, String password, String station) throws Exception {
    HmiClient client = new HmiClient();
    HttpResponse<String> answer = client.send("POST", "security/login", new JSONObject().put("username", user)
        .put("password", password).put("station", station).toString());
    if (answer.statusCode() != 200) throw new AssertionError("login " + user + ": " + answer.body());
    client.csrf = new JSONObject(answer.body()).getString("csrf");
    return client;
  }

  /**
   * Always sends the JSON content type and the current CSRF token, even on GET; extra headers come
   * as name and value pairs, and an odd count fails with an index error.
   */
  HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
        .header("Content-Type", "application/json").header("X-CSRF-Token", csrf)
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body));
    for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  HttpResponse<String> get(String path) throws Exception {
    return send("GET", path, null);
  }

  /** Sends the request, expects HTTP 200 and returns the JSON answer. */
  Object ok(String method, String path, Object body) throws Exception {
    HttpResponse<String> answer = send(method, path, body == null ? null : body.toString());
    if (answer.statusCode() != 200) throw new AssertionError(method + " " + path + ": " + answer.statusCode() + " " + answer.body());
    // The trimmed body is parsed as an array when it starts with [, else as an object; callers
    // cast the result.
    String text = answer.body().trim();
    return text.startsWith("[") ? new org.json.JSONArray(text) : new JSONObject(text);
  }

  /** The last code of the given kind that the backend printed to server.log. */
  static String codeFromLog(String label) throws Exception {
    // Matches the label, a parenthesized part and a colon before the code, so LABEL (x): ab-12
    // yields ab-12; the loop keeps the last match, and null means there was none.
    Matcher m = Pattern.compile(Pattern.quote(label) + " \\([^)]*\\): ([A-Za-z0-9_-]+)").matcher(Files.readString(SERVER_LOG));
    String code = null;
    while (m.find()) code = m.group(1);
    return code;
  }
}
