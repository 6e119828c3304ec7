/*
 * Keeps one shared Workplace JNLP filename in the HMI_APP_PREF table under a fixed scope type and
 * scope id, and passes every name through verifiedFilename before it is returned, stored or turned
 * into a URL. filename reads the stored JSON and falls back to the default when there is no row or
 * no value. save writes the JSON with an update first, then an insert. filenameFromInput turns
 * admin input into that same checked name, whether the input is a bare name, a webstart path or a
 * full URL. Full URLs are compared against the origin that HmiImsapiGateway reports for the
 * current request.
 */
package com.prilerix.hmi;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared, database-backed Workplace JNLP selection.
 *
 * The normal Java Web Start parameter remains the filename. A full JNLP URL is only
 * accepted when it uses the exact logged-in MES origin and the exact MES webstart path.
 */
final class HmiWorkplaceConfiguration {
  /**
   * Returned when no row exists or the JSON column is null; it matches the name pattern, so it
   * needs no extra check.
   */
  static final String DEFAULT_FILE = "Workplace.jnlp";
  /**
   * filenameFromInput strips this prefix from paths and URLs, and url appends the checked name to
   * it, so a stored name never carries a directory.
   */
  static final String ROOT = "/mes/webstart/clients/";
  /**
   * Together with KEY, this selects the single row; filename and save both match on this pair.
   */
  private static final String SCOPE = "SYSTEM";
  private static final String KEY = "ITAC_WORKPLACE_JNLP";

  private HmiWorkplaceConfiguration() {}

  /** Returns the effective Workplace filename from CUST.HMI_APP_PREF. */
  static String filename() throws SQLException {
    try (Connection connection = HmiDb.open();
        PreparedStatement statement =
            connection.prepareStatement(
                "SELECT PREFS_JSON FROM " + HmiDb.schemaPrefix()
                    + "HMI_APP_PREF WHERE SCOPE_TYPE=? AND SCOPE_ID=?")) {
      statement.setString(1, SCOPE);
      statement.setString(2, KEY);
      try (ResultSet resultSet = statement.executeQuery()) {
        if (!resultSet.next()) {
          return DEFAULT_FILE;
        }
        try (Reader reader = resultSet.getCharacterStream(1)) {
          if (reader == null) {
            return DEFAULT_FILE;
          }
          StringBuilder out = new StringBuilder();
          char[] buf = new char[1024];
          int n;
          while ((n = reader.read(buf)) != -1) {
            out.append(buf, 0, n);
            // The check runs after each block of up to 1024 characters, so at most about 5120
            // characters are buffered before the read fails.
            if (out.length() > 4096) {
              throw new SQLException("Workplace settings too large");
            }
          }
          // A missing jnlpFile key throws JSONException, and a bad name throws
          // IllegalArgumentException; the catch below turns both into SQLException, so callers
          // handle one failure type.
          return verifiedFilename(new JSONObject(out.toString()).getString("jnlpFile"));
        } catch (IOException | JSONException | IllegalArgumentException e) {
          throw new SQLException("Invalid stored Workplace configuration", e);
        }
      }
    }
  }

