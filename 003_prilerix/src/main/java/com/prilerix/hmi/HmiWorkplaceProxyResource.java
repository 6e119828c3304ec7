/*
 * Offers two HTTP operations behind HmiAuth checks: the configured Workplace JNLP in rewritten
 * form, and JAR files that the cached manifest lists, with HEAD and Range support. Both read the
 * filename from HmiWorkplaceConfiguration and the origin from HmiImsapiGateway, and they share one
 * static manifest cache guarded by MANIFEST_LOCK. Each successful manifest load in manifestData
 * also starts a new HmiWorkplaceJarCache generation. A JAR request checks its name against the
 * manifest, gets a local copy through the jar cache, and streams the selected bytes from that
 * file.
 */
package com.prilerix.hmi;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Serves the configured MES Workplace JNLP and its approved JARs to authenticated HMI users.
 *
 * <p>The JNLP is fetched from the MES host and returned in rewritten form; only JAR names listed
 * in that manifest are fetched from MES and streamed through this server.
 */
@Path("/hmi/v1/cheerpj/workplace")
public class HmiWorkplaceProxyResource {

	private static final Logger LOG = Logger.getLogger(HmiWorkplaceProxyResource.class.getName());
	private static final String UPSTREAM_PATH = "/mes/webstart/clients/";

	/**
	 * Injected by JAX-RS for the current request; the auth checks and the target origin both come
	 * from it.
	 */
	@Context private HttpServletRequest request;
	private static final Object MANIFEST_LOCK = new Object();
	/**
	 * The manifest, the URL it came from and its load time are written only under MANIFEST_LOCK.
	 * The key comparison keeps a manifest fetched for one origin or file from serving another.
	 */
	private static volatile String manifestKey = "";
	private static volatile long manifestLoaded;
	private static volatile HmiWorkplaceManifest cachedManifest;
	/**
	 * Two minutes; within this time, JAR requests reuse the manifest instead of fetching it from
	 * MES again.
	 */
	private static final long MANIFEST_TTL_MS = 120_000L;

  /** Drops the cached descriptor and starts a new JAR cache generation. */
  static void invalidateManifestCache() {
    // Clearing the key and time together with the manifest forces the next manifestData call to
    // fetch again.
    synchronized (MANIFEST_LOCK) {
      cachedManifest = null;
      manifestKey = "";
      manifestLoaded = 0L;
      HmiWorkplaceJarCache.invalidateForNewManifest();
    }
  }

  private HmiWorkplaceManifest manifestData(String origin, String file, boolean fresh) throws Exception {
    String key = origin + UPSTREAM_PATH + file;
    synchronized (MANIFEST_LOCK) {
      // A cached manifest is reused only if fresh is false, the key matches and it is under two
      // minutes old.
      if (!fresh && cachedManifest != null && key.equals(manifestKey)
          && System.currentTimeMillis() - manifestLoaded < MANIFEST_TTL_MS) return cachedManifest;
      HmiWorkplaceManifest downloaded = HmiWorkplaceManifest.fetch(
          new URL(key), origin + "/mes");
      // This runs only after a successful fetch; a failed fetch throws first and leaves the
      // previous manifest and JAR files in place.
      HmiWorkplaceJarCache.invalidateForNewManifest();
      cachedManifest = downloaded;
      manifestKey = key;
      manifestLoaded = System.currentTimeMillis();
      return downloaded;
    }
  }

	private Response denied() {
		return Response.status(401).header("Cache-Control", "no-store")
				.type(MediaType.TEXT_PLAIN + "; charset=UTF-8").entity("IMSAPI login required").build();
	}

	@GET
	@Path("manifest.jnlp")
	@Produces("application/x-java-jnlp-file")
	public Response manifest() {
		// A missing login gives 401, while a logged-in user without admin or the "hmi-workplace"
		// role gives 403.
		if (HmiAuth.user(request) == null) return denied();
		if (!HmiAuth.admin(request) && !HmiAuth.role(request, "hmi-workplace"))
			return Response.status(403).build();
		try {
		String origin = HmiImsapiGateway.targetOrigin(request);
		String file = HmiWorkplaceConfiguration.filename();
      // Passing fresh as true means every JNLP request downloads the manifest again and starts a
      // new JAR cache generation.
      HmiWorkplaceManifest data = manifestData(origin, file, true);
			return Response.ok(data.rewritten, "application/x-java-jnlp-file").header("Cache-Control", "no-store")
					.header("X-Content-Type-Options", "nosniff").build();
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Cannot load configured MES Workplace JNLP", e);
			return Response.status(502).type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
					.entity("Configured Workplace JNLP unavailable on MES host").build();
		}
	}

