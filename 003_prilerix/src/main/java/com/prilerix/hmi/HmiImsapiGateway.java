/*
 * Holds the IMSAPI action whitelists and sends one JSON POST per call over a shared HttpClient.
 * targetOrigin picks the base origin from a session-pinned value, then configuration, then the
 * request's own host, and checks the latter two for scheme, form and path. call builds origin +
 * "/mes/imsapi/rest/actions/" + action, posts the body, and accepts only a 200 reply of bounded
 * size.
 */
package com.prilerix.hmi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

final class HmiImsapiGateway
{
	private HmiImsapiGateway() {}
	/**
	 * Besides regLogin and regLogout, these are the only actions call accepts. The action resource
	 * checks the same set.
	 */
	static final Set<String> ALLOWED=new HashSet<>(Arrays.asList(
		"trGetSerialNumberHistoryData",
		"trGetMergeParts",
		"setupGetSetupDataBySerialNumber",
		"trGetStationSetting","trGetWorkOrderForStation","trGetSerialNumberInfo",
		"mdataGetWorkplanData","mdaGetRecipeData","setupGetMaterialSetup",
		"mdataGetBomData","attribGetAttributeValues","mdataGetFailureDataForStation",
		"mdataGetStationConfiguration","trActivateWorkOrder",
		"trAssignSerialNumberForProductOrWorkOrder","trUploadState",
		"trUploadResultDataAndRecipe","trUploadFailureAndResultData",
		"setupStateChange","setupUpdateMaterialSetup","attribAppendAttributeValues",
		"attribCreateAttributeCode"));
	/**
	 * Every entry is also in ALLOWED. For these actions the action resource requires stationNumber
	 * to match the session's station.
	 */
	static final Set<String> WRITE=new HashSet<>(Arrays.asList(
		"trActivateWorkOrder","trAssignSerialNumberForProductOrWorkOrder",
		"trUploadState","trUploadResultDataAndRecipe","trUploadFailureAndResultData",
		"setupStateChange","setupUpdateMaterialSetup",
		"attribAppendAttributeValues","attribCreateAttributeCode"));
	/**
	 * Redirects are not followed, so a 3xx reply reaches call as a non-200 status and becomes an
	 * IOException.
	 */
	private static final HttpClient CLIENT=HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(7))
		.followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * Derive the IMSAPI origin from the request's own host and port; the host must
	 * resolve to loopback or to an address of a local network interface.
	 */
	private static String sameHostOrigin(HttpServletRequest request)
	{
		if(request==null) throw new IllegalStateException("IMSAPI-Ziel nicht ermittelbar");
		String host=request.getServerName(); int port=request.getServerPort();
		// The port must be valid and equal to the local port the connection arrived on.
		if(host==null||host.isEmpty()||port<1||port>65535||port!=request.getLocalPort())
			throw new IllegalStateException("Kein direkter Zugriff auf denselben GlassFish-Host");
		// Plain HTTP is allowed only for a literal loopback host name or when the transport policy
		// permits it.
		if(!request.isSecure()&&!isLoopback(host)&&!HmiTransportPolicy.allowImsapiHttp())
			throw new IllegalStateException("HTTP für IMSAPI deaktiviert");
		try
		{
			boolean local=false;
			// The host counts as local if any resolved address qualifies. A loopback address
			// counts only when the host is also spelled as a literal loopback name; any other
			// address must equal an address of some local network interface.
			for(InetAddress candidate:InetAddress.getAllByName(host))
			{
				if(candidate.isLoopbackAddress())
				{ if(isLoopback(host)) local=true; continue; }
				Enumeration<NetworkInterface> nics=NetworkInterface.getNetworkInterfaces();
				while(nics!=null&&nics.hasMoreElements())
				{
					Enumeration<InetAddress> addrs=nics.nextElement().getInetAddresses();
					while(addrs.hasMoreElements()) if(candidate.equals(addrs.nextElement())) local=true;
				}
			}
			if(!local) throw new IllegalStateException("MES-Host ist nicht der lokale GlassFish-Host");
		}
		catch(UnknownHostException e)
		{ throw new IllegalStateException("GlassFish-Hostname nicht auflösbar",e); }
		catch(SocketException e)
		{ throw new IllegalStateException("Lokale Netzwerkadapter nicht lesbar",e); }
		// A host containing ':' is an IPv6 literal and gets brackets so the port can follow it.
		String authority=host.indexOf(':')>=0?"["+host+"]":host;
		return (request.isSecure()?"https://":"http://")+authority+":"+port;
	}
	private static boolean isLoopback(String host)
	{
		// Only literal loopback names count; resolution of the name is not trusted here.
		return "localhost".equalsIgnoreCase(host)||"127.0.0.1".equals(host)||"::1".equals(host)||"[::1]".equals(host);
	}

	/** Session-pinned target first, then the configured base URL, then the request's own host. */
	static String targetOrigin(HttpServletRequest request)
	{
		HttpSession session=request==null?null:request.getSession(false);
		if(session!=null)
		{
			Object fixed=session.getAttribute(HmiAuth.TARGET);
			// A non-empty pinned value is returned as stored, before the checks below.
			if(fixed instanceof String&&!((String)fixed).isEmpty()) return (String)fixed;
		}
		String base=HmiAuth.config("hmi.imsapi.baseUrl","HMI_IMSAPI_BASE_URL");
		// Both the configured and the derived origin pass through the same validation below.
		if(base.isEmpty()) base=sameHostOrigin(request); URI u;
		try { u=URI.create(base); } catch(IllegalArgumentException e){ throw new IllegalStateException("Ungültige IMSAPI-Adresse",e); }
		if(!"https".equalsIgnoreCase(u.getScheme())&&!"http".equalsIgnoreCase(u.getScheme()))
			throw new IllegalStateException("Invalid IMSAPI scheme");
		if(u.getHost()==null||u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null)
			throw new IllegalStateException("Invalid IMSAPI base URL");
		// The path may be empty, "/", "/mes" or "/mes/".
		if(u.getPath()!=null&&!u.getPath().isEmpty()&&!"/".equals(u.getPath())
			&&!"/mes".equals(u.getPath())&&!"/mes/".equals(u.getPath()))
			throw new IllegalStateException("IMSAPI base URL may only contain /mes");
		boolean loopback=isLoopback(u.getHost());
		if("http".equalsIgnoreCase(u.getScheme())&&!loopback&&!HmiTransportPolicy.allowImsapiHttp())
			throw new IllegalStateException("Remote IMSAPI must use HTTPS");
		String origin=u.toString().replaceAll("/+$", "");
		if(origin.endsWith("/mes")) origin=origin.substring(0,origin.length()-4);
		return origin;
	}
	static JSONObject call(String action,JSONObject body,HttpServletRequest request)
		throws IOException,InterruptedException
	{
		// regLogin and regLogout are accepted here although they are not in ALLOWED, which the
		// action resource checks.
		if(!"regLogin".equals(action)&&!"regLogout".equals(action)
			&&!ALLOWED.contains(action))
			throw new IllegalArgumentException("Unzulässige IMSAPI-Aktion");
		String origin=targetOrigin(request);
		URI uri=URI.create(origin+"/mes/imsapi/rest/actions/"+action);
		HttpRequest req=HttpRequest.newBuilder(uri)
			.timeout(Duration.ofSeconds(28))
			.header("Content-Type","application/json")
			.header("Accept","application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		// Blocks for up to 28 seconds per request, plus up to 7 seconds to connect.
		HttpResponse<String> res=CLIENT.send(req,HttpResponse.BodyHandlers.ofString());
		if(res.statusCode()!=200) throw new IOException("IMSAPI HTTP "+res.statusCode());
		// The limit counts characters and is checked only after the whole body has been read.
		if(res.body().length()>4_000_000) throw new IOException("IMSAPI response too large");
		return new JSONObject(res.body());
	}
}
