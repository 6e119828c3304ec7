/*
 * Exposes JSON endpoints under /hmi/v1/security for IMSAPI login, CSRF token refresh and logout,
 * and sends every response with Cache-Control no-store. Login checks origin and transport, then
 * ends any existing HTTP session and its upstream IMSAPI session. It then validates the
 * credentials' format, calls regLogin through HmiImsapiGateway and, only on success, opens a fresh
 * session holding user, station, IMSAPI context and target. The csrf endpoint re-reads that
 * session state for an already logged-in user. Logout needs a valid CSRF token, drops the local
 * session first and then ends the IMSAPI session.
 */
package com.prilerix.hmi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/hmi/v1/security") @Produces(MediaType.APPLICATION_JSON)
public class HmiImsapiSecurityResource {
    @Context HttpServletRequest request;

    /**
     * Every response goes through here, so tokens and session data in the bodies are never stored
     * by caches.
     */
    private Response json(int code, JSONObject body){
        return Response.status(code).header("Cache-Control", "no-store")
        .type(MediaType.APPLICATION_JSON).entity(body.toString()).build();
    }

    private Response error(int code, String message){
        return json(code, new JSONObject().put("error", message));
    }

    @POST @Path("login") @Consumes(MediaType.APPLICATION_JSON)
    public Response login(String bodyText){
        // This check comes first, so a rejected origin gets 403 before the body is parsed or any
        // session is touched.
        if(!HmiAuth.sameOrigin(request)) return error(403, "Origin not allowed");
        String origin = request.getHeader("Origin");
        // An HTTPS Origin header equal to the configured public origin is treated as coming
        // through a TLS proxy, even when the servlet sees a plain connection.
        boolean trustedTlsProxy = origin != null && origin.startsWith("https://")
        && origin.equals(HmiAuth.config("hmi.public.origin", "HMI_PUBLIC_ORIGIN"));
        // Plain HTTP passes only if the request is not secure, no proxy origin matched, and
        // HmiTransportPolicy.allowBrowserHttp() returns true.
        if(!request.isSecure() && !trustedTlsProxy && !HmiTransportPolicy.allowBrowserHttp())
            return error(403, "HTTPS erforderlich (HMI_PUBLIC_ORIGIN für TLS-Proxy setzen)");
        if(bodyText == null || bodyText.length() > 4096) return error(400, "Invalid input");
        // An existing session is invalidated before a new login, so a new identity never inherits
        // the old session. Its IMSAPI context is read before invalidation, and a failing regLogout
        // is ignored so the login still proceeds.
        HttpSession old = request.getSession(false);
        if(old != null){
            JSONObject previous = HmiAuth.context(request);
            old.invalidate();
            if(previous != null) try { HmiImsapiGateway.call("regLogout", new JSONObject().put("sessionContext", previous), request); } catch(Exception ignored) {}
        }
        try {
            // Malformed JSON throws here and reaches the last catch, which answers 400.
            JSONObject input = new JSONObject(bodyText);
            String user = input.optString("username", "").trim();
            String password = input.optString("password", "");
            String station = input.optString("station", "").trim();
            // The user name takes 1–120 characters from letters, digits and _ . @ -. The station
            // allows the same minus @. The password must be 1–256 characters.
            if(!user.matches("[A-Za-z0-9_.@-]{1,120}") || password.isEmpty() || password.length() > 256 || !station.matches("[A-Za-z0-9_.-]{1,120}"))
                return error(400, "Benutzer, Passwort und Station erforderlich");
            // Only station, user and password come from the client; the other login fields are
            // fixed values.
            JSONObject validation=new JSONObject().put("stationNumber", station)
            .put("stationPassword", "").put("user", user).put("password", password).put("client", "01")
            .put("registrationType", "U").put("systemIdentifier", "Webclient");
            JSONObject response = HmiImsapiGateway.call("regLogin", new JSONObject().put("sessionValidationStruct", validation), request);
            JSONObject result = response.optJSONObject("result");
            // Success needs return_value 0 and a sessionContext object. A missing return_value is
            // reported as -999.
            if(result == null || result.optInt("return_value", -999) != 0 || result.optJSONObject("sessionContext") == null)
                return json(401,new JSONObject().put("error","IMSAPI regLogin fehlgeschlagen (Benutzer, Passwort oder Station prüfen)")
                .put("imsapiReturnValue",result == null ? -999 : result.optInt("return_value", -999)));
            JSONObject context = result.getJSONObject("sessionContext");
            // An empty context object is rejected as well, so an empty context is never stored in
            // a session.
            if(context.length() == 0) return error(401, "IMSAPI sessionContext fehlt");
            String verifiedTarget = HmiImsapiGateway.targetOrigin(request);
            // The session is created only after IMSAPI accepted the login and the target was
            // resolved, so a failure leaves no session behind.
            HttpSession session = request.getSession(true);
            // 1800 seconds gives a 30-minute idle timeout.
            session.setMaxInactiveInterval(1800);
            session.setAttribute(HmiAuth.IDENTITY, user);
            session.setAttribute(HmiAuth.STATION, station);
            session.setAttribute(HmiAuth.CONTEXT, context.toString());
            session.setAttribute(HmiAuth.TARGET, verifiedTarget);
            HmiPersonnel.bindAuthenticatedLogin(user);
            // The token is issued after the identity attributes are set, within the new session.
            String csrf = HmiAuth.initCsrf(request);
            return json(200, new JSONObject().put("user", user).put("station", station).put("csrf", csrf)
            .put("designer", HmiAuth.designer(request)).put("publisher", HmiAuth.publisher(request))
            .put("admin", HmiAuth.admin(request)).put("scriptEditor", HmiAuth.scriptEditor(request))
            .put("bootstrapRequired", HmiInitialAdmin.required())
            .put("schemaReady", HmiSchemaBootstrap.isReady())
            .put("schemaFailureCode", HmiSchemaBootstrap.failureCode()));
        } catch(IllegalStateException ex) {
            // Any IllegalStateException thrown inside the try block lands here as 503. An
            // IOException becomes 502.
            return error(503, "IMSAPI-Ziel nicht automatisch ermittelbar; HMI und MES müssen direkt auf demselben Host laufen oder ein separates Ziel erhalten");
        } catch(IOException ex) { return error(502, "IMSAPI nicht erreichbar");
        } catch(InterruptedException ex){
            // Restores the interrupt flag, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return error(502, "IMSAPI-Anmeldung unterbrochen");
        } catch(Exception ex) { return error(400, "Ungültige Anmeldedaten"); }
    }

