/*
 * Stores and serves images for HMI applications. The upload first requires a session login, a
 * designer role and a valid CSRF token from HmiAuth. It then decodes a Base64 payload, checks its
 * leading bytes against the declared MIME type and inserts it into HMI_APP_ASSET under a random
 * UUID. The read side needs only a login, and it streams the stored bytes back with the stored
 * type. Both sides get their connection and table prefix from HmiDb.
 */
package com.prilerix.hmi;

import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/** Uploaded application images. */
@Path("/hmi/v1/assets")
public class HmiAssetsResource {
    /**
     * Injected per request by JAX-RS; HmiAuth reads the session and headers from it.
     */
    @Context javax.servlet.http.HttpServletRequest request;
    /**
     * Limit on decoded image bytes: 2,097,152.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private Response error(int status, String msg) { return Response.status(status).type(MediaType.APPLICATION_JSON).entity(new JSONObject().put("error", msg).toString()).build(); }
    /**
     * Only the three listed types can pass, because any other declared type returns false. PNG and
     * JPEG are recognized by their leading signature bytes. WebP needs the RIFF tag at offset 0
     * and WEBP at offset 8.
     */
    private static boolean validImage(byte[] b, String mime) {
        if ("image/png".equals(mime)) return b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 0x50 && b[2] == 0x4e && b[3] == 0x47;
        if ("image/jpeg".equals(mime)) return b.length >= 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff;
        if ("image/webp".equals(mime)) return b.length >= 12 && new String(b, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF") && new String(b, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WEBP");
        return false;
    }
    @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response upload(String body) {
        if (HmiAuth.user(request) == null) return error(401, "IMSAPI Anmeldung erforderlich");
        if (!HmiAuth.designer(request)) return error(403, "Designerrolle erforderlich");
        if (!HmiAuth.csrf(request)) return error(403, "CSRF ungültig");
        // Cheap cap on the raw body before parsing. Base64 turns 2,097,152 bytes into 699,051
        // groups of 4, which is 2,796,204 characters, so 3,000,000 leaves room for the other JSON
        // fields.
        if (body == null || body.length() > 3_000_000) return error(413, "Bild zu groß (max. 2 MiB)");
        try {
            JSONObject input = new JSONObject(body); String mime = input.getString("mime"); String name = input.optString("name", "image");
            if (name.length() > 255) return error(400, "Dateiname zu lang");
            // Invalid Base64 characters make the decoder throw IllegalArgumentException, which the
            // first catch turns into 400.
            byte[] bytes = Base64.getDecoder().decode(input.getString("base64"));
            if (bytes.length > MAX_BYTES || !validImage(bytes, mime)) return error(400, "Nur PNG, JPEG, WebP bis 2 MiB erlaubt");
            // UUID.toString yields 36 characters of hex and dashes, which is the shape the GET
            // handler insists on.
            String id = UUID.randomUUID().toString();
            try (java.sql.Connection c = HmiDb.open(); PreparedStatement p = c.prepareStatement("INSERT INTO " + HmiDb.schemaPrefix() + "HMI_APP_ASSET(ID,ORIGINAL_NAME,MIME_TYPE,CONTENT,CONTENT_SIZE,UPDATED_BY) VALUES (?,?,?,?,?,?)")) {
                // UPDATED_BY records the session login that passed the checks above.
                p.setString(1, id); p.setString(2, name); p.setString(3, mime); p.setBytes(4, bytes); p.setInt(5, bytes.length); p.setString(6, HmiAuth.user(request)); p.executeUpdate();
            }
            // The returned URL points at the GET handler of this resource, so clients can display
            // the image directly.
            return Response.ok(new JSONObject().put("id", id).put("url", "/backend/api/hmi/v1/assets/" + id).toString(), MediaType.APPLICATION_JSON).build();
        } catch (IllegalArgumentException e) { return error(400, "Ungültiger Bildinhalt"); }
          catch (Exception e) { Logger.getLogger(getClass().getName()).warning("HMI image upload failed: " + e.getClass().getSimpleName()); return error(500, "Bild konnte nicht gespeichert werden"); }
    }
    @GET @Path("{id}")
    public Response image(@PathParam("id") String id) {
        if (HmiAuth.user(request) == null) return error(401, "IMSAPI Anmeldung erforderlich");
        // Any id that is not 36 hex or dash characters is answered as not found without touching
        // the database.
        if (id == null || !id.matches("[a-fA-F0-9-]{36}")) return error(404, "Bild fehlt");
        try (java.sql.Connection c = HmiDb.open(); PreparedStatement p = c.prepareStatement("SELECT MIME_TYPE,CONTENT FROM " + HmiDb.schemaPrefix() + "HMI_APP_ASSET WHERE ID=?")) {
            p.setString(1, id);
            // The stored MIME type becomes the response type. nosniff and a CSP of default-src
            // 'none' stop the browser from reinterpreting or running the content, and caching is
            // private for 300 seconds.
            try (java.sql.ResultSet r = p.executeQuery()) { if (!r.next()) return error(404, "Bild fehlt"); byte[] bytes = r.getBytes(2); return Response.ok(bytes, r.getString(1)).header("X-Content-Type-Options", "nosniff").header("Cache-Control", "private, max-age=300").header("Content-Security-Policy", "default-src 'none'").build(); }
        } catch (Exception e) { return error(500, "Datenbankfehler"); }
    }
}
