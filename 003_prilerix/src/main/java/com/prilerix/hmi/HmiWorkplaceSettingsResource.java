/*
 * Lets administrators read and change the shared Workplace JNLP filename as JSON. Both handlers go
 * through authorize first. The GET then answers with the stored name and its URL. The POST turns
 * the submitted jnlpUrl into a checked filename, stores it, and drops the proxy's cached manifest
 * so the new file is used without a restart.
 */
package com.prilerix.hmi;

import java.sql.SQLException;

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

/** Admin API for the one shared Workplace JNLP selection. */
@Path("/hmi/v1/system/workplace")
@Produces(MediaType.APPLICATION_JSON)
public class HmiWorkplaceSettingsResource {
  @Context private HttpServletRequest request;

  private Response reply(int status, JSONObject data) {
    return Response.status(status).type(MediaType.APPLICATION_JSON)
        .header("Cache-Control", "no-store").entity(data.toString()).build();
  }

  private Response error(int code, String text) {
    return reply(code, new JSONObject().put("error", text));
  }

  /**
   * Checks run in order: login (401), database readiness (503), admin role (403), and, for writes
   * only, the CSRF token (403). A null result means the request may go on.
   */
  private Response authorize(boolean write) {
    if (HmiAuth.user(request) == null) return error(401, "IMSAPI-Anmeldung erforderlich");
    if (!HmiSchemaBootstrap.isReady()) return error(503, "HMI-Datenbank nicht bereit");
    if (!HmiAuth.admin(request)) return error(403, "hmi-admin erforderlich");
    if (write && !HmiAuth.csrf(request)) return error(403, "CSRF-Token ungueltig");
    return null;
  }

  @GET
  public Response current() {
    Response check = authorize(false);
    if (check != null) return check;
    try {
      String file = HmiWorkplaceConfiguration.filename();
      return reply(200, new JSONObject().put("jnlpFile", file)
          .put("jnlpUrl", HmiWorkplaceConfiguration.url(request, file))
          .put("source", "CUST.HMI_APP_PREF (Default Workplace.jnlp)")
          .put("restartRequired", false));
    } catch (Exception e) {
      // Any failure, including an invalid stored value that filename reports as SQLException,
      // gives the same 503.
      return error(503, "Workplace-Einstellungen können nicht gelesen werden");
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response save(String body) {
    Response check = authorize(true);
    if (check != null) return check;
    // Bodies over 2048 characters are refused before JSON parsing.
    if (body == null || body.length() > 2048) return error(400, "Ungültige JNLP-Einstellungen");
    try {
      JSONObject data = new JSONObject(body);
      // The object must hold exactly one key, jnlpUrl, with a string value. Extra keys or a number
      // there give 400.
      if (data.length() != 1 || !(data.opt("jnlpUrl") instanceof String))
        return error(400, "jnlpUrl erwartet");
      String file = HmiWorkplaceConfiguration.filenameFromInput(data.getString("jnlpUrl"), request);
      HmiWorkplaceConfiguration.save(file);
      // This runs after a successful save, so the next JAR request fetches the manifest of the new
      // file.
      HmiWorkplaceProxyResource.invalidateManifestCache();
      return reply(200, new JSONObject().put("jnlpFile", file)
          .put("jnlpUrl", HmiWorkplaceConfiguration.url(request, file))
          .put("restartRequired", false));
    } catch (IllegalArgumentException | JSONException e) {
      // Validation messages from filenameFromInput and JSON parse errors go back to the client as
      // the error text.
      return error(400, e.getMessage());
    } catch (SQLException e) {
      return error(503, "JNLP-Konfiguration konnte nicht in CUST gespeichert werden");
    }
  }
}
