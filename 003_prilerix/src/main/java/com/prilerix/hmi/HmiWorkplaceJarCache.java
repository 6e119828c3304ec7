/*
 * Keeps downloaded JARs as files in a private temporary directory, each named by a SHA-256 hash of
 * the current generation number and the upstream URL. obtain reuses a file that is non-empty,
 * within the size limit and younger than 30 minutes. Otherwise it downloads to a temporary file,
 * checks that the file opens as a ZIP with at least one entry, and moves it into place. A per-key
 * lock object makes obtain calls for the same key wait for each other. invalidateForNewManifest
 * raises the generation, clears the locks and deletes the stored JARs, so later lookups miss.
 */
package com.prilerix.hmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

/**
 * Disk-backed cache for the unchanged Workplace JARs served by MES.
 *
 * <p>Each approved JAR is downloaded once per manifest generation into a private temporary
 * directory and reused from there until it expires.
 */
final class HmiWorkplaceJarCache {

  /**
   * 100 MiB, or 104,857,600 bytes; checked against Content-Length, against the running byte count
   * during download, and against cached files before reuse.
   */
  static final long MAX_JAR_BYTES = 100L * 1024L * 1024L;

  /** Changes whenever the approved Workplace manifest set changes or is refreshed. */
  private static volatile long cacheGeneration;
  /**
   * Compared with the file's last-modified time, so a cached JAR is used for at most 1,800,000 ms
   * after it was written.
   */
  private static final long TTL_MILLIS = Duration.ofMinutes(30).toMillis();
  /**
   * One monitor per cache key, created on first use.
   */
  private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();
  /**
   * Created during class initialisation; if that fails, the class cannot be used.
   */
  private static final Path ROOT = createRoot();

  private HmiWorkplaceJarCache() {}


  /** Starts a new generation and deletes the JARs and locks of the older ones, which no key reaches. */
  synchronized static void invalidateForNewManifest() {
    cacheGeneration++;
    LOCKS.clear();
    // Only "*.jar" names are removed; "jar-*.tmp" files that a running obtain is still writing are
    // left to that call.
    try (DirectoryStream<Path> jars = Files.newDirectoryStream(ROOT, "*.jar")) {
      for (Path jar : jars) {
        try {
          Files.deleteIfExists(jar);
        } catch (IOException inUse) {
          // Still open elsewhere; deleted with the next generation.
        }
      }
    } catch (IOException unreadable) {
      // The folder cannot be listed; its files stay until the next generation.
    }
  }

  /** Returns an intact local object, downloading it atomically when necessary. */
  static Path obtain(URL upstream) throws IOException {
    // For generation 3, the hashed text is "3:" followed by the URL, giving 64 hex characters.
    // After a new generation the same URL maps to a different file.
    String key = sha256(cacheGeneration + ":" + upstream.toExternalForm());
    Path destination = ROOT.resolve(key + ".jar");
    Object lock = LOCKS.computeIfAbsent(key, ignored -> new Object());
    synchronized (lock) {
      // A file that is missing, empty, over the limit or 30 minutes old or older is downloaded
      // again and then replaces the existing file under the same name.
      if (Files.isRegularFile(destination)
          && Files.size(destination) > 0
          && Files.size(destination) <= MAX_JAR_BYTES
          && System.currentTimeMillis() - Files.getLastModifiedTime(destination).toMillis()
              < TTL_MILLIS) {
        return destination;
      }
      // The temporary file is created in the same directory, so the final move stays on one file
      // system and the final name never shows a partly written JAR.
      Path temporary = Files.createTempFile(ROOT, "jar-", ".tmp");
      boolean complete = false;
      try {
        download(upstream, temporary);
        // Opening the file as a ZIP and requiring at least one entry rejects an upstream answer
        // that is not an archive before it can be cached.
        try (ZipFile zip = new ZipFile(temporary.toFile())) {
          if (!zip.entries().hasMoreElements()) {
            throw new IOException("Upstream JAR is empty");
          }
        }
        try {
          // An atomic replace is tried first; where the file system cannot do that, a plain
          // replacing move is used instead.
          Files.move(
              temporary, destination, StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
          Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
        complete = true;
        return destination;
      } finally {
        // Any failure, whether in download, ZIP check or move, leaves complete false, so the
        // temporary file is removed and nothing new sits under the cache name.
        if (!complete) {
          Files.deleteIfExists(temporary);
        }
      }
    }
  }

  private static void download(URL source, Path target) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) source.openConnection();
    try {
      // Redirects are not followed, so a 3xx answer fails the status check below instead of
      // fetching from another location.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(30_000);
      // Asking for identity encoding keeps the counted bytes comparable with Content-Length.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Accept", "application/java-archive, application/octet-stream");
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("MES returned HTTP " + status + " for an approved JAR");
      }
      // This is -1 when the length is unknown, so only a declared length is checked here and after
      // the loop.
      long length = connection.getContentLengthLong();
      if (length > MAX_JAR_BYTES) {
        throw new IOException("MES JAR exceeds 100 MiB");
      }
      long downloaded = 0;
      try (InputStream in = connection.getInputStream();
          OutputStream out = Files.newOutputStream(target)) {
        byte[] block = new byte[32 * 1024];
        int count;
        while ((count = in.read(block)) != -1) {
          downloaded += count;
          if (downloaded > MAX_JAR_BYTES) {
            throw new IOException("MES JAR exceeds 100 MiB");
          }
          out.write(block, 0, count);
        }
      }
      // A declared length that differs from the bytes received, in either direction, fails the
      // download.
      if (length >= 0 && downloaded != length) {
        throw new IOException("Truncated upstream JAR");
      }
    } finally {
      connection.disconnect();
    }
  }

  private static Path createRoot() {
    try {
      // The directory is made readable only by its owner where POSIX permissions exist.
      Path root = Files.createTempDirectory("mimevex-cheerpj-jars-");
      try {
        Files.setPosixFilePermissions(root, PosixFilePermissions.fromString("rwx------"));
      } catch (UnsupportedOperationException windowsIsNotPosix) {
        // Non-POSIX file systems keep their default permissions.
      }
      // Because this goes through File deletion, the directory is removed at exit only if it is
      // empty by then.
      root.toFile().deleteOnExit();
      return root;
    } catch (IOException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  private static String sha256(String value) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      for (byte b : hash) {
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // name.
        result.append(String.format("%02x", b & 0xff));
      }
      return result.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException("SHA-256 unavailable", ex);
    }
  }
}
