/*
 * Serves a JSON REST API under /hmi/v1 that manages navigation pages, versioned widget layout
 * templates, template assignments, per-user layout overrides and scoped preferences, all kept in
 * relational tables reached through HmiDb. Every endpoint except diagnostics first calls denied
 * for reads or writeAllowed for writes; these check login, schema readiness, a role flag and, for
 * writes, the CSRF token, and return either an error Response or null to continue. Incoming JSON
 * goes through static validators that build new sanitized objects instead of storing the request
 * body. Templates move from DRAFT to PUBLISHED to ARCHIVED, and only published ones can be
 * assigned to a station, group or default scope. The effective endpoint resolves a template
 * through those scopes, merges preferences in a similar order and applies the caller's stored
 * overrides, while data-changing writes add an audit row on the same connection.
 */
package com.prilerix.hmi;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API for the HMI workflow. Authorization is enforced per operation inside
 * the resource, using container roles and a CSRF check for writes.
 */
@Path("/hmi/v1")
@Produces(MediaType.APPLICATION_JSON)
public class HmiApiResource {
    @Context private SecurityContext security;
    /**
     * The servlet request injected by the JAX-RS runtime; every identity, role and CSRF check in
     * this class passes it to HmiAuth.
     */
    @Context private HttpServletRequest request;

    /**
     * Prefix placed before every table name in the SQL strings below; only this prefix is
     * concatenated into statements, while request values are bound as parameters.
     */
    private static String schema() { return HmiDb.schemaPrefix(); }
    private static final String CSRF = "HMI_CSRF";
    /**
     * Allow-list of widget type strings: validateTemplate rejects any widget whose type is not in
     * it, and the widgets endpoint lists exactly these. A HashSet keeps no stable order, so that
     * listing has no defined order.
     */
    private static final Set<String> WIDGET_TYPES = new HashSet<>();
    static {
        Collections.addAll(WIDGET_TYPES,
            "ui.text", "ui.table", "ui.button", "ui.header", "ui.image", "ui.script",
            "ui.curved-header", "ui.neon-actions", "ui.metal-panel",
            "ui.cheerpj", "ui.cheerpj-workplace",
            "mes.active-order", "mes.serial-scanner", "mes.station-status",
            "mes.booking-table", "mes.workplan",
            "wb.station-tree", "wb.production-overview", "wb.station-config",
            "wb.workorders", "wb.history", "wb.activities",
            "wb.activity-designer", "wb.contacts", "wb.erp-groups",
            "wb.users", "wb.bom-import", "wb.part-import",
            "wb.station-import", "wb.erp-import", "wb.contact-import",
            "wb.user-import");
    }

    /**
     * Returns null when no one is authenticated; denied relies on that to answer 401.
     */
    private String user() { return HmiAuth.user(request); }
    private boolean role(String role) { return HmiAuth.role(request, role); }
    /**
     * Role flags delegated to HmiAuth; each endpoint passes one of them to denied or writeAllowed
     * as its permission argument.
     */
    private boolean designer() { return HmiAuth.designer(request); }
    private boolean publisher() { return HmiAuth.publisher(request); }
    private boolean admin() { return HmiAuth.admin(request); }
    private boolean scriptEditor() { return HmiAuth.scriptEditor(request); }

    /**
     * Serializes any JSON value with toString and wraps it in a 200 response; callers pass a
     * JSONObject or a JSONArray.
     */
    private Response json(Object value) {
        return Response.ok(value.toString(), MediaType.APPLICATION_JSON).build();
    }

    /**
     * Builds an error body of the form {"error": message}; org.json escapes the message, so
     * exception texts can be passed straight in.
     */
    private Response err(int status, String message) {
        return Response.status(status).type(MediaType.APPLICATION_JSON)
            .entity(new JSONObject().put("error", message).toString()).build();
    }

    /**
     * Shared read gate that returns null when the call may proceed. The order matters: an
     * anonymous caller gets 401 even while the schema is not ready, and the 503 comes before the
     * role check, so a permission argument of true still requires a login and a ready schema.
     */
    private Response denied(boolean permission) {
        if (user() == null) return err(401, "IMSAPI-Anmeldung erforderlich");
        if (!HmiSchemaBootstrap.isReady()) {
            return err(503, "HMI schema not ready; check server logs");
        }
        if (!permission) return err(403, "Insufficient role");
        return null;
    }

    /** Checks the CSRF token of the current request. */
    private boolean csrfValid() {
        return HmiAuth.csrf(request);
    }

    /**
     * Write gate: the same checks as denied, then the CSRF check. An anonymous caller still gets
     * 401, and a caller who is otherwise allowed but has a missing or bad token gets 403.
     */
    private Response writeAllowed(boolean permission) {
        Response denial = denied(permission);
        if (denial != null) return denial;
        if (!csrfValid()) return err(403, "CSRF token missing or invalid");
        return null;
    }

    /**
     * Turns a station parameter into the STATION_ID key. Null or empty becomes the wildcard "*",
     * and any other value must match the same 1 to 120 character pattern as legalKey. The method
     * throws JSONException so that callers can answer 400.
     */
    private static String stationKey(String station) {
        if (station == null || station.isEmpty()) return "*";
        if (!station.matches("[A-Za-z0-9_.-]{1,120}")) {
            throw new JSONException("Invalid station number");
        }
        return station;
    }

