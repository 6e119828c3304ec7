/*
 * Exposes the HMI transport settings to administrators. GET reports the current flags from
 * HmiTransportPolicy together with platform details and asadmin commands; POST asks HmiJvmOptions
 * to apply new values and reports the outcome. Both go through allowed, which checks login, schema
 * readiness and the admin role, plus the CSRF token for POST. All responses are marked no-store.
 */
package com.prilerix.hmi;

import java.io.IOException;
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

@Path("/hmi/v1/system/transport") @Produces(MediaType.APPLICATION_JSON)
public class HmiSystemSettingsResource {
 @Context private HttpServletRequest request;
 private Response json(int status,JSONObject payload){return Response.status(status).type(MediaType.APPLICATION_JSON).header("Cache-Control","no-store").entity(payload.toString()).build();}
 private Response error(int status,String msg){return json(status,new JSONObject().put("error",msg));}
 /**
  * Checks run in the order 401, 503, 403 for the role, then 403 for CSRF; null lets the caller
  * continue.
  */
 private Response allowed(boolean mutate){
  if(HmiAuth.user(request)==null)return error(401,"IMSAPI-Anmeldung erforderlich");
  if(!HmiSchemaBootstrap.isReady())return error(503,"HMI-Datenbankschema nicht bereit");
  if(!HmiAuth.admin(request))return error(403,"hmi-admin erforderlich");
  if(mutate&&!HmiAuth.csrf(request))return error(403,"CSRF-Token fehlt oder ist ungueltig");
  return null;
 }
 @GET public Response status(){
  Response denied=allowed(false);if(denied!=null)return denied;
  // The fallbackCommands here are built from the flag values currently in effect.
  return json(200,HmiTransportPolicy.status()
   .put("managedVia","asadmin / domain.xml")
   .put("serverPlatform",HmiJvmOptions.hostPlatform())
   .put("asadminExecutable",HmiJvmOptions.executableName())
   .put("fallbackCommands",HmiJvmOptions.commands(HmiTransportPolicy.allowBrowserHttp(),HmiTransportPolicy.allowImsapiHttp())));
 }
 @POST @Consumes(MediaType.APPLICATION_JSON)
 public Response save(String body){
  Response denied=allowed(true);if(denied!=null)return denied;
  // Bodies longer than 256 characters are refused before parsing; a two-flag object fits well
  // within that.
  if(body==null||body.length()>256)return error(400,"Ungueltige Einstellungen");
  try{
   // Malformed JSON throws JSONException, which is answered with 400.
   JSONObject input=new JSONObject(body);
   // The object must hold exactly two keys, both real JSON booleans, so a string "true" or an
   // extra key gives 400.
   if(input.length()!=2||!(input.opt("allowInsecure") instanceof Boolean)||!(input.opt("allowImsapiHttp") instanceof Boolean))return error(400,"Nur allowInsecure und allowImsapiHttp als Boolean erlaubt");
   boolean browser=input.getBoolean("allowInsecure");
   boolean api=input.getBoolean("allowImsapiHttp");
   // The commands are computed before the update so they can be returned on either outcome.
   JSONObject commands=HmiJvmOptions.commands(browser,api);
   try{
    JSONObject result=HmiJvmOptions.update(browser,api);
    // effectiveNow is read from HmiTransportPolicy.status after the update call returns.
    return json(200,result.put("effectiveNow",HmiTransportPolicy.status()).put("fallbackCommands",commands));
   }catch(IOException e){
    // Only the exception class name is logged, not its message.
    Logger.getLogger(getClass().getName()).warning("HMI transport policy asadmin update failed: "+e.getClass().getSimpleName());
    // On a failed update the client still gets the commands for the requested values, with
    // savedToDomain false and restartRequired true.
    return json(503,new JSONObject().put("error","Automatische domain.xml-Aktualisierung fehlgeschlagen. asadmin-Rechte/Installation pruefen.").put("savedToDomain",false).put("fallbackCommands",commands).put("restartRequired",true));
   }
  }catch(InterruptedException e){
   // Restores the interrupt flag so code further up the stack can still see the interruption.
   Thread.currentThread().interrupt();
   return error(503,"asadmin-Aufruf unterbrochen");
  }catch(JSONException e){return error(400,"Ungueltige JSON-Eingabe");}
 }
}
