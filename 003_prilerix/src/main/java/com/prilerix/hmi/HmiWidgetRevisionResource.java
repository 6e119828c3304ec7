/*
 * Serves a REST API for per-widget versioning inside a DRAFT template layout. A designer checks
 * out one widget to get a random token and a 60-minute exclusive lock, then either checks in an
 * edited widget, restores a stored revision, or releases the lock. Check-out, check-in and restore
 * each run in one transaction that first row-locks the template through draft(), so these requests
 * on the same template run one after another. Revisions are numbered per page and widget as
 * MAX(REV_NO)+1. Revision 1 is written at the first check-out as the starting copy. Lock rows are
 * keyed by page:widget and replaced on re-checkout once expired.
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
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Individual widget versions, exclusive widget-level check-out, and protected
 * widget-only check-in/restore. Every endpoint requires a real IMS API session;
 * there is no anonymous or userId parameter in any contract.
 */
@Path("/hmi/v1/widget-revisions")
@Produces(MediaType.APPLICATION_JSON)
public class HmiWidgetRevisionResource {
    private static final Logger LOG = Logger.getLogger(HmiWidgetRevisionResource.class.getName());
    /**
     * Lifetime of a checkout lock. It is stored as EXPIRES_AT = now + 60 minutes and reported to
     * the client as expiresInMinutes.
     */
    private static final int LOCK_MINUTES = 60;

    /**
     * Injected per request; user(), check() and the script-editor test read the session user and
     * roles from it through HmiAuth.
     */
    @Context private HttpServletRequest request;

    private String user() { return HmiAuth.user(request); }
    private static String prefix() { return HmiDb.schemaPrefix(); }

    /**
     * Wraps a JSON object or array in a 200 response. no-store keeps lock tokens and revision data
     * out of HTTP caches.
     */
    private Response json(Object value) {
        return Response.ok(value.toString(), MediaType.APPLICATION_JSON)
            .header("Cache-Control", "no-store")
            .build();
    }

    /**
     * Builds a body of the form {"error": msg}; JSONObject escapes the message, so owner names
     * placed in it still give valid JSON.
     */
    private Response error(int code, String msg) {
        return Response.status(code).type(MediaType.APPLICATION_JSON)
            .entity(new JSONObject().put("error", msg).toString()).build();
    }

    /**
     * Returns null when the request may proceed, otherwise the response for the first failing
     * gate, in this order: no session 401, schema not ready 503, no designer role 403, and for
     * writes only a failed CSRF check 403. Callers return a non-null result unchanged.
     */
    private Response check(boolean write) {
        if (user() == null) return error(401, "IMSAPI Anmeldung erforderlich");
        if (!HmiSchemaBootstrap.isReady()) return error(503, "HMI Datenbankschema nicht bereit");
        if (!HmiAuth.designer(request)) return error(403, "hmi-designer erforderlich");
        if (write && !HmiAuth.csrf(request)) return error(403, "CSRF ungueltig");
        return null;
    }

    /**
     * Accepts 1 to 120 letters, digits, underscores, dots or hyphens. It is applied to template
     * ids, widget ids and tokens before use; a 36-character UUID token with hyphens passes.
     */
    private static boolean key(String value) {
        return value != null && value.matches("[A-Za-z0-9_.-]{1,120}");
    }

    private static String lockKey(String page, String widget) { return page + ":" + widget; }