  /** Accepts only a safe JNLP filename below the MES-owned webstart directory. */
  static String verifiedFilename(String name) {
    // The first character must be a letter or digit, then up to 119 of letters, digits, "_", "."
    // or "-", then ".jnlp". So "Workplace.jnlp" passes, while "../x.jnlp" and "sub/x.jnlp" fail on
    // the first character or the slash.
    if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,119}\\.jnlp")) {
      throw new IllegalArgumentException(
          "JNLP-Dateiname ungültig (nur Datei unter " + ROOT + ")");
    }
    return name;
  }

  /** Accepts either one JNLP filename or a Web Start URL from the current MES target. */
  static String filenameFromInput(String input, HttpServletRequest request) {
    if (input == null || input.trim().isEmpty()) {
      throw new IllegalArgumentException("JNLP-Adresse fehlt");
    }
    String value = input.trim();
    // Input with no scheme separator is a name or a path. "/mes/webstart/clients/Workplace.jnlp"
    // loses the prefix and becomes "Workplace.jnlp"; any other slash stays in place and the name
    // pattern rejects it.
    if (!value.contains("://")) {
      if (value.startsWith(ROOT)) {
        value = value.substring(ROOT.length());
      }
      return verifiedFilename(value);
    }
    try {
      URI expected = URI.create(HmiImsapiGateway.targetOrigin(request));
      URI actual = URI.create(value);
      // User info, a fragment, a different scheme, host or effective port, or a path outside the
      // webstart directory all reject the URL before the query is looked at.
      if (actual.getUserInfo() != null
          || actual.getFragment() != null
          || !expected.getScheme().equalsIgnoreCase(actual.getScheme())
          || !expected.getHost().equalsIgnoreCase(actual.getHost())
          || effectivePort(expected) != effectivePort(actual)
          || actual.getRawPath() == null
          || !actual.getRawPath().startsWith(ROOT)) {
        throw new IllegalArgumentException(
            "JNLP muss vom angemeldeten MES-Server unter " + ROOT + " stammen");
      }
      if (actual.getQuery() != null
          && !actual.getQuery()
              .equals("itac.artes.clusternodes=" + expected.toString().replaceAll("/+$", "")
                  + "/mes")) {
        throw new IllegalArgumentException("Nur der MES-eigene itac.artes.clusternodes Parameter ist erlaubt");
      }
      // What follows the directory must itself be a plain name, so a URL into a subfolder fails
      // the pattern here.
      return verifiedFilename(actual.getRawPath().substring(ROOT.length()));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Ungültige JNLP-Adresse: " + e.getMessage(), e);
    }
  }

  private static int effectivePort(URI uri) {
    return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  /** Builds the public JNLP URL exactly within the fixed MES-owned directory. */
  static String url(HttpServletRequest request, String file) {
    return HmiImsapiGateway.targetOrigin(request) + ROOT + verifiedFilename(file);
  }

  /** Persists one safe filename in CUST.HMI_APP_PREF. */
  static void save(String filename) throws SQLException {
    // Validation happens before any database access, so an invalid name never reaches the row.
    String file = verifiedFilename(filename);
    String json = new JSONObject().put("jnlpFile", file).toString();
    try (Connection connection = HmiDb.open()) {
      String table = HmiDb.schemaPrefix() + "HMI_APP_PREF";
      try (PreparedStatement statement =
          connection.prepareStatement(
              "UPDATE " + table + " SET PREFS_JSON=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE SCOPE_TYPE=? AND SCOPE_ID=?")) {
        statement.setCharacterStream(1, new StringReader(json), json.length());
        statement.setString(2, SCOPE);
        statement.setString(3, KEY);
        // A nonzero count means the row existed and now holds the new JSON; only when no row
        // matched does the insert below run.
        if (statement.executeUpdate() != 0) {
          return;
        }
      }
      try (PreparedStatement statement =
          connection.prepareStatement(
              "INSERT INTO " + table + " (SCOPE_TYPE,SCOPE_ID,PREFS_JSON) VALUES (?,?,?)")) {
        statement.setString(1, SCOPE);
        statement.setString(2, KEY);
        statement.setCharacterStream(3, new StringReader(json), json.length());
        statement.executeUpdate();
      } catch (SQLException duplicate) {
        try (PreparedStatement statement =
            connection.prepareStatement(
                "UPDATE " + table
                    + " SET PREFS_JSON=?, UPDATED_AT=CURRENT_TIMESTAMP WHERE SCOPE_TYPE=? AND SCOPE_ID=?")) {
          statement.setCharacterStream(1, new StringReader(json), json.length());
          statement.setString(2, SCOPE);
          statement.setString(3, KEY);
          if (statement.executeUpdate() != 1) {
            throw duplicate;
          }
        }
      }
    }
  }
}
