/*
 * Drives the HMI REST API end to end against a running backend, the way a browser would, through
 * three shared sessions opened once in logins and through extra clients wherever a test must
 * change or end its own session. Tests run in their Order values and depend on each other: order 1
 * creates the first administrator, order 2 grants the designer and operator their roles, and later
 * tests rely on those grants. They also rely on the widget ids that draft puts into every new
 * template. The helpers widgets, page and draft build request bodies and create pages and draft
 * templates as the designer. The last test stops the database and redeploys the backend, then
 * brings it back.
 */
package com.prilerix.hmi;

import static com.prilerix.Backend.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The HMI API as a browser client uses it against the backend started by backend.sh. The first
 * administrator comes from security/bootstrap, every other role from the admin API.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HmiApiIT {
  /**
   * Sessions logged in once before any test and shared by all of them; each is its own HmiClient
   * with its own cookie store and CSRF token, so their sessions never mix.
   */
  static HmiClient admin;
  static HmiClient designer;
  static HmiClient operator;

  /**
   * Logs in all three before order 1 runs, that is before the first administrator exists and
   * before any role is granted; later tests check that grants made afterwards take effect on these
   * already open sessions.
   */
  @BeforeAll
  static void logins() throws Exception {
    admin = HmiClient.login("admin", "admin-pw", "ST-100");
    designer = HmiClient.login("designer", "designer-pw", "ST-100");
    operator = HmiClient.login("operator", "operator-pw", "ST-100");
  }

  /**
   * Builds a layout body from type and id pairs, type first: widget n gets x 0 for even n and 6
   * for odd n, y 2n, and a size of 6 by 3. For example widgets("a", "s", "b", "c") yields s at x
   * 0, y 0 and c at x 6, y 2. An odd number of arguments fails with an index error on the missing
   * id.
   */
  static String widgets(String... typesAndIds) {
    JSONArray widgets = new JSONArray();
    for (int i = 0; i < typesAndIds.length; i += 2) {
      widgets.put(new JSONObject().put("id", typesAndIds[i + 1]).put("type", typesAndIds[i])
          .put("x", (i / 2 % 2) * 6).put("y", i).put("w", 6).put("h", 3));
    }
    return new JSONObject().put("widgets", widgets).toString();
  }

  /**
   * Creates a page as the designer, titled by its key in menu group Produktion, and returns the
   * new id. A null parent is sent as JSONObject.NULL because org.json drops a key put with plain
   * null, so the body always carries parentPageId.
   */
  static String page(String key, String parent) throws Exception {
    return ((JSONObject) designer.ok("POST", "pages", new JSONObject().put("key", key).put("title", key)
        .put("menuGroup", "Produktion").put("parentPageId", parent == null ? JSONObject.NULL : parent))).getString("id");
  }

  /**
   * Creates a draft template on the page with a station-status widget with id status and a script
   * widget with id code; later tests count on exactly these two widgets and on status coming
   * first.
   */
  static String draft(String pageId) throws Exception {
    return ((JSONObject) designer.ok("POST", "pages/" + pageId + "/templates",
        widgets("mes.station-status", "status", "ui.script", "code"))).getString("id");
  }

  /**
   * The admin session starts before any administrator exists. A wrong setup code must be refused
   * with 403 before the real one, read from the server log, binds the admin login to person 501
   * and ends bootstrap mode.
   */
  @Test @Order(1)
  void firstAdministratorWithSetupCodeFromServerLog() throws Exception {
    assertTrue(((JSONObject) admin.ok("GET", "security/bootstrap", null)).getBoolean("bootstrapRequired"));
    assertEquals(403, admin.send("POST", "security/bootstrap", "{\"persId\":\"501\",\"setupCode\":\"falsch\"}").statusCode());
    // codeFromLog returns the newest matching log line, so a code printed by an earlier backend
    // start does not win.
    String code = HmiClient.codeFromLog("HMI FIRST ADMIN SETUP CODE");
    admin.ok("POST", "security/bootstrap", new JSONObject().put("persId", "501").put("setupCode", code));
    assertFalse(((JSONObject) admin.ok("GET", "security/bootstrap", null)).getBoolean("bootstrapRequired"));
    assertTrue(((JSONObject) admin.ok("GET", "security/csrf", null)).getBoolean("admin"));
  }

  /**
   * Sets up the rights later tests rely on: person 502, found by the search dor, gets
   * hmi-publisher directly and designer and script-editor rights through the group designers, and
   * the operator login is bound to person 503, which gets hmi-workplace and no group.
   */
  @Test @Order(2)
  void adminGrantsRolesThroughGroupsAndPersons() throws Exception {
    JSONArray people = (JSONArray) admin.ok("GET", "admin/people?q=dor", null);
    assertEquals("502", people.getJSONObject(0).getString("persId"));
    admin.ok("POST", "admin/roles", new JSONObject().put("key", "line-lead").put("description", "Linienleitung"));
    assertTrue(admin.get("admin/roles").body().contains("\"key\":\"line-lead\""));
    admin.ok("POST", "admin/groups", new JSONObject().put("key", "designers").put("description", "Designer"));
    admin.ok("PUT", "admin/groups/designers/roles", new JSONObject().put("roles", new JSONArray().put("hmi-designer").put("hmi-script-editor")));
    assertEquals(2, ((JSONArray) admin.ok("GET", "admin/groups/designers/roles", null)).length());
    admin.ok("PUT", "admin/people/502/assignments", new JSONObject().put("roles", new JSONArray().put("hmi-publisher"))
        .put("groups", new JSONArray().put("designers")));
    // Binds the operator login to person 503 before that person gets a role.
    admin.ok("PUT", "admin/logins/operator/person", new JSONObject().put("persId", "503"));
    admin.ok("PUT", "admin/people/503/assignments", new JSONObject().put("roles", new JSONArray().put("hmi-workplace"))
        .put("groups", new JSONArray()));
    JSONObject assigned = (JSONObject) admin.ok("GET", "admin/people/502/assignments", null);
    assertEquals("designers", assigned.getJSONArray("groups").getString(0));
    assertEquals("designer", assigned.getJSONArray("logins").getString(0));
    // The designer session was opened before these grants, yet its flags must already show all
    // three rights and no admin right.
    JSONObject roles = (JSONObject) designer.ok("GET", "security/csrf", null);
    assertTrue(roles.getBoolean("designer") && roles.getBoolean("publisher") && roles.getBoolean("scriptEditor"));
    assertFalse(roles.getBoolean("admin"));
  }

  /**
   * Uses a separate operator session so that logging it out leaves the shared operator client
   * usable for later tests.
   */
  @Test @Order(3)
  void loginCsrfAndLogoutThroughImsapi() throws Exception {
    HmiClient session = HmiClient.login("operator", "operator-pw", "ST-100");
    assertEquals(session.csrf, ((JSONObject) session.ok("GET", "security/csrf", null)).getString("csrf"));
    // A wrong password and a valid password at station ST-300 must both fail with 401, each on a
    // fresh client without a session.
    assertEquals(401, new HmiClient().send("POST", "security/login",
        "{\"username\":\"operator\",\"password\":\"falsch\",\"station\":\"ST-100\"}").statusCode());
    assertEquals(401, new HmiClient().send("POST", "security/login",
        "{\"username\":\"operator\",\"password\":\"operator-pw\",\"station\":\"ST-300\"}").statusCode());
    session.ok("POST", "security/logout", null);
    // After logout the same cookie no longer grants access.
    assertEquals(401, session.get("security/csrf").statusCode());
  }

  /**
   * Both widget types used by draft must be in the catalogue, and the role list must name the
   * workplace and admin roles.
   */
  @Test @Order(4)
  void widgetCatalogueAndRoleNames() throws Exception {
    String catalogue = designer.get("widgets").body();
    assertTrue(catalogue.contains("\"type\":\"mes.station-status\"") && catalogue.contains("\"type\":\"ui.script\""));
    JSONArray roles = (JSONArray) designer.ok("GET", "roles", null);
    assertTrue(roles.toString().contains("\"key\":\"hmi-workplace\"") && roles.toString().contains("\"key\":\"hmi-admin\""));
  }

  /**
   * Builds a parent, a child and a page visible only to hmi-designer, then renames menu group
   * Produktion to Fertigung for every page at once. The count is checked as at least 3 because the
   * three pages made here sit in Produktion and any other page there is counted too. The operator,
   * who holds hmi-workplace, must see the child but not the designer-only page.
   */
  @Test @Order(5)
  void pagesCreateUpdateRenameRootAndVisibility() throws Exception {
    String parent = page("h4-parent", null);
    String child = page("h4-child", parent);
    String hidden = page("h4-hidden", null);
    designer.ok("PUT", "pages/" + child, new JSONObject().put("title", "Kind").put("menuGroup", "Produktion")
        .put("parentPageId", parent).put("order", 2).put("visibleToRoles", new JSONArray().put("hmi-workplace")));
    designer.ok("PUT", "pages/" + hidden, new JSONObject().put("title", "Geheim").put("menuGroup", "Produktion")
        .put("visibleToRoles", new JSONArray().put("hmi-designer")));
    assertTrue(((JSONObject) designer.ok("PUT", "navigation/root", new JSONObject().put("previous", "Produktion")
        .put("next", "Fertigung"))).getInt("updatedPages") >= 3);
    String designerView = designer.get("pages").body();
    assertTrue(designerView.contains("\"title\":\"Kind\"") && designerView.contains("\"title\":\"Geheim\""));
    assertTrue(designerView.contains("\"menuGroup\":\"Fertigung\""));
    String operatorView = operator.get("pages").body();
    assertTrue(operatorView.contains("\"title\":\"Kind\""));
    assertFalse(operatorView.contains("\"title\":\"Geheim\""));
  }

  /**
   * Walks one page through the template life cycle: the draft is replaced by a three-widget layout
   * and stays DRAFT until published. A published template assigned to station ST-100 must not be
   * archived (409), whereas a second published template without an assignment can be. The version
   * list is expected newest first, so index 0 is the archived second template and index 1 the
   * first.
   */
  @Test @Order(6)
  void templatesDraftPublishAssignArchive() throws Exception {
    String pageId = page("h5-page", null);
    String first = draft(pageId);
    designer.ok("PUT", "templates/" + first, widgets("mes.station-status", "status", "ui.script", "code", "mes.station-status", "extra"));
    JSONObject stored = (JSONObject) designer.ok("GET", "templates/" + first, null);
    assertEquals(3, stored.getJSONObject("layout").getJSONArray("widgets").length());
    assertEquals("DRAFT", stored.getString("status"));
    designer.ok("POST", "templates/" + first + "/publish", null);
    designer.ok("POST", "assignments", new JSONObject().put("pageId", pageId).put("templateId", first)
        .put("scopeType", "STATION").put("scopeId", "ST-100"));
    assertEquals(409, designer.send("POST", "templates/" + first + "/archive", null).statusCode());
    String second = draft(pageId);
    designer.ok("POST", "templates/" + second + "/publish", null);
    designer.ok("POST", "templates/" + second + "/archive", null);
    JSONArray versions = (JSONArray) designer.ok("GET", "pages/" + pageId + "/templates", null);
    assertEquals("ARCHIVED", versions.getJSONObject(0).getString("status"));
    assertEquals("PUBLISHED", versions.getJSONObject(1).getString("status"));
  }

  /**
   * The operator's effective page at ST-100 must resolve to the template just published, with
   * draft's two widgets. A personal override for widget status then changes its position and size
   * in the effective layout, which still names its source as originalTemplateId.
   */
  @Test @Order(7)
  void effectivePageAndPersonalLayout() throws Exception {
    String pageId = page("h6-page", null);
    String template = draft(pageId);
    designer.ok("POST", "templates/" + template + "/publish", null);
    JSONObject effective = (JSONObject) operator.ok("GET", "pages/" + pageId + "/effective?station=ST-100", null);
    assertEquals(template, effective.getString("templateId"));
    assertEquals(2, effective.getJSONObject("layout").getJSONArray("widgets").length());
    operator.ok("PUT", "pages/" + pageId + "/layout", new JSONObject().put("station", "ST-100")
        .put("overrides", new JSONObject().put("status", new JSONObject().put("x", 2).put("y", 5).put("w", 4).put("h", 2))));
    // Index 0 is widget status, since draft lists it first.
    JSONObject status = ((JSONObject) operator.ok("GET", "pages/" + pageId + "/effective?station=ST-100", null))
        .getJSONObject("layout").getJSONArray("widgets").getJSONObject(0);
    assertEquals(2, status.getInt("x"));
    assertEquals(4, status.getInt("w"));
    assertEquals(template, ((JSONObject) operator.ok("GET", "pages/" + pageId + "/effective?station=ST-100", null))
        .getString("originalTemplateId"));
  }

  /**
   * Merges preferences from two sources: the operator's own theme and font scale, and the contrast
   * of group shift-a, which the admin fills and then adds the operator to. The effective page,
   * asked for without a station, must carry values from both.
   */
  @Test @Order(8)
  void userAndGroupPreferencesReachTheEffectivePage() throws Exception {
    operator.ok("PUT", "preferences", new JSONObject().put("theme", "dark").put("fontScale", 1.25));
    assertEquals("dark", ((JSONObject) operator.ok("GET", "preferences", null)).getString("theme"));
    admin.ok("PUT", "groups/shift-a/preferences", new JSONObject().put("contrast", "high").put("accent", "#00aa00"));
    admin.ok("PUT", "groups/shift-a/members/operator", null);
    String pageId = page("h7-page", null);
    designer.ok("POST", "templates/" + draft(pageId) + "/publish", null);
    JSONObject preferences = ((JSONObject) operator.ok("GET", "pages/" + pageId + "/effective", null)).getJSONObject("preferences");
    assertEquals("high", preferences.getString("contrast"));
    assertEquals("dark", preferences.getString("theme"));
    assertEquals(1.25, preferences.getDouble("fontScale"));
  }

  /**
   * Edits a single widget of a draft under a checkout lock, with the token from a fresh checkout
   * before each write. Checking in a 6-high widget makes version 2, the history lists it first
   * with its note, and restoring revision 1 brings back the height 3 that widgets gave it. After
   * release a different user, the admin, can check the widget out.
   */
  @Test @Order(9)
  void widgetRevisionsCheckoutCheckinHistoryRestoreRelease() throws Exception {
    String template = draft(page("h9-page", null));
    String path = "widget-revisions/" + template + "/status/";
    String token = ((JSONObject) designer.ok("POST", path + "checkout", null)).getString("token");
    JSONObject taller = new JSONObject().put("id", "status").put("type", "mes.station-status").put("x", 0).put("y", 0).put("w", 6).put("h", 6);
    assertEquals(2, ((JSONObject) designer.ok("POST", path + "checkin", new JSONObject().put("token", token)
        .put("note", "hoeher").put("widget", taller))).getInt("version"));
    JSONArray history = (JSONArray) designer.ok("GET", path + "history", null);
    assertEquals(2, history.length());
    assertEquals("hoeher", history.getJSONObject(0).getString("note"));
    token = ((JSONObject) designer.ok("POST", path + "checkout", null)).getString("token");
    assertEquals(3, ((JSONObject) designer.ok("POST", path + "restore", new JSONObject().put("token", token)
        .put("revision", 1))).getJSONObject("widget").getInt("h"));
    token = ((JSONObject) designer.ok("POST", path + "checkout", null)).getString("token");
    designer.ok("POST", path + "release", new JSONObject().put("token", token));
    assertEquals(200, admin.send("POST", path + "checkout", null).statusCode());
  }

  /**
   * Design revisions carry an expected revision number: 0 creates the first, 1 the second, and
   * repeating 1 once revision 2 exists is refused with 409. design.put changes the same object, so
   * the refused request also carries the name Nacht 2.
   */
  @Test @Order(10)
  void designsCheckInHistoryPublish() throws Exception {
    JSONObject design = new JSONObject().put("format", "mimevex.design").put("version", 1).put("name", "Nacht")
        .put("baseTheme", "dark").put("tokens", new JSONObject().put("--bg", "#101010").put("--text", "#f0f0f0"));
    designer.ok("POST", "designs/nacht/revisions", new JSONObject().put("design", design).put("expectedRevision", 0));
    String second = ((JSONObject) designer.ok("POST", "designs/nacht/revisions", new JSONObject()
        .put("design", design.put("name", "Nacht 2")).put("expectedRevision", 1).put("note", "heller"))).getString("id");
    assertEquals(409, designer.send("POST", "designs/nacht/revisions", new JSONObject().put("design", design)
        .put("expectedRevision", 1).toString()).statusCode());
    JSONObject history = (JSONObject) designer.ok("GET", "designs/nacht", null);
    assertEquals(2, history.getJSONArray("revisions").length());
    // Publishing the second revision makes Nacht 2 the first entry of the design list the operator
    // reads.
    designer.ok("POST", "designs/nacht/publish", new JSONObject().put("revisionId", second).put("expectedPublishedId", ""));
    JSONArray published = (JSONArray) operator.ok("GET", "designs", null);
    assertEquals("Nacht 2", published.getJSONObject(0).getString("name"));
  }

  /**
   * The stylesheet endpoint returns the built-in original and, if present, the published id, which
   * is passed back as expectedPublishedId when publishing. A draft is stored, read back unchanged
   * and published, after which it is the published CSS; the operator gets 403 on reading it.
   */
  @Test @Order(11)
  void iosStylesOriginalDraftVersionPublish() throws Exception {
    JSONObject styles = (JSONObject) designer.ok("GET", "styles/ios", null);
    assertTrue(styles.getString("original").contains(".hmi-widget"));
    String expected = styles.optString("publishedId", "");
    String id = ((JSONObject) designer.ok("POST", "styles/ios/drafts", new JSONObject().put("css", ".hmi-page { padding: 8px; }"))).getString("id");
    assertEquals(".hmi-page { padding: 8px; }", ((JSONObject) designer.ok("GET", "styles/ios/" + id, null)).getString("css"));
    designer.ok("POST", "styles/ios/" + id + "/publish", new JSONObject().put("expectedPublishedId", expected));
    assertEquals(".hmi-page { padding: 8px; }", ((JSONObject) designer.ok("GET", "styles/ios", null)).getString("published"));
    assertEquals(403, operator.get("styles/ios").statusCode());
  }

  /**
   * Builds a small PNG in memory: the fixed signature, then the chunks IHDR, IDAT and IEND, each
   * written as a length, the type, the body and a CRC32 over type and body;
   * DataOutputStream.writeInt writes both numbers big-endian.
   */
  static byte[] png() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    Deflater deflater = new Deflater();
    deflater.setInput(new byte[] {0, (byte) 255, 0, 0});
    deflater.finish();
    // The deflated data fits in 64 bytes; copyOf trims the buffer to the count deflate returns, so
    // IDAT's length matches its body.
    byte[] pixels = new byte[64];
    pixels = java.util.Arrays.copyOf(pixels, deflater.deflate(pixels));
    for (Object[] chunk : new Object[][] {{"IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0}},
        {"IDAT", pixels}, {"IEND", new byte[0]}}) {
      byte[] type = ((String) chunk[0]).getBytes(StandardCharsets.US_ASCII), body = (byte[]) chunk[1];
      CRC32 crc = new CRC32();
      crc.update(type);
      crc.update(body);
      data.writeInt(body.length);
      data.write(type);
      data.write(body);
      // getValue holds the unsigned CRC in a long; the cast keeps its low 32 bits, which is what
      // writeInt needs.
      data.writeInt((int) crc.getValue());
    }
    return out.toByteArray();
  }

  /**
   * Uploads the PNG as base64 and fetches it back as the operator. The fetch uses the raw
   * HttpClient with a byte-array handler, since send decodes bodies as text, which would not
   * return binary data intact; the bytes must match exactly. A different base64 payload declared
   * as image/png is refused with 400.
   */
  @Test @Order(12)
  void assetsUploadAndServeImage() throws Exception {
    byte[] image = png();
    String id = ((JSONObject) designer.ok("POST", "assets", new JSONObject().put("mime", "image/png").put("name", "dot.png")
        .put("base64", Base64.getEncoder().encodeToString(image)))).getString("id");
    HttpResponse<byte[]> served = operator.http.send(java.net.http.HttpRequest.newBuilder(
        java.net.URI.create(HmiClient.BASE + "assets/" + id)).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, served.statusCode());
    assertEquals("image/png", served.headers().firstValue("Content-Type").orElse(""));
    assertTrue(java.util.Arrays.equals(image, served.body()));
    assertEquals(400, designer.send("POST", "assets", "{\"mime\":\"image/png\",\"base64\":\"PHN2Zz4=\"}").statusCode());
  }

  /**
   * Legacy data for station ST-100: the station list includes ST-300, the operator gets two
   * contacts, and the user list is refused to the operator but returns three entries to the
   * designer.
   */
  @Test @Order(13)
  void legacyWidgetDataForStation() throws Exception {
    JSONArray stations = (JSONArray) operator.ok("GET", "legacy/stations?station=ST-100", null);
    assertTrue(stations.toString().contains("ST-300"));
    assertEquals(2, ((JSONArray) operator.ok("GET", "legacy/contacts?station=ST-100", null)).length());
    assertEquals(403, operator.get("legacy/users?station=ST-100").statusCode());
    assertEquals(3, ((JSONArray) designer.ok("GET", "legacy/users?station=ST-100", null)).length());
  }

  /**
   * Saving transport settings writes JVM options through the server's asadmin tool and reports
   * that a restart is needed. The test lists the options with the same tool; redirectErrorStream
   * merges its error output, so all of it appears in the failure message, and exit code 0 is
   * required before the options are checked.
   */
  @Test @Order(15)
  void transportWritesJvmOptionsThroughAsadmin() throws Exception {
    JSONObject saved = (JSONObject) admin.ok("POST", "system/transport", new JSONObject().put("allowInsecure", true).put("allowImsapiHttp", true));
    assertTrue(saved.getBoolean("restartRequired"));
    Process list = new ProcessBuilder("target/payara5/bin/asadmin", "list-jvm-options").redirectErrorStream(true).start();
    // Reading the output before waitFor keeps the tool from blocking on a full pipe.
    String options = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, list.waitFor());
    assertTrue(options.contains("-Dhmi.allow.insecure=true") && options.contains("-Dhmi.imsapi.allowHttp=true"), options);
    assertTrue(((JSONObject) admin.ok("GET", "system/transport", null)).getBoolean("allowInsecure"));
  }

  /**
   * The Workplace JNLP setting is reported by file name only, the last path segment Workplace.jnlp
   * of the saved URL, and a URL on another host is refused with 400.
   */
  @Test @Order(16)
  void workplaceJnlpSetting() throws Exception {
    assertEquals("Workplace.jnlp", ((JSONObject) admin.ok("GET", "system/workplace", null)).getString("jnlpFile"));
    JSONObject saved = (JSONObject) admin.ok("POST", "system/workplace",
        new JSONObject().put("jnlpUrl", "http://localhost:8070/mes/webstart/clients/Workplace.jnlp"));
    assertEquals("Workplace.jnlp", saved.getString("jnlpFile"));
    assertEquals(400, admin.send("POST", "system/workplace", "{\"jnlpUrl\":\"http://example.org/evil.jnlp\"}").statusCode());
  }

  /**
   * Fetches the Workplace manifest and JARs through the backend proxy as the operator; the
   * manifest's codebase and JAR hrefs must point into the proxy path. Range support is checked
   * against the full size: bytes=0-9 returns 206 with Content-Range bytes 0-9/size and a body
   * starting with the ZIP signature PK, HEAD reports the same length, and a range starting at
   * size, for example bytes=1000- for a 1000-byte JAR, lies past the end and gets 416.
   */
  @Test @Order(17)
  void workplaceManifestAndJarsThroughTheProxy() throws Exception {
    HttpResponse<String> manifest = operator.get("cheerpj/workplace/manifest.jnlp");
    assertEquals(200, manifest.statusCode());
    assertEquals("application/x-java-jnlp-file", manifest.headers().firstValue("Content-Type").orElse(""));
    assertTrue(manifest.body().contains("codebase=\"/backend/api/hmi/v1/cheerpj/workplace/\""));
    assertTrue(manifest.body().contains("href=\"jars/workplace.jar\""));
    String jar = "cheerpj/workplace/jars/workplace.jar";
    HttpResponse<String> whole = operator.get(jar);
    assertEquals(200, whole.statusCode());
    long size = Long.parseLong(whole.headers().firstValue("Content-Length").orElse("0"));
    assertTrue(size > 10);
    HttpResponse<String> part = operator.send("GET", jar, null, "Range", "bytes=0-9");
    assertEquals(206, part.statusCode());
    assertEquals("bytes 0-9/" + size, part.headers().firstValue("Content-Range").orElse(""));
    assertTrue(part.body().startsWith("PK"));
    HttpResponse<String> head = operator.send("HEAD", jar, null);
    assertEquals(200, head.statusCode());
    assertEquals(String.valueOf(size), head.headers().firstValue("Content-Length").orElse(""));
    assertEquals(416, operator.send("GET", jar, null, "Range", "bytes=" + size + "-").statusCode());
    // Only JARs named in the manifest are served, and the designer gets 403 on the manifest.
    assertEquals(404, operator.get("cheerpj/workplace/jars/unlisted.jar").statusCode());
    assertEquals(403, designer.get("cheerpj/workplace/manifest.jnlp").statusCode());
    // Counts the cached JARs, then fetches manifest and JAR again; the count must not change, so a
    // new manifest fetch replaces the cached JAR instead of adding a copy.
    long cached = cachedJars();
    assertEquals(200, operator.get("cheerpj/workplace/manifest.jnlp").statusCode());
    assertEquals(200, operator.get(jar).statusCode());
    assertEquals(cached, cachedJars(), "the new manifest generation replaces the cached JAR");
  }

  /** The JARs in the proxy's cache folders, which the backend makes in the temp directory of this machine. */
  static long cachedJars() throws Exception {
    long jars = 0;
    // Sums the .jar files over every matching folder in the system temp directory, giving 0 when
    // there is none; try-with-resources closes each directory stream.
    try (DirectoryStream<Path> folders = Files.newDirectoryStream(Path.of(System.getProperty("java.io.tmpdir")),
        "mimevex-cheerpj-jars-*")) {
      for (Path folder : folders) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.jar")) {
          for (Path ignored : files) jars++;
        }
      }
    }
    return jars;
  }

  /**
   * Calls a MES action as the operator with business fields only; the backend adds the session
   * context, so the result names the session's user operator and echoes ST-100, and the answer
   * must not reveal the context or the session id. Writing state for ST-200 and calling regLogout
   * are refused with 403, and a body bringing its own sessionContext is refused with 400.
   */
  @Test @Order(18)
  void mesActionsWithTheSessionContext() throws Exception {
    JSONObject answer = (JSONObject) operator.ok("POST", "mes/actions/trGetStationSetting",
        new JSONObject().put("stationNumber", "ST-100").put("stationSettingResultKeys", new JSONArray().put("WORKORDER_NUMBER")));
    JSONObject result = answer.getJSONObject("result");
    assertEquals(0, result.getInt("return_value"));
    assertEquals("operator", result.getString("user"));
    assertEquals("ST-100", result.getJSONObject("request").getString("stationNumber"));
    assertFalse(answer.toString().contains("sessionContext") || answer.toString().contains("sessionId"));
    assertEquals(403, operator.send("POST", "mes/actions/trUploadState", "{\"stationNumber\":\"ST-200\",\"stationState\":1}").statusCode());
    assertEquals(403, operator.send("POST", "mes/actions/regLogout", "{}").statusCode());
    assertEquals(400, operator.send("POST", "mes/actions/trGetStationSetting", "{\"sessionContext\":{}}").statusCode());
  }

  /**
   * A client without any cookie must get 401 on every listed path, bootstrap state and assets
   * included; the path is the assertion message, so a failure names it.
   */
  @Test @Order(20)
  void noSessionAnswers401() throws Exception {
    HmiClient anonymous = new HmiClient();
    for (String path : new String[] {"pages", "preferences", "admin/roles", "diagnostics", "cheerpj/workplace/manifest.jnlp",
        "security/bootstrap", "assets/00000000-0000-0000-0000-000000000000"}) {
      assertEquals(401, anonymous.get(path).statusCode(), path);
    }
    assertEquals(401, anonymous.send("POST", "mes/actions/trGetStationSetting", "{}").statusCode());
  }

  /**
   * Uses its own designer session, so changing csrf leaves the shared designer client intact. An
   * empty token and one with an extra character are refused with 403 for POST and PUT, and even
   * the right token is refused when the request carries a foreign Origin header, passed through
   * send's extra header pairs.
   */
  @Test @Order(21)
  void missingOrWrongCsrfTokenAnswers403() throws Exception {
    String body = new JSONObject().put("key", "csrf-page").put("title", "x").toString();
    HmiClient noToken = HmiClient.login("designer", "designer-pw", "ST-100");
    String token = noToken.csrf;
    noToken.csrf = "";
    assertEquals(403, noToken.send("POST", "pages", body).statusCode());
    noToken.csrf = token + "x";
    assertEquals(403, noToken.send("POST", "pages", body).statusCode());
    assertEquals(403, noToken.send("PUT", "preferences", "{\"theme\":\"dark\"}").statusCode());
    noToken.csrf = token;
    assertEquals(403, noToken.send("POST", "pages", body, "Origin", "http://evil.example").statusCode());
  }

  /**
   * Each call comes from a logged-in user without the needed role: the operator for pages, admin,
   * diagnostics and style drafts, the designer for group preferences.
   */
  @Test @Order(22)
  void missingRoleAnswers403() throws Exception {
    assertEquals(403, operator.send("POST", "pages", "{\"key\":\"op\",\"title\":\"op\"}").statusCode());
    assertEquals(403, operator.get("admin/roles").statusCode());
    assertEquals(403, operator.get("diagnostics").statusCode());
    assertEquals(403, operator.send("POST", "styles/ios/drafts", "{\"css\":\"a { color: #000000; }\"}").statusCode());
    assertEquals(403, designer.send("PUT", "groups/shift-a/preferences", "{\"theme\":\"dark\"}").statusCode());
  }

  /**
   * Each body must be refused with 400: an unknown widget type, a widget at x 10 with width 4 and
   * no y or h, theme pink, font scale 3, a design token named --evil, and CSS containing url().
   */
  @Test @Order(23)
  void invalidInputAnswers400() throws Exception {
    String pageId = page("invalid-page", null);
    assertEquals(400, designer.send("POST", "pages/" + pageId + "/templates", widgets("no.such-widget", "x")).statusCode());
    assertEquals(400, designer.send("POST", "pages/" + pageId + "/templates", "{\"widgets\":[{\"id\":\"w\","
        + "\"type\":\"mes.station-status\",\"x\":10,\"w\":4}]}").statusCode());
    assertEquals(400, operator.send("PUT", "preferences", "{\"theme\":\"pink\"}").statusCode());
    assertEquals(400, operator.send("PUT", "preferences", "{\"fontScale\":3}").statusCode());
    assertEquals(400, designer.send("POST", "designs/bad/revisions", new JSONObject().put("expectedRevision", 0)
        .put("design", new JSONObject().put("format", "mimevex.design").put("version", 1).put("name", "x")
            .put("baseTheme", "ios").put("tokens", new JSONObject().put("--evil", "#000000"))).toString()).statusCode());
    assertEquals(400, designer.send("POST", "styles/ios/drafts", "{\"css\":\"body { background: url(x.png); }\"}").statusCode());
  }

  /**
   * Publishing an already published template is a conflict, and so is a check-in by the admin with
   * the token of the designer's checkout.
   */
  @Test @Order(24)
  void conflictsAnswer409() throws Exception {
    String template = draft(page("conflict-page", null));
    designer.ok("POST", "templates/" + template + "/publish", null);
    assertEquals(409, designer.send("POST", "templates/" + template + "/publish", null).statusCode());
    String other = draft(page("conflict-widget", null));
    String token = ((JSONObject) designer.ok("POST", "widget-revisions/" + other + "/status/checkout", null)).getString("token");
    assertEquals(409, admin.send("POST", "widget-revisions/" + other + "/status/checkin", new JSONObject().put("token", token)
        .put("widget", new JSONObject().put("id", "status").put("type", "mes.station-status")).toString()).statusCode());
  }

  /**
   * Making top a child of middle, which is already top's child, is refused with 400 and a body
   * naming the cycle, and so is making a page its own parent.
   */
  @Test @Order(25)
  void pageParentCycleIsRefused() throws Exception {
    String top = page("cycle-top", null);
    String middle = page("cycle-middle", top);
    HttpResponse<String> cycle = designer.send("PUT", "pages/" + top, new JSONObject().put("title", "top")
        .put("parentPageId", middle).toString());
    assertEquals(400, cycle.statusCode());
    assertTrue(cycle.body().contains("cycle"));
    assertEquals(400, designer.send("PUT", "pages/" + top, new JSONObject().put("title", "top")
        .put("parentPageId", top).toString()).statusCode());
  }

  /**
   * Reads the health endpoint with a fresh client and no session; the URL is absolute because
   * health lies outside BASE.
   */
  static JSONObject health() throws Exception {
    return new JSONObject(new HmiClient().http.send(java.net.http.HttpRequest.newBuilder(
        java.net.URI.create("http://localhost:8080/backend/health")).build(), HttpResponse.BodyHandlers.ofString()).body());
  }

  /**
   * After ready state and the admin's diagnostic access are confirmed, the database is stopped and
   * the backend redeployed, so its start fails; finally restarts the database even if deploy
   * throws. Health must then report a failure with an operator retry, a wrong recovery code gets
   * 403, and the code from the log brings the backend back to READY.
   */
  @Test @Order(99)
  void healthReadyAndRecoveryAfterFailedStart() throws Exception {
    JSONObject ready = health();
    assertTrue(ready.getBoolean("ready"));
    assertEquals("ORACLE", ready.getString("databaseKind"));
    assertEquals("READY", ready.getString("initializationPhase"));
    assertEquals("ADMIN", ((JSONObject) admin.ok("GET", "diagnostics", null)).getString("access"));
    run("bash", "../backend.sh", "stop-db");
    try {
      run("target/payara5/bin/asadmin", "deploy", "--force=true", "--name", "backend", "--contextroot", "backend", "target/backend.war");
    } finally {
      run("bash", "../backend.sh", "start-db");
    }
    JSONObject failed = health();
    assertFalse(failed.getBoolean("ready"));
    assertNotEquals("NONE", failed.getString("failureCode"));
    assertTrue(failed.getBoolean("operatorRetryAvailable"));
    String code = HmiClient.codeFromLog("HMI SCHEMA RECOVERY CODE");
    assertNotNull(code);
    // Logs in afresh as admin after the redeploy.
    HmiClient operatorSession = HmiClient.login("admin", "admin-pw", "ST-100");
    assertEquals(403, operatorSession.send("POST", "maintenance/schema/retry", "{\"recoveryCode\":\"falsch\"}").statusCode());
    JSONObject retried = (JSONObject) operatorSession.ok("POST", "maintenance/schema/retry", new JSONObject().put("recoveryCode", code));
    assertTrue(retried.getBoolean("ready"));
    assertEquals("READY", health().getString("initializationPhase"));
  }
}