    /**
     * Reads a character column in 4096-char chunks and throws once more than 1,000,000 chars have
     * built up, so an oversized JSON fails as SQLException instead of growing without bound. A
     * NULL column gives an empty string. IOException is rethrown as SQLException so callers handle
     * a single exception type.
     */
    private static String readClob(ResultSet rs, String column) throws SQLException {
        try (Reader reader = rs.getCharacterStream(column)) {
            if (reader == null) return "";
            StringBuilder result = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                result.append(buffer, 0, read);
                if (result.length() > 1_000_000) throw new SQLException("JSON too large");
            }
            return result.toString();
        } catch (IOException ex) { throw new SQLException("Read failed", ex); }
    }

    /**
     * Binds the JSON as a character stream whose declared length is the String's char count.
     */
    private static void putJson(PreparedStatement p, int index, String json) throws SQLException {
        p.setCharacterStream(index, new StringReader(json), json.length());
    }

    /**
     * Selects the template row with a write lock held until commit or rollback: FOR UPDATE on
     * Oracle, UPDLOCK/ROWLOCK table hints on the other dialect. Because of this lock, the layout
     * read here is still the current one when commit() later updates it.
     */
    private static String lockSql() {
        return HmiDb.isOracle()
            ? "SELECT PAGE_ID, STATUS, LAYOUT_JSON FROM " + prefix() + "HMI_APP_TEMPLATE WHERE ID=? FOR UPDATE"
            : "SELECT PAGE_ID, STATUS, LAYOUT_JSON FROM " + prefix()
                + "HMI_APP_TEMPLATE WITH (UPDLOCK, ROWLOCK) WHERE ID=?";
    }

    /**
     * Page id and parsed layout of a template row whose status is DRAFT.
     */
    private static final class Draft { String page; JSONObject layout; }

    /**
     * Returns null when the template row is missing or its STATUS is not DRAFT; callers turn that
     * into 409. It must run with auto-commit off, because the row lock from lockSql() only lasts
     * until the transaction ends.
     */
    private static Draft draft(Connection c, String template) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(lockSql())) {
            p.setString(1, template);
            try (ResultSet rs = p.executeQuery()) {
                if (!rs.next() || !"DRAFT".equals(rs.getString(2))) return null;
                Draft d = new Draft();
                d.page = rs.getString(1);
                d.layout = new JSONObject(readClob(rs, "LAYOUT_JSON"));
                return d;
            }
        }
    }

    /**
     * Scans layout.widgets for the first entry whose id equals the given id and returns that
     * element itself, not a copy. Returns null when the array is absent or no entry matches.
     */
    private static JSONObject widget(JSONObject layout, String id) {
        JSONArray widgets = layout.optJSONArray("widgets");
        if (widgets == null) return null;
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            if (id.equals(widget.optString("id"))) return widget;
        }
        return null;
    }

    /**
     * MAX over no rows is SQL NULL, which getInt reads as 0, so 0 means the widget has no
     * revisions yet. Example: with revisions 1, 2 and 3 this returns 3, and the next check-in
     * writes 4.
     */
    private static int latest(Connection c, String page, String widget) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT MAX(REV_NO) FROM " + prefix()
                + "HMI_APP_WIDGET_REVISION WHERE PAGE_ID=? AND WIDGET_ID=?")) {
            p.setString(1, page); p.setString(2, widget);
            try (ResultSet rs = p.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    /**
     * Inserts one revision row with a fresh UUID key and the current time; the caller chooses the
     * revision number.
     */
    private static void addRevision(Connection c, String page, String widget, String template,
            int revision, JSONObject data, String actor, String note) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("INSERT INTO " + prefix()
            + "HMI_APP_WIDGET_REVISION (ID,PAGE_ID,WIDGET_ID,REV_NO,TEMPLATE_ID,WIDGET_JSON,NOTES,AUTHOR,CREATED_AT) VALUES (?,?,?,?,?,?,?,?,?)")) {
            p.setString(1, UUID.randomUUID().toString()); p.setString(2, page); p.setString(3, widget);
            p.setInt(4, revision); p.setString(5, template); putJson(p, 6, data.toString());
            p.setString(7, note); p.setString(8, actor); p.setTimestamp(9, Timestamp.from(Instant.now()));
            p.executeUpdate();
        }
    }

    /**
     * Returns the lock row for a key as owner, token, expires in epoch millis and template, or
     * null when there is none. Expired rows are returned too, so callers compare expires with the
     * current time themselves.
     */
    private static JSONObject activeLock(Connection c, String key) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT OWNER_ID, LOCK_TOKEN, EXPIRES_AT, TEMPLATE_ID FROM " + prefix()
                + "HMI_APP_WIDGET_LOCK WHERE LOCK_KEY=?")) {
            p.setString(1, key);
            try (ResultSet rs = p.executeQuery()) {
                if (!rs.next()) return null;
                return new JSONObject().put("owner", rs.getString(1)).put("token", rs.getString(2))
                    .put("expires", rs.getTimestamp(3).toInstant().toEpochMilli()).put("template", rs.getString(4));
            }
        }
    }

    /**
     * Delete-then-insert replaces any earlier lock row for the key, including an expired one. Both
     * statements run in the caller's transaction and take effect only at its commit.
     */
    private static void writeLock(Connection c, String key, String page, String widget, String template,
            String owner, String token) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("DELETE FROM " + prefix() + "HMI_APP_WIDGET_LOCK WHERE LOCK_KEY=?")) {
            p.setString(1, key); p.executeUpdate();
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO " + prefix()
                + "HMI_APP_WIDGET_LOCK (LOCK_KEY,PAGE_ID,WIDGET_ID,TEMPLATE_ID,OWNER_ID,LOCK_TOKEN,EXPIRES_AT) VALUES (?,?,?,?,?,?,?)")) {
            p.setString(1, key); p.setString(2, page); p.setString(3, widget);
            p.setString(4, template); p.setString(5, owner); p.setString(6, token);
            p.setTimestamp(7, Timestamp.from(Instant.now().plus(LOCK_MINUTES, ChronoUnit.MINUTES)));
            p.executeUpdate();
        }
    }

    /**
     * Takes an exclusive lock on one widget of a DRAFT template for LOCK_MINUTES and returns the
     * token that check-in, restore and release need. An unexpired lock gives 423 even when the
     * caller owns it; an expired lock is overwritten.
     */
    @POST
    @Path("{template}/{widget}/checkout")
    public Response checkout(@PathParam("template") String template, @PathParam("widget") String widget) {
        Response denied = check(true); if (denied != null) return denied;
        if (!key(template) || !key(widget)) return error(400, "Ungueltige IDs");
        try (Connection c = HmiDb.open()) {
            c.setAutoCommit(false);
            try {
                Draft d = draft(c, template);
                if (d == null) { c.rollback(); return error(409, "Entwurf nicht gefunden"); }
                JSONObject current = widget(d.layout, widget);
                if (current == null) { c.rollback(); return error(404, "Widget nicht vorhanden"); }
                String lock = lockKey(d.page, widget);
                JSONObject existing = activeLock(c, lock);
                if (existing != null && existing.getLong("expires") > System.currentTimeMillis()) {
                    c.rollback(); return error(423, "Widget ist bereits von " + existing.getString("owner") + " ausgecheckt");
                }
                int rev = latest(c, d.page, widget);
                // The first check-out of a widget stores its current layout JSON as revision 1, so
                // a starting version exists to restore.
                if (rev == 0) { addRevision(c, d.page, widget, template, 1, current, user(), "Ausgangsversion"); rev = 1; }
                String token = UUID.randomUUID().toString();
                writeLock(c, lock, d.page, widget, template, user(), token);
                c.commit();
                return json(new JSONObject().put("token", token).put("version", rev).put("expiresInMinutes", LOCK_MINUTES));
            } catch (Exception ex) { c.rollback(); throw ex; }
        } catch (Exception ex) { LOG.log(Level.WARNING, "Checkout failed", ex); return error(500, "Checkout fehlgeschlagen; Serverlog pruefen"); }
    }

    /**
     * Lists revisions newest first with number, note, author and ISO-8601 creation time; no
     * revisions gives an empty array. The template row is read without a lock and in any status,
     * only to resolve the page id the revisions are filed under.
     */
    @GET
    @Path("{template}/{widget}/history")
    public Response history(@PathParam("template") String template, @PathParam("widget") String widget) {
        Response denied = check(false); if (denied != null) return denied;
        if (!key(template) || !key(widget)) return error(400, "Ungueltige IDs");
        try (Connection c = HmiDb.open()) {
            String page;
            try (PreparedStatement p = c.prepareStatement("SELECT PAGE_ID FROM " + prefix() + "HMI_APP_TEMPLATE WHERE ID=?")) {
                p.setString(1, template); try (ResultSet rs = p.executeQuery()) {
                    if (!rs.next()) return error(404, "Vorlage nicht gefunden"); page = rs.getString(1);
                }
            }
            JSONArray out = new JSONArray();
            try (PreparedStatement p = c.prepareStatement("SELECT REV_NO, NOTES, AUTHOR, CREATED_AT FROM " + prefix()
                    + "HMI_APP_WIDGET_REVISION WHERE PAGE_ID=? AND WIDGET_ID=? ORDER BY REV_NO DESC")) {
                p.setString(1, page); p.setString(2, widget);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) out.put(new JSONObject().put("version", rs.getInt(1)).put("note", rs.getString(2))
                        .put("author", rs.getString(3)).put("createdAt", rs.getTimestamp(4).toInstant().toString()));
                }
            }
            return json(out);
        } catch (SQLException ex) { LOG.log(Level.WARNING, "Revision history failed", ex); return error(500, "Versionshistorie nicht lesbar"); }
    }

    /**
     * Shared body of check-in and restore. The order matters. First the template row is locked.
     * The caller must then hold a matching, unexpired lock. The proposed widget must keep the old
     * id and type and pass HmiApiResource.validateTemplate. Without the script-editor role,
     * scriptChanges must report no script change. Only then is the layout rewritten, a new
     * revision appended and the lock deleted, all in one commit.
     */
    private Response commit(String template, String widget, JSONObject body, boolean restore) {
        Response denied = check(true); if (denied != null) return denied;
        if (!key(template) || !key(widget)) return error(400, "Ungueltige IDs");
        String token = body.optString("token", "");
        if (!key(token)) return error(400, "Checkout-Token fehlt");
        // A missing note defaults by mode. A blank one trims to empty and is later stored as
        // "Aenderung", or dropped from the restore prefix.
        String note = body.optString("note", restore ? "Wiederherstellung" : "Aenderung").trim();
        if (note.length() > 500) return error(400, "Kommentar zu lang");
        try (Connection c = HmiDb.open()) {
            c.setAutoCommit(false);
            try {
                Draft d = draft(c, template);
                if (d == null) { c.rollback(); return error(409, "Entwurf nicht vorhanden"); }
                String lock = lockKey(d.page, widget);
                JSONObject lockInfo = activeLock(c, lock);
                // One 409 covers all five conditions. The lock must exist, belong to this user and
                // have been taken for this template. A lock taken for another template with the
                // same page does not count. It must also carry this token and not have reached its
                // expiry millisecond.
                if (lockInfo == null || !user().equals(lockInfo.getString("owner")) || !template.equals(lockInfo.getString("template"))
                    || !token.equals(lockInfo.getString("token")) || lockInfo.getLong("expires") <= System.currentTimeMillis()) {
                    c.rollback(); return error(409, "Checkout fehlt, ist abgelaufen oder gehoert einem anderen Benutzer");
                }
                JSONObject previous = widget(d.layout, widget);
                if (previous == null) { c.rollback(); return error(404, "Widget nicht mehr vorhanden"); }
                JSONObject proposed;
                if (restore) {
                    // Revision numbers start at 1, so a missing, zero or negative value is
                    // rejected before any query.
                    int revision = body.optInt("revision", 0);
                    if (revision <= 0) { c.rollback(); return error(400, "Revision ungueltig"); }
                    try (PreparedStatement p = c.prepareStatement("SELECT WIDGET_JSON FROM " + prefix()
                            + "HMI_APP_WIDGET_REVISION WHERE PAGE_ID=? AND WIDGET_ID=? AND REV_NO=?")) {
                        p.setString(1, d.page); p.setString(2, widget); p.setInt(3, revision);
                        try (ResultSet rs = p.executeQuery()) {
                            if (!rs.next()) { c.rollback(); return error(404, "Revision nicht gefunden"); }
                            proposed = new JSONObject(readClob(rs, "WIDGET_JSON"));
                        }
                    }
                    // Example: restoring revision 2 with note "fix" stores "Wiederherstellung von
                    // v2 - fix".
                    note = "Wiederherstellung von v" + revision + (note.isEmpty() ? "" : " - " + note);
                } else {
                    // getJSONObject throws JSONException when "widget" is missing or not an
                    // object. The rollback handler rethrows it, and the outer catch maps it to 400
                    // with the parser's message.
                    proposed = body.getJSONObject("widget");
                }
                // Both modes refuse a changed id or type, which keeps the page:widget lock and the
                // revision series tied to the same element.
                if (!widget.equals(proposed.optString("id")) || !previous.optString("type").equals(proposed.optString("type"))) {
                    c.rollback(); return error(400, "Widget ID/Typ darf nicht geaendert werden");
                }
                // The widget is validated inside a one-element layout, and the widget taken from
                // the validator's result replaces the proposed one, so the validated form is what
                // gets stored.
                JSONObject wrapper = HmiApiResource.validateTemplate(new JSONObject()
                    .put("widgets", new JSONArray().put(proposed)));
                proposed = wrapper.getJSONArray("widgets").getJSONObject(0);
                // The script comparison also uses one-element wrappers, so only this widget's old
                // and new state are compared.
                if (!HmiAuth.scriptEditor(request) && HmiApiResource.scriptChanges(
                        new JSONObject().put("widgets", new JSONArray().put(previous)),
                        new JSONObject().put("widgets", new JSONArray().put(proposed)))) {
                    c.rollback(); return error(403, "Aenderung am JavaScript/JNLP erfordert hmi-script-editor");
                }
                JSONArray widgets = d.layout.getJSONArray("widgets");
                // Replaces the first widget with a matching id inside the locked layout, the same
                // entry widget() found.
                for (int i = 0; i < widgets.length(); i++) if (widget.equals(widgets.getJSONObject(i).getString("id"))) { widgets.put(i, proposed); break; }
                // STATUS='DRAFT' in the WHERE clause, together with the demand for exactly one
                // updated row, turns any other outcome into an exception that rolls back the whole
                // check-in.
                try (PreparedStatement p = c.prepareStatement("UPDATE " + prefix() + "HMI_APP_TEMPLATE SET LAYOUT_JSON=?, UPDATED_BY=?, UPDATED_AT=? WHERE ID=? AND STATUS='DRAFT'")) {
                    putJson(p, 1, d.layout.toString()); p.setString(2, user()); p.setTimestamp(3, Timestamp.from(Instant.now())); p.setString(4, template);
                    if (p.executeUpdate() != 1) throw new SQLException("Entwurf geaendert");
                }
                // Computed inside the same transaction after the layout update; e.g. existing
                // revisions 1 to 3 give 4. The template row lock keeps two check-ins on this
                // template from reading the same maximum.
                int revision = latest(c, d.page, widget) + 1;
                addRevision(c, d.page, widget, template, revision, proposed, user(), note.isEmpty() ? "Aenderung" : note);
                // Deleting the lock ends the checkout, so every further check-in or restore needs
                // a new checkout.
                try (PreparedStatement p = c.prepareStatement("DELETE FROM " + prefix() + "HMI_APP_WIDGET_LOCK WHERE LOCK_KEY=? AND LOCK_TOKEN=?")) {
                    p.setString(1, lock); p.setString(2, token); p.executeUpdate();
                }
                c.commit();
                return json(new JSONObject().put("ok", true).put("version", revision).put("widget", proposed));
            } catch (Exception ex) { c.rollback(); throw ex; }
        } catch (JSONException ex) { return error(400, ex.getMessage()); }
        catch (Exception ex) { LOG.log(Level.WARNING, "Widget check-in failed", ex); return error(500, "Einchecken fehlgeschlagen; Serverlog pruefen"); }
    }

    /**
     * Parses the body as a JSON object holding token, widget and an optional note, and delegates
     * with restore=false. A body that does not parse yields 400.
     */
    @POST
    @Path("{template}/{widget}/checkin")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response checkin(@PathParam("template") String template, @PathParam("widget") String widget, String body) {
        try { return commit(template, widget, new JSONObject(body), false); }
        catch (Exception ex) { return error(400, "Ungueltige JSON-Daten"); }
    }

    /**
     * Same path with restore=true. The body holds token, revision and an optional note, and the
     * stored revision JSON becomes the new widget.
     */
    @POST
    @Path("{template}/{widget}/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restore(@PathParam("template") String template, @PathParam("widget") String widget, String body) {
        try { return commit(template, widget, new JSONObject(body), true); }
        catch (Exception ex) { return error(400, "Ungueltige JSON-Daten"); }
    }

    /**
     * Drops the caller's own lock before it expires. The delete must match template, widget, owner
     * and token, so a wrong token, or a lock taken through another template, gives 409. It runs in
     * the connection's default auto-commit mode without the template row lock.
     */
    @POST
    @Path("{template}/{widget}/release")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response release(@PathParam("template") String template, @PathParam("widget") String widget, String body) {
        Response denied = check(true); if (denied != null) return denied;
        try {
            String token = new JSONObject(body).optString("token", "");
            try (Connection c = HmiDb.open(); PreparedStatement p = c.prepareStatement("DELETE FROM " + prefix()
                    + "HMI_APP_WIDGET_LOCK WHERE TEMPLATE_ID=? AND WIDGET_ID=? AND OWNER_ID=? AND LOCK_TOKEN=?")) {
                p.setString(1, template); p.setString(2, widget); p.setString(3, user()); p.setString(4, token);
                return p.executeUpdate() == 1 ? json(new JSONObject().put("ok", true)) : error(409, "Checkout nicht gefunden");
            }
        } catch (Exception ex) { LOG.log(Level.WARNING, "Checkout release failed", ex); return error(500, "Freigabe fehlgeschlagen"); }
    }
}