    @GET @Path("csrf")
    public Response csrf(){
        // Returns the same role and schema flags as login without contacting IMSAPI, and refreshes
        // the CSRF token through HmiAuth.initCsrf.
        String user = HmiAuth.user(request);
        if(user == null) return error(401, "IMSAPI-Anmeldung erforderlich");
        return json(200, new JSONObject().put("user", user).put("station", HmiAuth.station(request))
        .put("csrf", HmiAuth.initCsrf(request)).put("designer", HmiAuth.designer(request))
        .put("publisher", HmiAuth.publisher(request)).put("admin", HmiAuth.admin(request))
        .put("scriptEditor", HmiAuth.scriptEditor(request)).put("bootstrapRequired", HmiInitialAdmin.required())
        .put("schemaReady", HmiSchemaBootstrap.isReady())
        .put("schemaFailureCode", HmiSchemaBootstrap.failureCode()));
    }

    @POST @Path("logout")
    public Response logout(){
        // The context is read before the session is invalidated. The upstream regLogout runs
        // afterwards and its failures are ignored, so local logout always answers ok.
        if(!HmiAuth.csrf(request)) return error(403, "CSRF ungültig");
        JSONObject ctx = HmiAuth.context(request);
        HttpSession s = request.getSession(false);
        if(s != null) s.invalidate();
        if(ctx != null) try { HmiImsapiGateway.call("regLogout", new JSONObject().put("sessionContext", ctx), request); } catch(Exception ignored) {}
        return json(200, new JSONObject().put("ok", true));
    }
}
