/*
 * Lets a logged-in IMSAPI user ask whether initial administrator enrollment is still required and
 * then claim it. Both calls need a session login and a ready schema. Claiming also needs a valid
 * CSRF token, then passes persId and setupCode to HmiInitialAdmin.claim and turns its exceptions
 * into HTTP statuses. Success and error replies alike carry Cache-Control no-store.
 */
package com.prilerix.hmi;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Initial administrator enrollment for the current IMSAPI session. */
@Path("/hmi/v1/security/bootstrap")
@Produces(MediaType.APPLICATION_JSON)
public class HmiBootstrapResource {
    @Context private HttpServletRequest request;
    /**
     * Every error goes out as a JSON object with an "error" field and is never cached.
     */
    private Response response(int status, String msg) {
        return Response.status(status).type(MediaType.APPLICATION_JSON)
                .header("Cache-Control", "no-store")
                .entity(new JSONObject().put("error", msg).toString()).build();
    }

    @GET
    public Response status() {
        if (HmiAuth.user(request) == null) return response(401, "IMSAPI-Anmeldung erforderlich");
        if (!HmiSchemaBootstrap.isReady()) return response(503, "HMI-Datenbankschema nicht bereit");
        return Response.ok(new JSONObject().put("bootstrapRequired", HmiInitialAdmin.required()).toString(), MediaType.APPLICATION_JSON)
                .header("Cache-Control", "no-store").build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response claim(String body) {
        String login = HmiAuth.user(request);
        if (login == null) return response(401, "IMSAPI-Anmeldung erforderlich");
        if (!HmiSchemaBootstrap.isReady()) return response(503, "HMI-Datenbankschema nicht bereit");
        if (!HmiAuth.csrf(request)) return response(403, "Ungültiger CSRF-Token oder Origin");
        // Enrollment input is two short fields, so bodies over 1,000 characters are refused before
        // parsing.
        if (body == null || body.length() > 1_000) return response(400, "Ungültige Eingabe");
        try {
            JSONObject input = new JSONObject(body);
            // Missing fields reach claim as empty strings and are judged there. SecurityException
            // becomes 403, IllegalArgumentException 400, and IllegalStateException 409; the last
            // two pass their messages to the client.
            HmiInitialAdmin.claim(login, input.optString("persId", ""), input.optString("setupCode", ""));
            return Response.ok(new JSONObject().put("ok", true).toString(), MediaType.APPLICATION_JSON)
                    .header("Cache-Control", "no-store").build();
        } catch (SecurityException e) { return response(403, "Einrichtungscode ungültig"); }
        catch (JSONException e) { return response(400, "Ungültiges JSON"); }
        catch (IllegalArgumentException e) { return response(400, e.getMessage()); }
        catch (IllegalStateException e) { return response(409, e.getMessage()); }
        catch (SQLException e) {
            // The full exception goes only to the server log; the client gets a fixed message.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "HMI initial admin enrollment failed", e);
            return response(503, "Datenbankfehler; GlassFish-Log prüfen");
        }
    }
}