	@GET
	@Path("jars/{filename}")
	@Produces({ "application/java-archive" })
	public Response jar(@PathParam("filename") String filename, @HeaderParam("Range") String range,
			@HeaderParam("If-Range") String ifRange) {
		return jarResponse(filename, range, ifRange, false);
	}

	@HEAD
	@Path("jars/{filename}")
	@Produces({ "application/java-archive" })
	public Response jarHead(@PathParam("filename") String filename) {
		return jarResponse(filename, null, null, true);
	}

	private Response jarResponse(String filename, String range, String ifRange, boolean head) {
		if (HmiAuth.user(request) == null)
			return denied();
		if (!HmiAuth.admin(request) && !HmiAuth.role(request, "hmi-workplace"))
			return Response.status(403).build();
		// Names outside this pattern get 404 before any database or network access.
		if (filename == null || !filename.matches("[A-Za-z0-9_.-]{1,180}\\.jar"))
			return Response.status(404).build();
        String manifestFile;
        // If the stored configuration cannot be read, the answer is 503 rather than a guess at the
        // default file.
        try { manifestFile = HmiWorkplaceConfiguration.filename(); }
        catch (Exception ex) { return Response.status(503).build(); }
        URL upstream;
		try {
			URI origin = URI.create(HmiImsapiGateway.targetOrigin(request));
			// The origin must be a plain http or https origin with a host, and no user info, query
			// or fragment; otherwise the answer is 503.
			if (!("https".equalsIgnoreCase(origin.getScheme())
					|| "http".equalsIgnoreCase(origin.getScheme()))
					|| origin.getUserInfo() != null || origin.getQuery() != null
					|| origin.getFragment() != null || origin.getHost() == null)
				return Response.status(503).build();
        HmiWorkplaceManifest manifest = manifestData(origin.toString(), manifestFile, false);
			// Only names listed in the current manifest are fetched. Any other name gets 404, even
			// if it matches the pattern.
			if (!manifest.jars.contains(filename)) return Response.status(404).build();
			upstream = origin.resolve(UPSTREAM_PATH + filename).toURL();
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Cannot resolve MES target for Workplace", ex);
			return Response.status(503).build();
		}
		final java.nio.file.Path local;
		final long size;
		try {
			local = HmiWorkplaceJarCache.obtain(upstream);
			// Ranges are computed against the local copy's size, not against anything reported
			// upstream.
			size = Files.size(local);
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Unable to retrieve an approved Workplace JAR", ex);
			return Response.status(502).type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
					.entity("Workplace JAR could not be loaded from MES").build();
		}
		// A Range request with If-Range is answered with the full body; responses are never cached.
		String effectiveRange = ifRange == null ? range : null;
		HmiWorkplaceByteRange selected = HmiWorkplaceByteRange.resolve(effectiveRange, size);
		if (selected.unsatisfiable) {
			return Response.status(416).header("Content-Range", "bytes */" + size)
					.header("Accept-Ranges", "bytes")
					.header("Cache-Control", "private, no-store, no-transform")
					.build();
		}
		// Content-Length is the selected length, not the file size, so a partial answer declares
		// only the bytes it will send.
		Response.ResponseBuilder response = Response.status(selected.partial ? 206 : 200)
				.type("application/java-archive").header("Accept-Ranges", "bytes")
				.header("Cache-Control", "private, no-store, no-transform")
				.header("X-Content-Type-Options", "nosniff")
				.header("Content-Length", selected.length(size));
		if (selected.partial) {
			// For start 0, end 99 and size 1000, the header reads "bytes 0-99/1000".
			response.header("Content-Range",
					"bytes " + selected.start + "-" + selected.end + "/" + size);
		}
		// HEAD never passes a range, so it gets the headers of a full 200 answer with no body.
		if (head) return response.build();
		StreamingOutput stream = output -> {
			try (RandomAccessFile file = new RandomAccessFile(local.toFile(), "r")) {
				file.seek(selected.start);
				long remaining = selected.length(size);
				byte[] bytes = new byte[32 * 1024];
				while (remaining > 0) {
					// Each read is capped at 32 KiB or the remaining count, whichever is smaller.
					// A 40,000-byte selection reads 32,768 bytes and then 7,232.
					int n = file.read(bytes, 0, (int) Math.min(bytes.length, remaining));
					// The end of the file before the remaining count reaches zero means the cached
					// file got shorter after its size was read.
					if (n == -1)
						throw new IOException("JAR cache truncated during response");
					output.write(bytes, 0, n);
					remaining -= n;
				}
			}
		};
		return response.entity(stream).build();
	}
}
