/*
 * Exposes one POST endpoint that lets a logged-in caller rerun schema setup by presenting the
 * recovery code. The checks run in a fixed order: login, CSRF, not already ready, body size and
 * JSON, and finally the code. Only then is HmiSchemaBootstrap.retryInitialization called,
 * synchronously, and its outcome reported.
 */
package com.prilerix.hmi;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/hmi/v1/maintenance/schema")
@Produces("application/json")
public final class HmiSchemaRecoveryResource {
    @Context private HttpServletRequest request;
    /**
     * Every reply is JSON with Cache-Control no-store, so status and error bodies are not cached.
     */
    private Response reply(int status, JSONObject o) {
        return Response.status(status).type("application/json").header("Cache-Control","no-store").entity(o.toString()).build();
    }

    @POST
    @Path("retry")
    @Consumes("application/json")
    public Response retry(String json) {
        if (HmiAuth.user(request) == null) return reply(401, new JSONObject().put("error","IMSAPI-Anmeldung erforderlich"));
        if (!HmiAuth.csrf(request)) return reply(403, new JSONObject().put("error","CSRF/Origin ungueltig"));
        // Once the schema is ready this answers 409 before the code is checked, so no attempt is
        // counted.
        if (HmiSchemaBootstrap.isReady()) return reply(409, new JSONObject().put("error","Schema ist bereits initialisiert"));
        // The size and parse checks come before authorize, so malformed bodies are not counted as
        // failed attempts. A missing recoveryCode becomes an empty string, which is hashed and
        // does count.
        if (json == null || json.length() > 400) return reply(400, new JSONObject().put("error","Ungueltige Eingabe"));
        JSONObject in; try { in = new JSONObject(json); } catch (Exception ignored) { return reply(400, new JSONObject().put("error","Ungueltiges JSON")); }
        if (!HmiSchemaRecovery.authorize(in.optString("recoveryCode",""))) return reply(403, new JSONObject().put("error","Einrichtungscode ungueltig oder gesperrt"));
        // Blocks until the start sequence ends under the bootstrap lock. On success the secret is
        // cleared; on failure the same code stays valid until the attempt limit is reached.
        HmiSchemaBootstrap.retryInitialization();
        boolean ready = HmiSchemaBootstrap.isReady();
        // Returns 200 when ready. Otherwise it returns 503 with the phase and failure code the
        // failed run left behind, for example SCHEMA_VERIFICATION with SCHEMA_MIGRATION_REQUIRED.
        return reply(ready ? 200 : 503, new JSONObject().put("ready",ready).put("phase",HmiSchemaBootstrap.phase())
                .put("failureCode",HmiSchemaBootstrap.failureCode())
                .put("error", ready ? JSONObject.NULL : "Initialisierung fehlgeschlagen; server.log pruefen"));
    }
}
