/*
 * Downloads the MES Workplace JNLP, parses it with DOCTYPE declarations rejected, and checks and
 * rewrites it in one pass in fetch. Each jar and nativelib href is resolved against the codebase,
 * reduced to a file name directly under webstart/clients/ or rejected, collected in document order
 * and replaced by jars/<name>. The root codebase then becomes the proxy path. Any failure throws,
 * so fetch never returns a partly rewritten manifest.
 */
package com.prilerix.hmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MES Workplace JNLP as this server hands it on.
 *
 * <p>The descriptor is downloaded from the MES host, every JAR it names must lie in the MES
 * {@code webstart/clients/} folder, and the served copy points each JAR at this server's
 * Workplace proxy, so a client loads them only through {@code jars/{file}}.
 */
final class HmiWorkplaceManifest {

  static final String PROXY_PATH = "/backend/api/hmi/v1/cheerpj/workplace/";
  static final int MAX_JNLP_BYTES = 1024 * 1024;
  /**
   * One to 180 letters, digits, '_', '.' or '-', ending in .jar; because no '/' is allowed, a name
   * can only denote a file directly in the clients folder.
   */
  private static final String JAR_NAME = "[A-Za-z0-9_.-]{1,180}\\.jar";

  /** The JNLP served by {@code manifest.jnlp}. */
  final String rewritten;
  /** File names of the approved JARs. */
  final Set<String> jars;

  private HmiWorkplaceManifest(String rewritten, Set<String> jars) {
    this.rewritten = rewritten;
    // The set is wrapped, so users of the instance cannot change it afterwards.
    this.jars = Collections.unmodifiableSet(jars);
  }

  /** Downloads the JNLP and checks and rewrites its JAR references. */
  static HmiWorkplaceManifest fetch(URL jnlp, String mesBase) throws Exception {
    Document document = parse(download(jnlp));
    Element root = document.getDocumentElement();
    if (!"jnlp".equals(root.getTagName())) {
      throw new IOException("Not a JNLP document");
    }
    URI base = jnlp.toURI();
    String codebase = root.getAttribute("codebase").trim();
    if (!codebase.isEmpty()) {
      // A missing '/' is appended so the codebase counts as a folder: a codebase of "lib" makes
      // hrefs resolve inside lib/ rather than beside it.
      base = base.resolve(codebase.endsWith("/") ? codebase : codebase + "/");
    }
    // Trailing slashes of mesBase are stripped first, so the prefix ends in exactly one
    // /webstart/clients/.
    String clients = URI.create(mesBase.replaceAll("/+$", "") + "/webstart/clients/")
        .normalize().toString();
    Set<String> jars = new LinkedHashSet<>();
    for (String tag : new String[] {"jar", "nativelib"}) {
      NodeList elements = document.getElementsByTagName(tag);
      for (int i = 0; i < elements.getLength(); i++) {
        Element element = (Element) elements.item(i);
        // normalize removes "." and ".." segments, so an href that climbs out of the folder no
        // longer carries the prefix.
        URI location = base.resolve(element.getAttribute("href").trim()).normalize();
        String name = location.toString().startsWith(clients)
            ? location.toString().substring(clients.length()) : "";
        if (location.getRawQuery() != null || location.getRawFragment() != null
            || !name.matches(JAR_NAME)) {
          throw new IOException("JAR outside the MES webstart/clients folder: " + location);
        }
        // Duplicate names collapse in the set, but each element is still rewritten.
        jars.add(name);
        element.setAttribute("href", "jars/" + name);
      }
    }
    root.setAttribute("codebase", PROXY_PATH);
    if (root.hasAttribute("href")) {
      root.setAttribute("href", "manifest.jnlp");
    }
    return new HmiWorkplaceManifest(serialize(document), jars);
  }

  private static byte[] download(URL source) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) source.openConnection();
    try {
      // A redirect answer is not followed and fails the 200 check.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(30_000);
      connection.setRequestProperty("Accept", "application/x-java-jnlp-file, application/xml");
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("MES returned HTTP " + status + " for the Workplace JNLP");
      }
      // The header check rejects early; the loop counts bytes as well, since the length may be
      // absent (-1) or wrong.
      if (connection.getContentLengthLong() > MAX_JNLP_BYTES) {
        throw new IOException("Workplace JNLP exceeds 1 MiB");
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] block = new byte[8192];
        int count;
        while ((count = in.read(block)) != -1) {
          out.write(block, 0, count);
          // The size is checked after each block, so at most one 8 KiB block past the cap is
          // buffered.
          if (out.size() > MAX_JNLP_BYTES) {
            throw new IOException("Workplace JNLP exceeds 1 MiB");
          }
        }
      }
      return out.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  private static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Forbidding DOCTYPE makes the parse fail on any document that declares one, so no entity or
    // external DTD is read.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  private static String serialize(Document document) throws Exception {
    TransformerFactory factory = TransformerFactory.newInstance();
    // Empty access lists block loading any external DTD or stylesheet.
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    Transformer transformer = factory.newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(document), new StreamResult(out));
    return out.toString();
  }
}
