/*
 * Relays a POST for one IMSAPI action to the gateway. It checks login, CSRF, the action whitelist
 * and body size, replaces any session data with the server's own, and removes that session context
 * from the reply before returning it.
 */
package com.prilerix.hmi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/hmi/v1/mes/actions")
@Produces(MediaType.APPLICATION_JSON)
public class HmiImsapiActionResource
{
	@Context HttpServletRequest request;
	private Response err(int s,String m)
	{
		return Response.status(s).type(MediaType.APPLICATION_JSON)
			.entity(new JSONObject().put("error",m).toString()).build();
	}

	@POST
	@Path("{action}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response action(@PathParam("action") String action,String jsonBody)
	{
		// Checks run before the body is parsed, in this order: 401, 403 CSRF, 403 unlisted action,
		// 413 for a missing body or one over 150,000 characters.
		if(HmiAuth.user(request)==null) return err(401,"IMSAPI-Anmeldung erforderlich");
		if(!HmiAuth.csrf(request)) return err(403,"CSRF ungültig");
		if(!HmiImsapiGateway.ALLOWED.contains(action)) return err(403,"IMSAPI-Aktion nicht freigegeben");
		if(jsonBody==null||jsonBody.length()>150_000) return err(413,"Anfrage zu groß");
		try
		{
			JSONObject body=new JSONObject(jsonBody);
			if(body.has("sessionContext")||body.has("sessionValidationStruct"))
				return err(400,"Client darf Session nicht überschreiben");
			// Write actions must name the station the session is logged on; a missing
			// stationNumber is compared as the empty string.
			if(HmiImsapiGateway.WRITE.contains(action)
				&&!HmiAuth.station(request).equals(body.optString("stationNumber","")))
				return err(403,"Buchung nur auf angemeldeter Station erlaubt");
			// Set only after the body was checked to carry no session fields, so the forwarded
			// context always comes from the server session.
			body.put("sessionContext",HmiAuth.context(request));
			JSONObject result=HmiImsapiGateway.call(action,body,request);
			// Strip the session context from the response and from its nested result object.
			result.remove("sessionContext");
			JSONObject inner=result.optJSONObject("result");
			if(inner!=null) inner.remove("sessionContext");
			return Response.ok(result.toString(),MediaType.APPLICATION_JSON)
				.header("Cache-Control","no-store").build();
		}
		catch(IllegalStateException e)
		{
			// Raised by the gateway when no IMSAPI target origin can be resolved or validated.
			return err(503,"IMSAPI-Ziel nicht automatisch ermittelbar");
		}
		catch(IOException e)
		{
			// Covers transport failures, non-200 replies and oversized replies from the gateway.
			return err(502,"IMSAPI nicht erreichbar");
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return err(502,"IMSAPI unterbrochen");
		}
		catch(Exception e)
		{
			// Catches everything else, including malformed JSON in the request or the reply.
			return err(400,"Ungültige IMSAPI-Anfrage");
		}
	}
}