    /**
     * Random UUID string used as the primary key for pages, templates, assignments and audit rows.
     */
    private static String id() { return UUID.randomUUID().toString(); }
    /**
     * A null request body is treated as an empty object, so the required-field checks that follow
     * fail with a JSONException, which callers map to 400.
     */
    private static JSONObject parse(String json) { return new JSONObject(json == null ? "{}" : json); }
    /**
     * Reads a required string. getString throws JSONException when the key is absent, and the
     * trimmed value must be 1 to max characters long. Example: "  abc " with max 120 returns
     * "abc", while "   " fails as empty.
     */
    private static String need(JSONObject object, String key, int max) {
        String value = object.getString(key).trim();
        if (value.isEmpty() || value.length() > max) throw new JSONException("Invalid '" + key + "'");
        return value;
    }
    /**
     * Reads an optional integer with a range check. A missing key yields fallback, which then goes
     * through the same range test. Example: bounded(w, "w", 1, 12, 4) returns 4 when w is absent
     * and throws when w is 13.
     */
    private static int bounded(JSONObject object, String key, int min, int max, int fallback) {
        int value = object.has(key) ? object.getInt(key) : fallback;
        if (value < min || value > max) throw new JSONException("Out of range: " + key);
        return value;
    }
    /**
     * Pattern shared by ids, keys, roles and groups: 1 to 120 letters, digits, underscores, dots
     * or hyphens. matches() requires the whole string to fit.
     */
    private static boolean legalKey(String value) { return value.matches("[A-Za-z0-9_.-]{1,120}"); }
    /**
     * Reads a character-stream column into a String and returns null for SQL NULL. Reading stops
     * with an SQLException once the text passes 1,000,000 characters, so oversized stored JSON
     * fails the request instead of being built fully in memory. IOException is wrapped so that
     * callers only handle SQLException.
     */
    private static String clob(ResultSet results, String column) throws SQLException {
        Reader reader = results.getCharacterStream(column);
        if (reader == null) return null;
        try (Reader input = reader) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
                if (builder.length() > 1000000) throw new SQLException("JSON too large");
            }
            return builder.toString();
        } catch (IOException e) {
            throw new SQLException("Cannot read CLOB", e);
        }
    }

    /**
     * Binds a string as a character stream of its own length, the form used for the CLOB columns.
     * value must not be null, because its length is read.
     */
    private static void clob(PreparedStatement statement, int index, String value) throws SQLException {
        statement.setCharacterStream(index, new StringReader(value), value.length());
    }
    /**
     * Null or blank text becomes an empty object; any other text must be valid JSON, or
     * JSONException is thrown.
     */
    private static JSONObject objectOrEmpty(String value) {
        return value == null || value.trim().isEmpty() ? new JSONObject() : new JSONObject(value);
    }

    /**
     * Builds a new preference object from an allow-list of four keys and rejects unknown keys
     * instead of dropping them. Example: {"theme":"custom:plant-a","fontScale":1.25} passes, but
     * {"theme":"Dark"} fails because the comparisons are case-sensitive.
     */
    private static JSONObject validatePreferences(JSONObject input) {
        JSONObject result = new JSONObject();
        for (String key : input.keySet()) {
            switch (key) {
                case "theme":
                    String theme = input.getString(key);
                    // Fixed theme names, or custom: followed by a lowercase name of 1 to 64
                    // characters that starts with a letter or digit.
                    if (!theme.equals("dark") && !theme.equals("light") && !theme.equals("system")
                        && !theme.equals("ios") && !theme.equals("neon") && !theme.matches("custom:[a-z0-9][a-z0-9_-]{0,63}")) {
                        throw new JSONException("Invalid theme");
                    }
                    result.put(key, theme); break;
                case "contrast":
                    String contrast = input.getString(key);
                    if (!contrast.equals("normal") && !contrast.equals("high"))
                        throw new JSONException("Invalid contrast");
                    result.put(key, contrast); break;
                case "accent":
                    String accent = input.getString(key);
                    // Requires # followed by exactly six hex digits, as in #a40640; the
                    // three-digit shorthand such as #fff is rejected.
                    if (!accent.matches("#[0-9a-fA-F]{6}")) throw new JSONException("Invalid accent color");
                    result.put(key, accent); break;
                case "fontScale": result.put(key, boundedScale(input.getDouble(key))); break;
                default: throw new JSONException("Unknown preference: " + key);
            }
        }
        return result;
    }

    /**
     * Rejects NaN and infinities before the range test, because every comparison with NaN is false
     * and NaN would otherwise slip past both bounds.
     */
    private static double boundedScale(double value) {
        if (!Double.isFinite(value) || value < 0.75 || value > 2.0)
            throw new JSONException("fontScale must be 0.75 to 2.0");
        return value;
    }

    /**
     * Validates a template layout and returns a new copy that keeps only known widget fields, so
     * extra keys outside props are dropped. The method is static and uses no request state. A
     * layout may hold at most 80 widgets, and each needs a unique legal id and a listed type.
     */
    static JSONObject validateTemplate(JSONObject layout) {
        JSONArray source = layout.getJSONArray("widgets");
        if (source.length() > 80) throw new JSONException("Maximum 80 widgets");
        Set<String> ids = new HashSet<>();
        JSONObject normalized = new JSONObject();
        JSONArray widgets = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject widget = source.getJSONObject(i);
            // need checks presence and length. The next test adds the key pattern, the type
            // allow-list and uniqueness; ids.add returns false when an id repeats.
            String id = need(widget, "id", 120), type = need(widget, "type", 100);
            if (!legalKey(id) || !WIDGET_TYPES.contains(type) || !ids.add(id))
                throw new JSONException("Invalid or duplicate widget ID/type");
            // For script widgets, missing props or a missing script counts as no script. A script
            // that is present must be a string of at most 8000 characters, so a number or JSON
            // null is rejected.
            if ("ui.script".equals(type)) {
                JSONObject props = widget.optJSONObject("props");
                Object script = props == null ? "" : props.opt("script");
                if (script != null && !(script instanceof String))
                    throw new JSONException("JavaScript must be text");
                if (script instanceof String && ((String) script).length() > 8000)
                    throw new JSONException("JavaScript limited to 8000 characters");
            }
            // Both cheerpj types require a props object. An empty jnlpUrl is accepted. Otherwise
            // the URL must start with the server-relative workplace path or be an http or https
            // URL without whitespace, and it may hold at most 1600 characters.
            if ("ui.cheerpj".equals(type) || "ui.cheerpj-workplace".equals(type)) {
                JSONObject props = widget.optJSONObject("props");
                if (props == null) throw new JSONException("CheerpJ-Konfiguration fehlt");
                String url = props.optString("jnlpUrl", "");
                if (url.length() > 1600 || (!url.isEmpty()
                        && !url.startsWith("/backend/api/hmi/v1/cheerpj/workplace/")
                        && !url.matches("https?://[^\\s]+")))
                    throw new JSONException("Ungültige JNLP-URL");
                // The workplace variant is fixed to the exact manifest path and Java version 11. A
                // missing javaVersion defaults to 8 here and therefore fails.
                if ("ui.cheerpj-workplace".equals(type)
                    && (!"/backend/api/hmi/v1/cheerpj/workplace/manifest.jnlp".equals(url)
                        || props.optInt("javaVersion", 8) != 11))
                    throw new JSONException("iTAC-Workplace-URL und Java 11 sind fest vorgegeben");
                // manualStartOnly may be absent, but when present it must be a JSON boolean; the
                // string "true" is rejected.
                if (props.has("manualStartOnly")
                    && !(props.opt("manualStartOnly") instanceof Boolean))
                    throw new JSONException("manualStartOnly muss boolean sein");
                // displayMode defaults to fit and javaVersion to 8 when absent; only the listed
                // values pass.
                String displayMode = props.optString("displayMode", "fit");
                if (!"fit".equals(displayMode) && !"original".equals(displayMode))
                    throw new JSONException("CheerpJ displayMode must be fit or original");
                int javaVersion = props.optInt("javaVersion", 8);
                if (javaVersion != 8 && javaVersion != 11 && javaVersion != 17)
                    throw new JSONException("CheerpJ Java-Version muss 8, 11 oder 17 sein");
            }
            // The sanitized widget keeps only these fields. Grid defaults are x=0, y=0, w=4 and
            // h=3, and the ranges are x 0..11, y 0..200, w 1..12 and h 1..20. props is kept as
            // given and is bounded only by the serialized-size limit below, while visibleToRoles
            // goes through validWidgetRoles.
            JSONObject sanitized = new JSONObject()
                .put("id", id).put("type", type)
                .put("x", bounded(widget, "x", 0, 11, 0)).put("y", bounded(widget, "y", 0, 200, 0))
                .put("w", bounded(widget, "w", 1, 12, 4)).put("h", bounded(widget, "h", 1, 20, 3))
                .put("mandatory", widget.optBoolean("mandatory", false))
                .put("personalizable", widget.optBoolean("personalizable", true))
                .put("visibleToRoles", validWidgetRoles(widget.optJSONArray("visibleToRoles")))
                .put("props", widget.optJSONObject("props") == null ? new JSONObject()
                    : widget.getJSONObject("props"));
            // Checked on the sanitized role list, so the hmi-workplace entry must pass validation.
            // Because of the next rule, a workplace widget can therefore never be mandatory.
            if ("ui.cheerpj-workplace".equals(type)) {
                JSONArray roles = sanitized.getJSONArray("visibleToRoles");
                boolean workplaceRole = false;
                for (int r = 0; r < roles.length(); r++)
                    if ("hmi-workplace".equals(roles.optString(r))) workplaceRole = true;
                if (!workplaceRole)
                    throw new JSONException("iTAC Workplace requires the hmi-workplace visibility role");
            }
            // The effective endpoint leaves out role-restricted widgets for callers without those
            // roles. This rule keeps every mandatory widget in every caller's view.
            if (sanitized.optBoolean("mandatory")
                && sanitized.getJSONArray("visibleToRoles").length() > 0)
                throw new JSONException("Mandatory widgets cannot be restricted to specific roles");
            // The grid has 12 columns: x=8 with w=4 ends at 12 and passes, while x=9 with w=4
            // would end at 13 and fails.
            if (sanitized.getInt("x") + sanitized.getInt("w") > 12) throw new JSONException("Widget exceeds grid width");
            // Limits each serialized widget, props included, to 16000 characters, so a script near
            // its 8000-character limit plus large other props can still be rejected here.
            if (sanitized.toString().length() > 16000) throw new JSONException("Widget props too large");
            widgets.put(sanitized);
        }
        normalized.put("widgets", widgets); return normalized;
    }

    /**
     * Extracts the parts of a layout that need the hmi-script-editor role: script text for each
     * ui.script widget id, and for cheerpj widgets a canonical string of their launch settings.
     * Comparing two such maps finds code or launch changes and ignores moves and resizes. Widgets
     * of other types never appear in the map.
     */
    private static Map<String, String> scripts(JSONObject layout) {
        Map<String, String> result = new HashMap<>();
        JSONArray widgets = layout.optJSONArray("widgets"); if (widgets == null) return result;
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            if ("ui.script".equals(widget.optString("type"))) {
                JSONObject props = widget.optJSONObject("props");
                // A script widget without props or without a script maps to an empty string.
                // Adding even an empty script widget therefore creates an entry, which
                // createTemplate and saveTemplate both treat as needing the script role.
                result.put(widget.getString("id"), props == null ? "" : props.optString("script", ""));
            }
            if ("ui.cheerpj".equals(widget.optString("type"))
                || "ui.cheerpj-workplace".equals(widget.optString("type"))) {
                JSONObject props = widget.optJSONObject("props");
                // Only the five launch settings are copied, with their defaults filled in, so
                // unrelated props do not count as a change and an absent setting equals its
                // default. Example: props {} and props {"javaVersion":8} give the same entry.
                JSONObject safe = new JSONObject();
                if (props != null) safe
                    .put("jnlpUrl", props.optString("jnlpUrl", ""))
                    .put("javaVersion", props.optInt("javaVersion", 8))
                    .put("autoStart", props.optBoolean("autoStart", false))
                    .put("manualStartOnly", props.optBoolean("manualStartOnly", false))
                    .put("displayMode", props.optString("displayMode", "fit"));
                // The entry starts with the widget type, so switching a widget between the two
                // cheerpj types also counts as a change.
                result.put(widget.getString("id"),
                    "CHEERPJ:" + widget.optString("type") + ":" + safe.toString());
            }
        }
        return result;
    }

    /**
     * True when the two maps differ in any id or value. Map equality ignores order, so reordering
     * widgets alone is not a change.
     */
    static boolean scriptChanges(JSONObject previous, JSONObject proposed) {
        return !scripts(previous).equals(scripts(proposed));
    }

    /**
     * Null becomes an empty array, which means visible to everyone. The list may hold at most 30
     * roles, and each must be a legal key with no duplicates.
     */
    private static JSONArray validWidgetRoles(JSONArray roles) {
        JSONArray result = new JSONArray();
        if (roles == null) return result;
        if (roles.length() > 30) throw new JSONException("Too many widget roles");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < roles.length(); i++) {
            String role = roles.getString(i);
            if (!legalKey(role) || !seen.add(role)) throw new JSONException("Invalid widget role");
            result.put(role);
        }
        return result;
    }

    /**
     * Validates per-user overrides keyed by widget id, with at most 80 entries. Each entry may
     * hold only x, y, w, h and hidden; absent fields are filled with defaults, so a stored
     * override always has all five. saveLayout checks later whether each widget id exists in the
     * template.
     */
    private static JSONObject validateOverrides(JSONObject input) {
        JSONObject result = new JSONObject();
        if (input.keySet().size() > 80) throw new JSONException("Too many overrides");
        for (String widgetId : input.keySet()) {
            if (!legalKey(widgetId)) throw new JSONException("Invalid widget ID");
            JSONObject source = input.getJSONObject(widgetId);
            for (String key : source.keySet()) if (!key.equals("x") && !key.equals("y")
                    && !key.equals("w") && !key.equals("h") && !key.equals("hidden"))
                throw new JSONException("Forbidden override");
            JSONObject sanitized = new JSONObject()
                .put("x", bounded(source, "x", 0, 11, 0)).put("y", bounded(source, "y", 0, 200, 0))
                .put("w", bounded(source, "w", 1, 12, 4)).put("h", bounded(source, "h", 1, 20, 3))
                .put("hidden", source.optBoolean("hidden", false));
            // Same 12-column bound as for templates. Because w defaults to 4, {"x":9} alone fails:
            // 9 + 4 = 13.
            if (sanitized.getInt("x") + sanitized.getInt("w") > 12)
                throw new JSONException("Widget exceeds width");
            result.put(widgetId, sanitized);
        }
        return result;
    }

    /**
     * Diagnostics uses its own gate instead of denied. While the schema is not ready, any
     * logged-in user may read it, tagged INITIALIZATION_READ_ONLY; once the schema is ready, only
     * admins may. It never answers 503.
     */
    @GET @Path("diagnostics")
    public Response diagnostics() {
        if (user() == null) return err(401, "IMSAPI-Anmeldung erforderlich");
        boolean ready = HmiSchemaBootstrap.isReady();
        boolean admin = admin();
        if (ready && !admin) return err(403, "hmi-admin role required");
        JSONObject result = new JSONObject()
            .put("access", !ready && !admin ? "INITIALIZATION_READ_ONLY" : "ADMIN")
            .put("user", user())
            .put("readyAtDeployment", HmiSchemaBootstrap.isReady())
            .put("initializationPhase", HmiSchemaBootstrap.phase())
            .put("failureCode", HmiSchemaBootstrap.failureCode())
            .put("pool", "dsCustNJTA");
        // Probes the pool live. The product name selects the test query and the schema name used
        // for the table lookup, which is upper case for Oracle because its catalog stores unquoted
        // identifiers that way.
        try (Connection c = HmiDb.open()) {
            String product = c.getMetaData().getDatabaseProductName();
            boolean oracle = product.toLowerCase(Locale.ROOT).contains("oracle");
            boolean sqlServer = product.toLowerCase(Locale.ROOT).contains("sql server");
            result.put("poolReachableNow", true)
                .put("database", oracle ? "ORACLE" : sqlServer ? "SQL_SERVER" : "UNKNOWN")
                .put("schema", oracle ? "CUST" : "cust");
            try (PreparedStatement statement = c.prepareStatement(
                oracle ? "SELECT 1 FROM DUAL" : "SELECT 1"); ResultSet rs = statement.executeQuery()) {
                result.put("connectionQueryOk", rs.next() && rs.getInt(1) == 1); } int found = 0;
            // Counts how many of these five tables exist in that schema; the client compares
            // tablesFound with the fixed tablesExpected value of 5.
            for (String t : new String[]{"HMI_APP_PAGE", "HMI_APP_LAYOUT", "HMI_APP_PREF",
                    "HMI_APP_CSS_REVISION", "HMI_APP_SCHEMA_VERSION"}) {
                try (ResultSet tables = c.getMetaData().getTables(null,
                        oracle ? "CUST" : "cust", t, new String[]{"TABLE"})) {
                    if (tables.next()) found++; }
            } result.put("tablesFound", found).put("tablesExpected", 5);
            return json(result);
        } catch (SQLException ex) {
            // The failure is logged with its stack trace, but the client only gets a fixed marker.
            // Fields gathered before the failure stay in the response.
            Logger.getLogger(HmiApiResource.class.getName())
                .log(Level.WARNING, "Authenticated HMI diagnostics failed", ex);
            return json(result.put("poolReachableNow", false)
                .put("connectionQueryOk", false).put("failure", "CHECK_GLASSFISH_LOG"));
        }
    }

    /**
     * Admin-only. Once denied has passed, the schema is known to be ready, so ready is reported as
     * a constant true.
     */
    @GET @Path("status")
    public Response status() {
        Response denied = denied(admin());
        return denied != null ? denied
            : json(new JSONObject().put("ready", true).put("detail", HmiSchemaBootstrap.state()));
    }

    /**
     * Any logged-in user may list types. The display name only rewrites the mes. and ui. prefixes,
     * so wb. types keep their raw string, for example wb.users.
     */
    @GET @Path("widgets")
    public Response widgets() {
        Response denied = denied(true); if (denied != null) return denied;
        JSONArray result = new JSONArray();
        for (String type : WIDGET_TYPES) result.put(new JSONObject().put("type", type)
            .put("name", type.replace("mes.", "MES: ").replace("ui.", "UI: ")));
        return json(result);
    }

    /**
     * Designer-only list of role keys: the five built-in hmi roles plus every ROLE_KEY in the role
     * table. A TreeSet merges them, so duplicates collapse and the output is alphabetical. The
     * description is simply the key.
     */
    @GET @Path("roles")
    public Response viewableRoleNames() {
        Response denied = denied(designer());
        if (denied != null) return denied;
        JSONArray result = new JSONArray();
        Set<String> names = new TreeSet<>();
        Collections.addAll(names, "hmi-admin", "hmi-designer", "hmi-publisher",
            "hmi-script-editor", "hmi-workplace");
        try (Connection c = HmiDb.open(); PreparedStatement statement = c.prepareStatement(
                "SELECT ROLE_KEY FROM " + schema() + "HMI_APP_ROLE ORDER BY ROLE_KEY");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) names.add(rows.getString(1));
            for (String name : names)
                result.put(new JSONObject().put("key", name).put("description", name));
            return json(result);
        } catch (SQLException ex) { return dbError(ex); }
    }

    private static boolean visiblePage(String pageId, Map<String, JSONObject> allPages) {
        String cursor = pageId; Set<String> visited = new HashSet<>();
        while (cursor != null) {
            if (!visited.add(cursor)) return false;
            JSONObject current = allPages.get(cursor);
            if (current == null || !current.getBoolean("enabled")) return false;
            cursor = current.isNull("parentPageId") ? null : current.optString("parentPageId", null);
        }
        return true;
    }

    /**
     * Lists pages ordered by SORT_ORDER and then TITLE, an order the LinkedHashMap keeps.
     * Visibility is decided only after the whole map is filled, because HmiPageAccess.visible
     * takes the full page map along with the caller's roles; designers see every page.
     */
    @GET @Path("pages")
    public Response pages() {
        Response denied = denied(true); if (denied != null) return denied;
        JSONArray result = new JSONArray();
        Map<String, JSONObject> pages = new LinkedHashMap<>();
        try (Connection c = HmiDb.open(); PreparedStatement p = c.prepareStatement(
                "SELECT ID,PAGE_KEY,TITLE,MENU_GROUP,SORT_ORDER,ENABLED,PARENT_PAGE_ID FROM "
                + schema() + "HMI_APP_PAGE ORDER BY SORT_ORDER,TITLE"); ResultSet rs = p.executeQuery()) {
            while (rs.next()) {
                String parent = rs.getString(7);
                JSONObject page = new JSONObject()
                    .put("id", rs.getString(1)).put("key", rs.getString(2))
                    .put("title", rs.getString(3)).put("menuGroup", rs.getString(4))
                    .put("order", rs.getInt(5)).put("enabled", rs.getInt(6) == 1)
                    .put("parentPageId", parent == null ? JSONObject.NULL : parent);
                // Runs one role query per page on the same connection, so the cost grows with the
                // number of pages.
                page.put("visibleToRoles", HmiPageAccess.read(c, schema(), page.getString("id")));
                pages.put(page.getString("id"), page);
            }
            for (JSONObject page : pages.values()) {
                if (designer() || HmiPageAccess.visible(page.getString("id"), pages, HmiAuth.roles(request)))
                    result.put(page);
            }
            return json(result);
        }
        catch (SQLException ex) { return dbError(ex); }
    }

    /**
     * An absent, JSON null or blank parentPageId means a root page; any other value must be a
     * legal key.
     */
    private static String parentId(JSONObject input) {
        if (input.isNull("parentPageId") || !input.has("parentPageId")) return null;
        String value = input.getString("parentPageId").trim();
        if (value.isEmpty()) return null;
        if (!legalKey(value)) throw new JSONException("Invalid parentPageId");
        return value;
    }

    /**
     * The root menu name defaults to Allgemein and must be 1 to 120 characters without a slash. It
     * is validated on every call, even for child pages, whose menu the caller later replaces with
     * the parent's.
     */
    private static String pageMenu(JSONObject input) {
        String menu = input.optString("menuGroup", "Allgemein").trim();
        if (menu.isEmpty() || menu.length() > 120 || menu.indexOf('/') >= 0)
            throw new JSONException("Invalid root menu name");
        return menu;
    }

    /**
     * Returns null when no page with that id exists; validatePageParent uses this as its existence
     * test.
     */
    private static String parentMenu(Connection c, String parentId) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
            "SELECT MENU_GROUP FROM " + schema() + "HMI_APP_PAGE WHERE ID=?")) {
            p.setString(1, parentId);
            try (ResultSet r = p.executeQuery()) { return r.next() ? r.getString(1) : null; }
        }
    }

    /**
     * Returns null both for a root page and for an unknown id; validatePageParent tells the two
     * apart by calling parentMenu first.
     */
    private static String parentOf(Connection c, String pageId) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
            "SELECT PARENT_PAGE_ID FROM " + schema() + "HMI_APP_PAGE WHERE ID=?")) {
            p.setString(1, pageId);
            try (ResultSet r = p.executeQuery()) { return r.next() ? r.getString(1) : null; }
        }
    }

    /**
     * Walks up from the proposed parent toward a root and fails if the walk reaches pageId,
     * revisits a page, goes past depth 32 or meets a missing page. Example: moving A under C while
     * C's parent is A visits C, then A, which equals pageId, so the method throws.
     */
    private static void validatePageParent(Connection c, String pageId, String parentId)
            throws SQLException {
        if (parentId == null) return;
        Set<String> visited = new HashSet<>();
        String cursor = parentId;
        // Depth starts at 0 for the direct parent, so a chain of 33 ancestors is accepted and a
        // 34th fails.
        for (int depth = 0; cursor != null; depth++) {
            if (depth > 32 || !visited.add(cursor) || cursor.equals(pageId))
                throw new JSONException("Navigation cycle or depth limit detected");
            if (parentMenu(c, cursor) == null) throw new JSONException("Parent page not found");
            cursor = parentOf(c, cursor);
        }
    }

    /**
     * Walks the stored subtree below rootId breadth-first and sets MENU_GROUP to menuGroup on
     * every descendant, so a whole branch stays in its root's menu. rootId itself is skipped
     * because the caller has already written it. A child seen twice, or more than 1000 visited
     * pages, aborts with an SQLException, which rolls back the caller's transaction.
     */
    private static void updateDescendantMenus(Connection c, String rootId, String menuGroup)
            throws SQLException {
        Set<String> visited = new HashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add(rootId); visited.add(rootId);
        while (!pending.isEmpty()) {
            String pageId = pending.remove();
            try (PreparedStatement children = c.prepareStatement(
                    "SELECT ID FROM " + schema() + "HMI_APP_PAGE WHERE PARENT_PAGE_ID=?")) {
                children.setString(1, pageId); try (ResultSet rows = children.executeQuery()) {
                    while (rows.next()) { String child = rows.getString(1);
                        if (!visited.add(child)) throw new SQLException("Navigation cycle in stored page tree");
                        if (visited.size() > 1000) throw new SQLException("Too many navigation pages");
                        pending.add(child); }
                } }
            if (!pageId.equals(rootId)) { try (PreparedStatement update = c.prepareStatement(
                    "UPDATE " + schema() + "HMI_APP_PAGE SET MENU_GROUP=? WHERE ID=?")) {
                update.setString(1, menuGroup); update.setString(2, pageId); update.executeUpdate(); } }
        }
    }

    /**
     * Creates a page in one transaction: the parent check, the insert, the role list and the audit
     * row commit or roll back together. A child page takes its parent's menu group, which
     * overrides any menuGroup in the body, and every new page starts enabled.
     */
    @POST @Path("pages") @Consumes(MediaType.APPLICATION_JSON)
    public Response createPage(String body) {
        Response denied = writeAllowed(designer()); if (denied != null) return denied;
        try {
            // An invalid key returns 400 directly, before any database work.
            JSONObject in = parse(body); String key = need(in, "key", 120); if (!legalKey(key)) return err(400, "Invalid page key");
            String title = need(in, "title", 255); String id = id();
            String menu = pageMenu(in); String parentPageId = parentId(in);
            int order = bounded(in, "order", 0, 100000, 0);
            // Auto-commit is turned off so that the statements below share one transaction. The
            // inner catch rolls back and rethrows, so the outer handlers still choose the status
            // code.
            try (Connection c = HmiDb.open()) { c.setAutoCommit(false); try {
                // The new id is not stored yet, so this check can only fail on a missing parent, a
                // loop already in the stored chain or the depth limit.
                validatePageParent(c, id, parentPageId);
                if (parentPageId != null) menu = parentMenu(c, parentPageId);
                try (PreparedStatement p = c.prepareStatement("INSERT INTO " + schema() + "HMI_APP_PAGE(ID,PAGE_KEY,TITLE,MENU_GROUP,SORT_ORDER,ENABLED,PARENT_PAGE_ID)"
                    + " VALUES (?,?,?,?,?,1,?)")) { p.setString(1, id); p.setString(2, key); p.setString(3, title); p.setString(4, menu); p.setInt(5, order); p.setString(6, parentPageId); p.executeUpdate(); }
                // The role list is always stored, as an empty array when visibleToRoles is absent.
                HmiPageAccess.save(c, schema(), id, in.has("visibleToRoles")
                    ? HmiPageAccess.validate(in.getJSONArray("visibleToRoles")) : new JSONArray());
                audit(c, "page.created", id, key); c.commit(); } catch (Exception transactionEx) { c.rollback(); throw transactionEx; } }
            // After commit, the new id and key are returned. In the handlers below, JSONException
            // becomes 400 with its message, SQLException becomes 500 through dbError, and any
            // other exception becomes a generic 400.
            return json(new JSONObject().put("id", id).put("key", key));
        } catch (JSONException e) { return err(400, e.getMessage()); }
        catch (SQLException e) { return dbError(e); } catch (Exception e) { return err(400, "Cannot create page"); }
    }

    /**
     * Replaces the title, order, enabled flag and parent of an existing page, then pushes the
     * resulting menu group down to every descendant. enabled defaults to true, so leaving it out
     * re-enables a disabled page. The role list is only rewritten when visibleToRoles is present.
     */
    @PUT @Path("pages/{pageId}") @Consumes(MediaType.APPLICATION_JSON)
    public Response updatePage(@PathParam("pageId") String pageId, String body) {
        Response denied = writeAllowed(designer()); if (denied != null) return denied;
        try {
            JSONObject in = parse(body);
            String title = need(in, "title", 255); String menu = pageMenu(in);
            String parentPageId = parentId(in); int order = bounded(in, "order", 0, 100000, 0);
            boolean enabled = in.optBoolean("enabled", true);
            try (Connection c = HmiDb.open()) { c.setAutoCommit(false); try {
                // Because auto-commit is off, the transaction is rolled back before this early
                // return.
                if (!pageExists(c, pageId)) { c.rollback(); return err(404, "Page not found"); }
                // Here pageId is a stored page, so moving a page under one of its own descendants
                // is caught as a cycle.
                validatePageParent(c, pageId, parentPageId);
                if (parentPageId != null) menu = parentMenu(c, parentPageId);
                try (PreparedStatement p = c.prepareStatement(
                    "UPDATE " + schema() + "HMI_APP_PAGE SET TITLE=?,MENU_GROUP=?,SORT_ORDER=?,ENABLED=?,PARENT_PAGE_ID=? WHERE ID=?")) {
                    p.setString(1, title); p.setString(2, menu); p.setInt(3, order); p.setInt(4, enabled ? 1 : 0);
                    p.setString(5, parentPageId); p.setString(6, pageId); p.executeUpdate(); }
                if (in.has("visibleToRoles"))
                    HmiPageAccess.save(c, schema(), pageId, HmiPageAccess.validate(in.getJSONArray("visibleToRoles")));
                // Descendants are updated after the page row, so a move to a new parent carries
                // that parent's menu through the whole subtree in the same transaction.
                updateDescendantMenus(c, pageId, menu); audit(c, "page.updated", pageId, title); c.commit(); } catch (Exception transactionEx) { c.rollback(); throw transactionEx; }
            }
            return json(new JSONObject().put("ok", true));
        } catch (JSONException e) { return err(400, e.getMessage()); }
        catch (SQLException e) { return dbError(e); } catch (Exception e) { return err(400, "Cannot update page"); }
    }

    /**
     * Renames a root menu by rewriting MENU_GROUP on every page that holds the old value, child
     * pages included. The new name must meet the root-name rules of pageMenu, while previous is
     * only length-checked. The statement runs with auto-commit, so the update and the audit row
     * commit separately.
     */
    @PUT @Path("navigation/root") @Consumes(MediaType.APPLICATION_JSON)
    public Response renameRootMenu(String body) {
        Response denied = writeAllowed(designer()); if (denied != null) return denied;
        try { JSONObject in = parse(body); String previous = need(in, "previous", 120);
            String next = need(in, "next", 120);
            // pageMenu throws JSONException for a slash or a bad length. Since need has already
            // trimmed next, the equality check itself passes whenever pageMenu returns.
            if (!next.equals(pageMenu(new JSONObject().put("menuGroup", next)))) return err(400, "Invalid menu");
            try (Connection c = HmiDb.open(); PreparedStatement p = c.prepareStatement(
                "UPDATE " + schema() + "HMI_APP_PAGE SET MENU_GROUP=? WHERE MENU_GROUP=?")) {
                p.setString(1, next); p.setString(2, previous); int changed = p.executeUpdate();
                // Zero changed rows means no page uses that menu name, which is reported as 404.
                if (changed == 0) return err(404, "Root menu not found");
                audit(c, "root.renamed", previous, next); return json(new JSONObject().put("updatedPages", changed));
            } } catch (JSONException e) { return err(400, e.getMessage()); }
        catch (SQLException e) { return dbError(e); }
    }

    /**
     * Designer-only version list for a page, newest first. An unknown page id yields an empty
     * array, not 404.
     */
    @GET @Path("pages/{pageId}/templates")
    public Response templates(@PathParam("pageId") String pageId) {
        Response denied = denied(designer()); if (denied != null) return denied;
        JSONArray result = new JSONArray();
        try (Connection c = HmiDb.open(); PreparedStatement p = c.prepareStatement("SELECT ID,VERSION_NO,STATUS,UPDATED_BY FROM " + schema() + "HMI_APP_TEMPLATE WHERE PAGE_ID=? ORDER BY VERSION_NO DESC")) {
            p.setString(1, pageId); try (ResultSet rs = p.executeQuery()) { while (rs.next()) result.put(new JSONObject().put("id", rs.getString(1)).put("version", rs.getInt(2)).put("status", rs.getString(3)).put("author", rs.getString(4))); } return json(result); }
        catch (SQLException e) { return dbError(e); }
    }

    /**
     * Adds a new DRAFT version of a page's template. The layout is validated before any database
     * work, and any script or cheerpj widget, even an empty one, requires the hmi-script-editor
     * role. The version is MAX(VERSION_NO)+1: with no rows, MAX returns SQL NULL, getInt reads it
     * as 0, and the first version is 1.
     */
    @POST @Path("pages/{pageId}/templates") @Consumes(MediaType.APPLICATION_JSON)
    public Response createTemplate(@PathParam("pageId") String pageId, String body) {
        Response denied = writeAllowed(designer()); if (denied != null) return denied;
        try { JSONObject layout = validateTemplate(parse(body));
            if (!scriptEditor() && !scripts(layout).isEmpty())
                return err(403, "JavaScript- und CheerpJ-Widgets erfordern hmi-script-editor");
            try (Connection c = HmiDb.open()) {
                if (!pageExists(c, pageId)) return err(404, "Page not found");
                int version = 1; try (PreparedStatement p = c.prepareStatement("SELECT MAX(VERSION_NO) FROM " + schema() + "HMI_APP_TEMPLATE WHERE PAGE_ID=?")) { p.setString(1, pageId); try (ResultSet rs = p.executeQuery()) { if (rs.next()) version = rs.getInt(1) + 1; } }
                String templateId = id(); try (PreparedStatement p = c.prepareStatement("INSERT INTO " + schema() + "HMI_APP_TEMPLATE(ID,PAGE_ID,VERSION_NO,STATUS,LAYOUT_JSON,UPDATED_BY,UPDATED_AT) VALUES (?,?,?,?,?,?,?)")) {
                    p.setString(1, templateId); p.setString(2, pageId); p.setInt(3, version); p.setString(4, "DRAFT"); clob(p, 5, layout.toString()); p.setString(6, user()); p.setTimestamp(7, Timestamp.from(Instant.now())); p.executeUpdate(); }
                audit(c, "template.created", templateId, pageId); return json(new JSONObject().put("id", templateId).put("version", version).put("status", "DRAFT")); }
        } catch (JSONException e) { return err(400, e.getMessage()); } catch (SQLException e) { return dbError(e); }
    }

    /**
     * Overwrites a DRAFT template's layout in one transaction. The current draft row is read under
     * a row lock (FOR UPDATE on Oracle, UPDLOCK and ROWLOCK otherwise), so the script-role
     * comparison and the versioned-widget checks see the same layout that the update replaces.
     */
    @PUT @Path("templates/{templateId}") @Consumes(MediaType.APPLICATION_JSON)
    public Response saveTemplate(@PathParam("templateId") String templateId, String body) {
        Response denied = writeAllowed(designer()); if (denied != null) return denied;
        try {
            JSONObject layout = validateTemplate(parse(body));
            try (Connection c = HmiDb.open()) {
                c.setAutoCommit(false); try {
                String previous = null; boolean oracle = HmiDb.isOracle();
                String lockSql = oracle
                    ? "SELECT LAYOUT_JSON FROM " + schema() + "HMI_APP_TEMPLATE WHERE ID=? AND STATUS='DRAFT' FOR UPDATE"
                    : "SELECT LAYOUT_JSON FROM " + schema() + "HMI_APP_TEMPLATE WITH (UPDLOCK, ROWLOCK) WHERE ID=? AND STATUS='DRAFT'";
                try (PreparedStatement lock = c.prepareStatement(lockSql)) {
                    lock.setString(1, templateId);
                    try (ResultSet rs = lock.executeQuery()) { if (rs.next()) previous = clob(rs, "LAYOUT_JSON"); }
                }
                // A null here covers a missing id, a non-draft status and a stored NULL layout
                // alike; all are answered with 409.
                if (previous == null) { c.rollback(); return err(409, "Template not a draft or not found"); }
                // Users without hmi-script-editor may still move and resize script or cheerpj
                // widgets, because scriptChanges only compares code and launch settings.
                if (!scriptEditor() && scriptChanges(objectOrEmpty(previous), layout)) {
                    c.rollback(); return err(403, "Code- oder JNLP-Änderungen erfordern die Rolle hmi-script-editor");
                }
                JSONObject previousLayout = objectOrEmpty(previous);
                JSONArray nextWidgets = layout.getJSONArray("widgets");
                JSONArray previousWidgets = previousLayout.optJSONArray("widgets");
                // For each widget kept from the previous layout whose JSON differs in any way, the
                // save is refused if that widget id has any revision rows for this template's
                // page. Removed widgets (newWidget is null) and unchanged ones are skipped.
                if (previousWidgets != null) for (int w = 0; w < previousWidgets.length(); w++) {
                    JSONObject oldWidget = previousWidgets.getJSONObject(w); JSONObject newWidget = null;
                    // A linear search by id, so the whole check is quadratic in the widget count;
                    // with at most 80 widgets that is at most 6400 comparisons.
                    for (int j = 0; j < nextWidgets.length(); j++)
                        if (oldWidget.getString("id").equals(nextWidgets.getJSONObject(j).getString("id")))
                        { newWidget = nextWidgets.getJSONObject(j); break; }
                    if (newWidget == null || oldWidget.similar(newWidget)) continue;
                    try (PreparedStatement versions = c.prepareStatement("SELECT COUNT(*) FROM " + schema()
                        + "HMI_APP_WIDGET_REVISION WHERE PAGE_ID=(SELECT PAGE_ID FROM " + schema()
                        + "HMI_APP_TEMPLATE WHERE ID=?) AND WIDGET_ID=?")) {
                        versions.setString(1, templateId); versions.setString(2, oldWidget.getString("id"));
                        try (ResultSet versionRows = versions.executeQuery()) {
                            if (versionRows.next() && versionRows.getInt(1) > 0) {
                                c.rollback(); return err(409, "Versioniertes Widget " + oldWidget.getString("id")
                                    + " zuerst auschecken und einchecken");
                            }
                        }
                    }
                }
                // The STATUS='DRAFT' condition repeats the locked check; zero updated rows also
                // yields 409.
                try (PreparedStatement p = c.prepareStatement("UPDATE " + schema() + "HMI_APP_TEMPLATE SET LAYOUT_JSON=?,UPDATED_BY=?,UPDATED_AT=? WHERE ID=? AND STATUS='DRAFT'")) {
                    clob(p, 1, layout.toString()); p.setString(2, user()); p.setTimestamp(3, Timestamp.from(Instant.now())); p.setString(4, templateId);
                    if (p.executeUpdate() == 0) { c.rollback(); return err(409, "Template not a draft or not found"); }
                }
                audit(c, "template.saved", templateId, "");
                // A second audit row is written only when script text or launch settings changed,
                // so those edits get their own action name.
                if (scriptChanges(objectOrEmpty(previous), layout))
                    audit(c, "widget.script.edited", templateId, "Code or JNLP configuration updated");
                // JSONException is a RuntimeException, so validation errors raised inside the
                // transaction are also rolled back here before the outer handler maps them to 400.
                c.commit(); } catch (SQLException | RuntimeException e) { c.rollback(); throw e; }
            }
            return json(new JSONObject().put("ok", true));
        } catch (JSONException e) { return err(400, e.getMessage()); } catch (SQLException e) { return dbError(e); }
    }

    /**
     * Designer-only fetch of one template with its parsed layout; a blank stored layout is
     * returned as {}.
     */
    @GET @Path("templates/{templateId}")
    public Response getTemplate(@PathParam("templateId") String templateId) {
        Response denied = denied(designer()); if (denied != null) return denied;
        try (Connection c = HmiDb.open(); PreparedStatement p = c.prepareStatement("SELECT ID,PAGE_ID,VERSION_NO,STATUS,LAYOUT_JSON FROM " + schema() + "HMI_APP_TEMPLATE WHERE ID=?")) {
            p.setString(1, templateId); try (ResultSet rs = p.executeQuery()) { if (!rs.next()) return err(404, "Template not found"); return json(new JSONObject().put("id", rs.getString(1)).put("pageId", rs.getString(2)).put("version", rs.getInt(3)).put("status", rs.getString(4)).put("layout", objectOrEmpty(clob(rs, "LAYOUT_JSON")))); }
        } catch (SQLException e) { return dbError(e); }
    }

    /**
     * Moves a PUBLISHED template to ARCHIVED and refuses while any assignment still refers to it.
     * A draft, an already archived template or an unknown id gives 409. Both statements run with
     * auto-commit.
     */
    @POST @Path("templates/{templateId}/archive")
    public Response archive(@PathParam("templateId") String templateId) {
        Response denied = writeAllowed(publisher()); if (denied != null) return denied;
        try (Connection c = HmiDb.open()) {
            try (PreparedStatement check = c.prepareStatement("SELECT ID FROM " + schema() + "HMI_APP_ASSIGNMENT WHERE TEMPLATE_ID=?")) {
                check.setString(1, templateId); try (ResultSet rs = check.executeQuery()) { if (rs.next()) return err(409, "Template is assigned; update assignments before archiving"); }
            }
            try (PreparedStatement p = c.prepareStatement("UPDATE " + schema() + "HMI_APP_TEMPLATE SET STATUS='ARCHIVED' WHERE ID=? AND STATUS='PUBLISHED'")) { p.setString(1, templateId); if (p.executeUpdate() != 1) return err(409, "Not published or not found"); } audit(c, "template.archived", templateId, ""); return json(new JSONObject().put("ok", true)); }
        catch (SQLException e) { return dbError(e); }
    }

    /**
     * Publishes a draft in one transaction. The status is read first so that 404 and 409 can be
     * told apart. The UPDATE repeats STATUS='DRAFT', so if another request publishes in between,
     * the zero-row result becomes an SQLException and rolls back. Older published versions are
     * left PUBLISHED, and resolveTemplate chooses among them.
     */
    @POST @Path("templates/{templateId}/publish")
    public Response publish(@PathParam("templateId") String templateId) {
        Response denied = writeAllowed(publisher()); if (denied != null) return denied;
        try (Connection c = HmiDb.open()) { c.setAutoCommit(false); try {
            String pageId, status; try (PreparedStatement p = c.prepareStatement("SELECT PAGE_ID,STATUS FROM " + schema() + "HMI_APP_TEMPLATE WHERE ID=?")) { p.setString(1, templateId); try (ResultSet rs = p.executeQuery()) { if (!rs.next()) { c.rollback(); return err(404, "Template not found"); } pageId = rs.getString(1); status = rs.getString(2); } }
            if (!"DRAFT".equals(status)) { c.rollback(); return err(409, "Only drafts can be published"); }
            try (PreparedStatement p = c.prepareStatement("UPDATE " + schema() + "HMI_APP_TEMPLATE SET STATUS='PUBLISHED' WHERE ID=? AND STATUS='DRAFT'")) { p.setString(1, templateId); if (p.executeUpdate() != 1) throw new SQLException("Concurrent template publication"); }
            audit(c, "template.published", templateId, pageId); c.commit(); return json(new JSONObject().put("ok", true)); } catch (Exception transactionEx) { c.rollback(); throw transactionEx; } }
        catch (Exception e) { return dbError(e); }
    }

    /**
     * Builds the runtime view of a page for the caller at an optional station: the page record,
     * the resolved template, the merged preferences, and the layout after role filtering and
     * personal overrides. The steps run in order: existence (404), page permission (403), template
     * (404 when none), then preferences and overrides. Any exception, including JSON errors, is
     * reported as 500 through dbError.
     */
    @GET @Path("pages/{pageId}/effective")
    public Response effective(@PathParam("pageId") String pageId, @QueryParam("station") String station) {
        Response denied = denied(true); if (denied != null) return denied;
        // stationId is the validated key, "*" when no station is given, and is used for the
        // stored-layout lookup.
        String stationId; try { stationId = stationKey(station); } catch (JSONException e) { return err(400, e.getMessage()); }
        try (Connection c = HmiDb.open()) {
            JSONObject page = fetchPage(c, pageId); if (page == null) return err(404, "Page not found");
            if (!runtimePageAllowed(c, pageId)) return err(403, "Keine Berechtigung für diese Seite");
            List<String> groups = groups(c, user()); JSONObject template = resolveTemplate(c, pageId, station, groups); if (template == null) return err(404, "No published template assigned");
            // Preference precedence, lowest first: built-in defaults, the DEFAULT scope, each
            // group in list order, the station, then the user. merge overwrites key by key, so a
            // later scope wins only for keys it sets. Example: a group sets theme dark and the
            // user sets only accent, so the result has theme dark with the user's accent.
            JSONObject preferences = new JSONObject().put("fontScale", 1).put("theme", "ios").put("contrast", "normal").put("accent", "#a40640");
            merge(preferences, preference(c, "DEFAULT", "*")); for (String group : groups) merge(preferences, preference(c, "GROUP", group));
            if (station != null && !station.isEmpty()) merge(preferences, preference(c, "STATION", station)); merge(preferences, preference(c, "USER", user()));
            JSONObject overrides = new JSONObject(); String originalTemplate = "";
            // originalTemplateId reports which template the overrides were saved against, or an
            // empty string when the user has none; it can differ from the template resolved now.
            try (PreparedStatement p = c.prepareStatement("SELECT BASE_TEMPLATE_ID,OVERRIDES_JSON FROM " + schema() + "HMI_APP_LAYOUT WHERE USER_ID=? AND PAGE_ID=? AND STATION_ID=?")) { p.setString(1, user()); p.setString(2, pageId); p.setString(3, stationId); try (ResultSet rs = p.executeQuery()) { if (rs.next()) { originalTemplate = rs.getString(1); overrides = objectOrEmpty(clob(rs, "OVERRIDES_JSON")); } } }
            JSONObject effective = template.getJSONObject("layout"); JSONArray widgets = new JSONArray(); Set<String> granted = HmiAuth.roles(request);
            for (Object item : effective.getJSONArray("widgets")) {
                // Each widget is copied through its JSON text, so applying overrides does not
                // change the resolved template object.
                JSONObject widget = new JSONObject(item.toString()); String widgetId = widget.getString("id");
                JSONArray allowed = widget.optJSONArray("visibleToRoles");
                // An empty or missing visibleToRoles means everyone, and hmi-admin sees every
                // widget. Otherwise the caller needs at least one listed role, or the widget is
                // left out.
                if (allowed != null && allowed.length() > 0 && !granted.contains("hmi-admin")) {
                    boolean permitted = false; for (int i = 0; i < allowed.length(); i++) if (granted.contains(allowed.optString(i))) permitted = true;
                    if (!permitted) continue;
                }
                // Overrides apply only to personalizable widgets, which is the default. Stored
                // values replace x, y, w and h one by one, and hidden is honored only for widgets
                // that are not mandatory.
                if (widget.optBoolean("personalizable", true) && overrides.has(widgetId)) {
                    JSONObject override = overrides.getJSONObject(widgetId);
                    for (String key : new String[]{"x","y","w","h"}) if (override.has(key)) widget.put(key, override.getInt(key));
                    if (!widget.optBoolean("mandatory", false) && override.optBoolean("hidden", false)) widget.put("hidden", true);
                    // Enforces the 12-column limit after overrides: a widget that would end past
                    // column 12 is moved to column 0 instead of being rejected.
                    if (widget.getInt("x") + widget.getInt("w") > 12) widget.put("x", 0);
                }
                widgets.put(widget);
            }
            return json(new JSONObject().put("page", page).put("templateId", template.getString("id")).put("version", template.getInt("version")).put("originalTemplateId", originalTemplate).put("layout", new JSONObject().put("widgets", widgets)).put("preferences", preferences));
        } catch (Exception e) { return dbError(e); }
    }

    /**
     * Saves the caller's personal overrides for a page and station; any logged-in user with a
     * valid CSRF token may do so. Only overrides for widgets that exist and are personalizable in
     * the currently resolved template are kept, so entries for unknown ids are dropped silently,
     * while hiding a mandatory widget is rejected with 400.
     */
    @PUT @Path("pages/{pageId}/layout") @Consumes(MediaType.APPLICATION_JSON)
    public Response saveLayout(@PathParam("pageId") String pageId, String body) {
        Response denied = writeAllowed(true); if (denied != null) return denied;
        try { JSONObject in = parse(body); JSONObject overrides = validateOverrides(in.getJSONObject("overrides"));
            try (Connection c = HmiDb.open()) {
                if (!pageExists(c, pageId)) return err(404, "Page not found");
                if (!runtimePageAllowed(c, pageId)) return err(403, "Keine Berechtigung für diese Seite");
                // An empty station resolves without a station scope and is stored under the "*"
                // key. An invalid station makes stationKey throw JSONException below, which
                // becomes 400.
                JSONObject template = resolveTemplate(c, pageId, in.optString("station", ""), groups(c, user())); if (template == null) return err(409, "Page has no published template");
                JSONObject safe = new JSONObject(); for (Object o : template.getJSONObject("layout").getJSONArray("widgets")) { JSONObject w = (JSONObject) o; String widgetId = w.getString("id"); if (overrides.has(widgetId) && w.optBoolean("personalizable", true)) { JSONObject value = overrides.getJSONObject(widgetId); if (w.optBoolean("mandatory", false) && value.optBoolean("hidden", false)) return err(400, "Cannot hide mandatory widget"); safe.put(widgetId, value); } }
                // Update-then-insert keyed by user, page and station: zero updated rows means no
                // layout is stored yet, so the next statement inserts one.
                int updated; try (PreparedStatement p = c.prepareStatement("UPDATE " + schema() + "HMI_APP_LAYOUT SET OVERRIDES_JSON=?,BASE_TEMPLATE_ID=?,UPDATED_AT=? WHERE USER_ID=? AND PAGE_ID=? AND STATION_ID=?")) { clob(p, 1, safe.toString()); p.setString(2, template.getString("id")); p.setTimestamp(3, Timestamp.from(Instant.now())); p.setString(4, user()); p.setString(5, pageId); p.setString(6, stationKey(in.optString("station", ""))); updated = p.executeUpdate(); }
                if (updated == 0) { try (PreparedStatement p = c.prepareStatement("INSERT INTO " + schema() + "HMI_APP_LAYOUT(USER_ID,PAGE_ID,STATION_ID,BASE_TEMPLATE_ID,OVERRIDES_JSON,UPDATED_AT) VALUES(?,?,?,?,?,?)")) { p.setString(1, user()); p.setString(2, pageId); p.setString(3, stationKey(in.optString("station", ""))); p.setString(4, template.getString("id")); clob(p, 5, safe.toString()); p.setTimestamp(6, Timestamp.from(Instant.now())); p.executeUpdate(); } }
                // saved is the number of overrides kept after filtering against the template.
                audit(c, "user.layout", pageId, "Saved overrides"); return json(new JSONObject().put("ok", true).put("saved", safe.length()));
            } } catch (JSONException e) { return err(400, e.getMessage()); } catch (SQLException e) { return dbError(e); }
    }

    /**
     * Returns only the caller's own USER-scope preferences, or {} when none are stored, not the
     * merged values that effective computes.
     */
    @GET @Path("preferences")
    public Response myPreferences() {
        Response denied = denied(true); if (denied != null) return denied;
        try (Connection c = HmiDb.open()) { return json(preference(c, "USER", user())); } catch (SQLException e) { return dbError(e); }
    }

    /**
     * Any logged-in user may store their own preferences. The whole stored object is replaced, so
     * keys left out of the body are removed rather than kept.
     */
    @PUT @Path("preferences") @Consumes(MediaType.APPLICATION_JSON)
    public Response myPreferencesSave(String body) {
        Response denied = writeAllowed(true); if (denied != null) return denied;
        try { return storePreferences("USER", user(), parse(body)); } catch (JSONException e) { return err(400, e.getMessage()); }
    }

    @PUT @Path("groups/{group}/preferences") @Consumes(MediaType.APPLICATION_JSON)
    public Response groupPreferences(@PathParam("group") String group, String body) {
        // Admin-only. The group must be a legal key, which is checked after the role gate, so
        // callers without the role get 401 or 403 first.
        Response denied = writeAllowed(admin()); if (denied != null) return denied; if (!legalKey(group)) return err(400, "Invalid group");
        try { return storePreferences("GROUP", group, parse(body)); } catch (JSONException e) { return err(400, e.getMessage()); }
    }

    /**
     * Admin-only and idempotent: an existing membership returns ok without an insert or an audit
     * row. The member id is only length-checked, not matched against the key pattern like the
     * group.
     */
    @PUT @Path("groups/{group}/members/{member}")
    public Response groupMember(@PathParam("group") String group, @PathParam("member") String member) {
        Response denied = writeAllowed(admin()); if (denied != null) return denied;
        if (!legalKey(group) || member.length() > 255 || member.isEmpty()) return err(400, "Invalid group or member");
        try (Connection c = HmiDb.open()) {
            try (PreparedStatement p = c.prepareStatement("SELECT USER_ID FROM " + schema() + "HMI_APP_GROUP_MEMBER WHERE GROUP_ID=? AND USER_ID=?")) {
                p.setString(1, group); p.setString(2, member); try (ResultSet rs = p.executeQuery()) { if (rs.next()) return json(new JSONObject().put("ok", true)); } }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO " + schema() + "HMI_APP_GROUP_MEMBER(USER_ID,GROUP_ID) VALUES (?,?)")) { p.setString(1, member); p.setString(2, group); p.executeUpdate(); }
            audit(c, "group.member.added", group, member); return json(new JSONObject().put("ok", true)); }
        catch (SQLException e) { return dbError(e); }
    }

    /**
     * Assigns a published template to a page for one scope; the template must belong to pageId and
     * be PUBLISHED. Priority defaults to 0 within 0..1000. scopeId is free text up to 255
     * characters, but resolveTemplate only looks up DEFAULT assignments whose scopeId is "*".
     */
    @POST @Path("assignments") @Consumes(MediaType.APPLICATION_JSON)
    public Response assign(String body) {
        Response denied = writeAllowed(publisher()); if (denied != null) return denied;
        try { JSONObject in = parse(body); String pageId = need(in, "pageId", 64), templateId = need(in, "templateId", 64), scopeType = need(in, "scopeType", 20), scopeId = need(in, "scopeId", 255);
            if (!scopeType.equals("GROUP") && !scopeType.equals("STATION") && !scopeType.equals("DEFAULT")) return err(400, "Invalid scope");
            try (Connection c = HmiDb.open()) { try (PreparedStatement check = c.prepareStatement("SELECT STATUS FROM " + schema() + "HMI_APP_TEMPLATE WHERE ID=? AND PAGE_ID=?")) { check.setString(1, templateId); check.setString(2, pageId); try (ResultSet rs = check.executeQuery()) { if (!rs.next() || !"PUBLISHED".equals(rs.getString(1))) return err(400, "Only published templates can be assigned"); } } try (PreparedStatement p = c.prepareStatement("INSERT INTO " + schema() + "HMI_APP_ASSIGNMENT(ID,PAGE_ID,SCOPE_TYPE,SCOPE_ID,TEMPLATE_ID,PRIORITY) VALUES(?,?,?,?,?,?)")) { p.setString(1, id()); p.setString(2, pageId); p.setString(3, scopeType); p.setString(4, scopeId); p.setString(5, templateId); p.setInt(6, bounded(in, "priority", 0, 1000, 0)); p.executeUpdate(); } audit(c, "template.assigned", templateId, scopeType + ":" + scopeId); return json(new JSONObject().put("ok", true)); }
        } catch (JSONException e) { return err(400, e.getMessage()); } catch (SQLException e) { return dbError(e); }
    }

    /**
     * Validates the input, then writes the preference row for one scope by trying an UPDATE and
     * inserting when no row matched; the stored object is returned. validatePreferences runs
     * before the connection opens, so its JSONException reaches the caller's 400 handler.
     */
    private Response storePreferences(String type, String id, JSONObject input) {
        JSONObject prefs = validatePreferences(input);
        try (Connection c = HmiDb.open()) {
            int updated; try (PreparedStatement p = c.prepareStatement("UPDATE " + schema() + "HMI_APP_PREF SET PREFS_JSON=?,UPDATED_AT=? WHERE SCOPE_TYPE=? AND SCOPE_ID=?")) { clob(p, 1, prefs.toString()); p.setTimestamp(2, Timestamp.from(Instant.now())); p.setString(3, type); p.setString(4, id); updated = p.executeUpdate(); }
            if (updated == 0) { try (PreparedStatement p = c.prepareStatement("INSERT INTO " + schema() + "HMI_APP_PREF(SCOPE_TYPE,SCOPE_ID,PREFS_JSON,UPDATED_AT) VALUES (?,?,?,?)")) { p.setString(1, type); p.setString(2, id); clob(p, 3, prefs.toString()); p.setTimestamp(4, Timestamp.from(Instant.now())); p.executeUpdate(); } }
            audit(c, "preferences.saved", type + ":" + id, ""); return json(prefs);
        } catch (SQLException e) { return dbError(e); }
    }

    /**
     * A missing row and blank stored JSON both yield an empty object, which merge treats as no
     * change.
     */
    private JSONObject preference(Connection c, String type, String id) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT PREFS_JSON FROM " + schema() + "HMI_APP_PREF WHERE SCOPE_TYPE=? AND SCOPE_ID=?")) { p.setString(1, type); p.setString(2, id); try (ResultSet rs = p.executeQuery()) { return rs.next() ? objectOrEmpty(clob(rs, "PREFS_JSON")) : new JSONObject(); } }
    }
    /**
     * Shallow merge: a nested object in source replaces the target's value as a whole.
     */
    private static void merge(JSONObject target, JSONObject source) { for (String key : source.keySet()) target.put(key, source.get(key)); }
    /**
     * Collects the user's groups from direct membership rows, sorted, then appends the
     * person-group keys for the user's PERS_ID when HmiAuth resolves one, skipping duplicates.
     * This list order is the group order used for template resolution and preference merging.
     */
    private List<String> groups(Connection c, String userId) throws SQLException {
        List<String> result = new ArrayList<>(); try (PreparedStatement p = c.prepareStatement("SELECT GROUP_ID FROM " + schema() + "HMI_APP_GROUP_MEMBER WHERE USER_ID=? ORDER BY GROUP_ID")) { p.setString(1, userId); try (ResultSet rs = p.executeQuery()) { while (rs.next()) result.add(rs.getString(1)); } }
        String pers = HmiAuth.persId(c, userId); if (pers != null) { try (PreparedStatement p = c.prepareStatement("SELECT GROUP_KEY FROM " + schema() + "HMI_APP_PERSON_GROUP WHERE PERS_ID=? ORDER BY GROUP_KEY")) { p.setString(1, pers); try (ResultSet rs = p.executeQuery()) { while (rs.next()) if (!result.contains(rs.getString(1))) result.add(rs.getString(1)); } } }
        return result;
    }
    /**
     * Returns null for an unknown id. The object includes the page's visibleToRoles, so
     * runtimePageAllowed can pass it on to HmiPageAccess.visible.
     */
    private JSONObject fetchPage(Connection c, String pageId) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT ID,PAGE_KEY,TITLE,MENU_GROUP,SORT_ORDER,ENABLED,PARENT_PAGE_ID FROM " + schema() + "HMI_APP_PAGE WHERE ID=?")) { p.setString(1, pageId); try (ResultSet rs = p.executeQuery()) { return rs.next() ? new JSONObject().put("id", rs.getString(1)).put("key", rs.getString(2)).put("title", rs.getString(3)).put("menuGroup", rs.getString(4)).put("order", rs.getInt(5)).put("enabled", rs.getInt(6) != 0).put("parentPageId", rs.getString(7) == null ? JSONObject.NULL : rs.getString(7)).put("visibleToRoles", HmiPageAccess.read(c, schema(), pageId)) : null; } }
    }

    /**
     * Designers pass without further checks. For other callers, the page and each ancestor up to
     * the root are fetched into a map, which HmiPageAccess.visible then judges against the
     * caller's roles. A missing ancestor or a loop in the stored parent chain denies access.
     */
    private boolean runtimePageAllowed(Connection c, String pageId) throws SQLException {
        if (designer()) return true;
        Map<String, JSONObject> all = new HashMap<>(); String cursor = pageId;
        while (cursor != null) {
            if (all.containsKey(cursor)) return false;
            JSONObject page = fetchPage(c, cursor); if (page == null) return false;
            all.put(cursor, page); cursor = page.isNull("parentPageId") ? null : page.optString("parentPageId", null);
        }
        return HmiPageAccess.visible(pageId, all, HmiAuth.roles(request));
    }
    private boolean pageExists(Connection c, String pageId) throws SQLException { return fetchPage(c, pageId) != null; }
    /**
     * Tries scopes in a fixed order: the station when given, each group in list order, then
     * DEFAULT with scope id "*". The first scope with a published assignment wins, taking the
     * highest PRIORITY and then the highest version. Example: station S1 and groups A and B give
     * STATION:S1, GROUP:A, GROUP:B, DEFAULT:*.
     */
    private JSONObject resolveTemplate(Connection c, String pageId, String station, List<String> groups) throws SQLException {
        List<String> order = new ArrayList<>(); if (station != null && !station.isEmpty()) order.add("STATION:" + station);
        for (String group : groups) order.add("GROUP:" + group); order.add("DEFAULT:*");
        for (String scope : order) {
            // split with a limit of 2 keeps any further colons in the scope id: GROUP:a:b gives
            // GROUP and a:b.
            String[] parts = scope.split(":", 2);
            try (PreparedStatement p = c.prepareStatement("SELECT T.ID,T.VERSION_NO,T.LAYOUT_JSON FROM " + schema() + "HMI_APP_ASSIGNMENT A JOIN " + schema() + "HMI_APP_TEMPLATE T ON A.TEMPLATE_ID=T.ID WHERE A.PAGE_ID=? AND A.SCOPE_TYPE=? AND A.SCOPE_ID=? AND T.STATUS='PUBLISHED' ORDER BY A.PRIORITY DESC,T.VERSION_NO DESC")) {
                p.setString(1, pageId); p.setString(2, parts[0]); p.setString(3, parts[1]); try (ResultSet rs = p.executeQuery()) { if (rs.next()) return new JSONObject().put("id", rs.getString(1)).put("version", rs.getInt(2)).put("layout", objectOrEmpty(clob(rs, "LAYOUT_JSON"))); }
            }
        }
        // When no scope matches, the page's newest published template is used even without an
        // assignment; null is returned only when the page has no published template.
        try (PreparedStatement p = c.prepareStatement("SELECT ID,VERSION_NO,LAYOUT_JSON FROM " + schema() + "HMI_APP_TEMPLATE WHERE PAGE_ID=? AND STATUS='PUBLISHED' ORDER BY VERSION_NO DESC")) { p.setString(1, pageId); try (ResultSet rs = p.executeQuery()) { return rs.next() ? new JSONObject().put("id", rs.getString(1)).put("version", rs.getInt(2)).put("layout", objectOrEmpty(clob(rs, "LAYOUT_JSON"))) : null; } }
    }
    /**
     * Writes on the caller's connection, so inside a transaction the audit row commits or rolls
     * back together with the change. details is cut to its first 1000 characters.
     */
    private void audit(Connection c, String action, String entity, String details) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("INSERT INTO " + schema() + "HMI_APP_AUDIT(ID,ACTOR,ACTION_NAME,ENTITY_ID,DETAILS,CREATED_AT) VALUES(?,?,?,?,?,?)")) { p.setString(1, id()); p.setString(2, user()); p.setString(3, action); p.setString(4, entity); p.setString(5, details.length() > 1000 ? details.substring(0,1000) : details); p.setTimestamp(6, Timestamp.from(Instant.now())); p.executeUpdate(); }
    }
    /**
     * Logs the full exception on the server and returns a fixed 500 message, so SQL and stack
     * details stay out of the response.
     */
    private Response dbError(Exception e) { Logger.getLogger(HmiApiResource.class.getName()).log(Level.SEVERE, "HMI DB operation failed", e); return err(500, "Database operation failed; check server logs"); }
}
