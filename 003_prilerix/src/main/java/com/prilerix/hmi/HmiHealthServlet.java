/*
 * Answers every GET with a fixed-shape JSON status built from the schema bootstrap and recovery
 * state. It adds login and diagnostics paths derived from the request's context path and sends
 * no-store headers.
 */
package com.prilerix.hmi;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Unauthenticated operator diagnostics. It exposes only coarse readiness and
 * status codes; it never echoes exception messages, queries, SQL state or rows.
 */
public final class HmiHealthServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// "ready" and "schemaInitialized" both read isReady, so they always agree. "datasource"
		// and "authMode" are constant strings.
		JSONObject result = new JSONObject()
			.put("component", "Workbench HMI")
			.put("ready", HmiSchemaBootstrap.isReady())
			.put("datasource", "dsCustNJTA")
			.put("poolConnectedAtStartup", HmiSchemaBootstrap.poolConnected())
			.put("databaseKind", HmiSchemaBootstrap.databaseKind())
			.put("schemaInitialized", HmiSchemaBootstrap.isReady())
			.put("operatorRetryAvailable", HmiSchemaRecovery.available())
			.put("initializationPhase", HmiSchemaBootstrap.phase())
			.put("failureCode", HmiSchemaBootstrap.failureCode())
			.put("authMode", "IMSAPI_REGLOGIN")
			.put("authEndpoint", request.getContextPath() + "/api/hmi/v1/security/login")
			.put("protectedDiagnostics", request.getContextPath() + "/api/hmi/v1/diagnostics");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.setHeader("Cache-Control", "no-store, max-age=0");
		response.setHeader("X-Content-Type-Options", "nosniff");
		// The status is 200 even while the schema is not ready, so clients must read the "ready"
		// field rather than the HTTP code.
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().write(result.toString());
	}
}
