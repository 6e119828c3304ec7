/*
 * Reads the login, station and context strings that IMSAPI sign-in keeps in the HTTP session, and
 * derives HMI roles for that login. Roles come from comma-separated lists in system properties or
 * environment variables. Once the schema is ready, they also come from group membership and
 * personnel role tables reached through HmiDb. CSRF protection pairs initCsrf, which must run
 * first to put a random token in the session, with csrf, which checks the Origin and the
 * X-CSRF-Token header. Each role helper calls roles, so each check queries the database again.
 */
package com.prilerix.hmi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/** Maps the existing IMSAPI session/authorization to HMI-specific application roles. */
final class HmiAuth {
    /**
     * Session attribute names; only CSRF is written here.
     */
    static final String IDENTITY = "HMI_IMSAPI_USER";
    static final String STATION = "HMI_IMSAPI_STATION";
    static final String CONTEXT = "HMI_IMSAPI_CONTEXT";
    static final String TARGET = "HMI_IMSAPI_TARGET";
    static final String CSRF = "HMI_CSRF";
    private static final SecureRandom RANDOM = new SecureRandom();
    private HmiAuth() {}

    /**
     * getSession(false) never creates a session, and a non-string or empty value counts as
     * anonymous, so callers can test for null alone.
     */
    static String user(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object value = session == null ? null : session.getAttribute(IDENTITY);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    static String station(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object value = session == null ? null : session.getAttribute(STATION);
        return value instanceof String ? (String) value : null;
    }

    static JSONObject context(HttpServletRequest request) {
        HttpSession s = request.getSession(false);
        Object raw = s == null ? null : s.getAttribute(CONTEXT);
        // Parsed anew on each call, so callers get their own object; a malformed stored string
        // throws JSONException.
        return raw instanceof String ? new JSONObject((String) raw) : null;
    }

    /**
     * Reuses an existing token so every page in one session shares it. A new one is 32 random
     * bytes in URL-safe Base64 without padding, 43 characters.
     */
    static String initCsrf(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null || user(request) == null) return null;
        String current = (String) session.getAttribute(CSRF);
        if (current != null) return current;
        byte[] buffer = new byte[32]; RANDOM.nextBytes(buffer);
        current = Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
        session.setAttribute(CSRF, current);
        return current;
    }

    static boolean sameOrigin(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        if (origin == null || origin.isEmpty()) return true;
        String allowed = config("hmi.public.origin", "HMI_PUBLIC_ORIGIN");
        if (allowed.isEmpty()) {
            String scheme = request.getScheme();
            int port = request.getServerPort();
            allowed = scheme + "://" + request.getServerName()
                    + (("https".equalsIgnoreCase(scheme) && port == 443)
                    || ("http".equalsIgnoreCase(scheme) && port == 80) ? "" : ":" + port);
        }
        return origin.equalsIgnoreCase(allowed);
    }
    /** A missing Origin is accepted, but a present Origin must match; the session token must match too. */
    static boolean csrf(HttpServletRequest request) {
        HttpSession s = request.getSession(false);
        if (s == null || user(request) == null || !sameOrigin(request)) return false;
        Object expected = s.getAttribute(CSRF); String given = request.getHeader("X-CSRF-Token");
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        return expected instanceof String && given != null
                && MessageDigest.isEqual(((String) expected).getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    /** Looks up the personnel id mapped to a login. */
    static String persId(Connection c, String login) throws SQLException {
        // Uppercasing both sides with Locale.ROOT makes the login match case-insensitive; with
        // several rows only the first is used, and with none the result is null.
        try (PreparedStatement p = c.prepareStatement("SELECT PERS_ID FROM " + HmiDb.schemaPrefix() + "HMI_APP_LOGIN_PERSON WHERE UPPER(LOGIN_ID)=?")) {
            p.setString(1, login.toUpperCase(Locale.ROOT));
            try (ResultSet r = p.executeQuery()) { return r.next() ? HmiPersonnel.normalizeId(r.getString(1)) : null; }
        }
    }

    /**
     * Built fresh on each call. The configured lists come first, so they grant roles even before
     * the schema exists. Group membership is then matched on the login exactly as stored, unlike
     * the case-insensitive lists. An SQLException is logged, and the roles gathered so far are
     * returned.
     */
    static Set<String> roles(HttpServletRequest request) {
        Set<String> result = new HashSet<>();
        String login = user(request); if (login == null) return result;
        if (listed(login, "hmi.admin.users", "HMI_ADMIN_USERS")) result.add("hmi-admin");
        if (listed(login, "hmi.designer.users", "HMI_DESIGNER_USERS")) result.add("hmi-designer");
        if (listed(login, "hmi.publisher.users", "HMI_PUBLISHER_USERS")) result.add("hmi-publisher");
        if (!HmiSchemaBootstrap.isReady()) return result;
        String prefix = HmiDb.schemaPrefix();
        try (java.sql.Connection c = HmiDb.open()) {
            try (PreparedStatement p = c.prepareStatement("SELECT GROUP_ID FROM " + prefix + "HMI_APP_GROUP_MEMBER WHERE USER_ID=?")) {
                p.setString(1, login);
                try (ResultSet r = p.executeQuery()) { while (r.next()) result.add(r.getString(1)); }
            }
            // Without a personnel mapping, only configured and group roles apply.
            String pers = persId(c, login); if (pers == null) return result;
            try (PreparedStatement p = c.prepareStatement("SELECT ROLE_KEY FROM " + prefix + "HMI_APP_PERSON_ROLE WHERE PERS_ID=?")) {
                p.setString(1, pers); try (ResultSet r = p.executeQuery()) { while (r.next()) result.add(r.getString(1)); }
            }
            try (PreparedStatement p = c.prepareStatement("SELECT GR.ROLE_KEY FROM " + prefix + "HMI_APP_PERSON_GROUP PG JOIN " + prefix + "HMI_APP_GROUP_ROLE GR ON PG.GROUP_KEY=GR.GROUP_KEY WHERE PG.PERS_ID=?")) {
                p.setString(1, pers); try (ResultSet r = p.executeQuery()) { while (r.next()) result.add(r.getString(1)); }
            }
        } catch (SQLException e) { Logger.getLogger(HmiAuth.class.getName()).log(Level.WARNING, "HMI roles lookup failed", e); }
        return result;
    }

    static boolean role(HttpServletRequest request, String role) { return roles(request).contains(role); }
    static boolean hasAnyRole(HttpServletRequest request, JSONArray allowed) {
        // An empty or missing list admits any logged-in user, and hmi-admin passes every non-empty
        // list.
        if (allowed == null || allowed.length() == 0) return user(request) != null;
        Set<String> granted = roles(request); if (granted.contains("hmi-admin")) return true;
        for (int i = 0; i < allowed.length(); i++) if (granted.contains(allowed.optString(i))) return true;
        return false;
    }
    static boolean admin(HttpServletRequest r) { return role(r, "hmi-admin"); }
    /**
     * Publishers and admins also count as designers.
     */
    static boolean designer(HttpServletRequest r) { return admin(r) || role(r, "hmi-designer") || role(r, "hmi-publisher"); }
    static boolean publisher(HttpServletRequest r) { return admin(r) || role(r, "hmi-publisher"); }
    static boolean scriptEditor(HttpServletRequest r) { return admin(r) || role(r, "hmi-script-editor"); }

    /**
     * Entries are trimmed and compared ignoring case, so a setting of "ops1, Admin2" admits login
     * ADMIN2.
     */
    private static boolean listed(String user, String property, String env) {
        String configured = config(property, env);
        return Arrays.stream(configured.split(",")).map(String::trim).anyMatch(user::equalsIgnoreCase);
    }
    /**
     * A blank system property falls back to the environment variable; the result is trimmed and
     * never null.
     */
    static String config(String property, String env) {
        String v = System.getProperty(property); if (v == null || v.trim().isEmpty()) v = System.getenv(env);
        return v == null ? "" : v.trim();
    }
}
