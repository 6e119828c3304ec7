/*
 * Serves POST /importUser by writing one tran_user row per element of the posted data array, under
 * a single idoc id, in one transaction. It first fetches werk data for the station through
 * GetMetadata.getExtPlantJson and stops with 400 if that reply carries a non-"0" errorCode. The
 * werk_nr, ext_company_nr and client_nr of the first werk row go into every user row. The database
 * product name picks the schema and date function: xtran with GETDATE on SQL Server, tran with
 * SYSDATE on Oracle. Helper methods lowercase each user object's keys and read fields with
 * defaults.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/importUser")
public class ImportUser {

    // -----------------------------------------------------------------------
    // Hilfsmethoden
    // -----------------------------------------------------------------------
    private JSONObject normalizeCI(JSONObject src) {
        // Copies every key in lowercase. If two keys differ only by case, whichever the key set
        // iterates last overwrites the other.
        JSONObject dst = new JSONObject();
        src.keySet().forEach(k -> dst.put(k.toLowerCase(), src.opt(k)));
        return dst;
    }

    /**
     * A missing key gives "", while an explicit JSON null gives the text "null". Because obj has
     * lowercase keys after normalizeCI, the lookup only matches when field.key() is lowercase.
     */
    private String getString(JSONObject obj, UserField field) {
        Object v = obj.opt(field.key());
        return (v == null) ? "" : String.valueOf(v);
    }

    /**
     * A Number is truncated by intValue, so 3.9 gives 3. A string such as "42" is parsed to 42,
     * but "3.5", " 42", "abc", a JSON null and an absent key all give 0.
     */
    private int getInt(JSONObject obj, UserField field) {
        Object v = obj.opt(field.key());
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return (v == null) ? 0 : Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * Uses a different data source from the other resources.
     */
    private final DBService dbService = new DBService("dsTranNJTA");

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doUpdate(String jsonBody) {
        // Declared outside the try so the outer catch can still close it.
        Connection conn = null;
        try {
            JSONObject json = new JSONObject(jsonBody);

            // A missing station or data key throws JSONException, which the outer catch turns into
            // a 500 response.
            String station = json.getString("station");
            JSONArray dataArray = json.getJSONArray("data");

            // Read before any connection is taken, and compared below by exact string to choose
            // the SQL dialect.
            String vendor = dbService.getDatabaseProductName();
            System.out.println("Aktueller DB-Vendor: " + vendor);

            conn = dbService.getConnection();
            GetMetadata metadata = new GetMetadata();

            String extPlantResponseString = metadata.getExtPlantJson(station);
            JSONObject extPlantResponse = new JSONObject(extPlantResponseString);
            // An absent errorCode counts as "0", meaning success. Any other value returns 400 with
            // the metadata reply as the body.
            String errorCode = extPlantResponse.optString("errorCode", "0");

            if (!"0".equals(errorCode)) {
                // Closed here because this early return bypasses the inner finally.
                conn.close();
                return Response.status(Response.Status.BAD_REQUEST).entity(extPlantResponse.toString()).build();
            }

            // data-Feld ist JSON-String, deshalb erneut parsen
            String werkData = extPlantResponse.optString("data", "[]");
            // An absent data field defaults to "[]", giving an empty array and leaving all three
            // werk values null.
            JSONArray werkArr = new JSONArray(werkData);

            // Only the first werk row is used. A value stays null when the array is empty or the
            // key is absent, and setString then stores SQL NULL.
            String WERK_NR = null, COMPANY_NO = null, CLIENT_NO = null;
            if (werkArr.length() > 0) {
                JSONObject row = werkArr.getJSONObject(0);
                WERK_NR = row.optString("werk_nr", null);
                COMPANY_NO = row.optString("ext_company_nr", null);
                CLIENT_NO = row.optString("client_nr", null);
            }

            System.out.println("Ermittelte werknummer: " + COMPANY_NO);

            // Any other product name leaves both flags false, so insertUser throws SQLException on
            // the first element and the transaction rolls back.
            boolean isMSSQL = "Microsoft SQL Server".equals(vendor);
            boolean isOracle = "Oracle".equals(vendor);

            // Autocommit is off so the idoc row and all user rows commit or roll back together.
            conn.setAutoCommit(false);

            try {
                // Created inside the transaction, so a later failure rolls this row back as well.
                long idocId = TranSql.insertIdocStatus(conn, isMSSQL, isOracle, 22);

                for (int i = 0; i < dataArray.length(); i++) {
                    // An element that is not a JSON object makes getJSONObject throw, which rolls
                    // back the whole batch.
                    JSONObject obj = normalizeCI(dataArray.getJSONObject(i));

                    // Schlüssel in Kleinbuchstaben auf Originalschlüssel abbilden
                    java.util.Map<String, String> keyMap = obj.keySet().stream()
                            .collect(Collectors.toMap(String::toLowerCase, key -> key, (existing, replacement) -> existing));

                    // Each element prepares and runs its own INSERT, and all of them carry the
                    // same idocId.
                    insertUser(conn, obj, COMPANY_NO, WERK_NR, CLIENT_NO, isMSSQL, isOracle, keyMap, idocId);
                }

                // Commit happens only after every element was inserted.
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                // After rollback the exception is rethrown, so the outer catch builds the 500
                // response.
                conn.rollback();
                throw e;
            } finally {
                // Runs on both the commit and rollback paths, returning the connection with
                // autocommit restored.
                conn.setAutoCommit(true);
                conn.close();
            }

            JSONObject response = new JSONObject();
            response.put("status", "ok");
            response.put("message", "Daten wurden erfolgreich verarbeitet.");
            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            // The connection may already be closed by the inner finally; JDBC defines close on a
            // closed connection as a no-op.
            if (conn != null) try { conn.close(); } catch (SQLException ignore) { }
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).build();
        }
    }

    /**
     * Binds 25 parameters: STAMP and CREATED are filled by the database's date function, so
     * parameter 15 maps to SOURCE, not STAMP.
     */
    private void insertUser(
            Connection conn,
            JSONObject obj,
            String COMPANY_NO,
            String PLANT_NO,
            String CLIENT_NO,
            boolean isMSSQL,
            boolean isOracle,
            java.util.Map<String, String> keyMap,
            long idocId
    ) throws SQLException {
        String sql;
        // The two statements differ only in schema and in GETDATE versus SYSDATE.
        if (isMSSQL) {
            sql = "INSERT INTO xtran.tran_user ("
                    + "IDOC_ID, USER_ID, USER_NAME, USER_FIRSTNAME, DESCRIPTION, "
                    + "COSTCENTER, COSTCENTERDESC, PASSWORD, TEAM, PLANT_NO, COMPANY_NO, CLIENT_NO, "
                    + "PERS_NO, USER_STATE, STAMP, CREATED, SOURCE, STATUS, SKILL, EXTERNAL_ID, "
                    + "ERROR_TEXT, ATTRIB_ID, SKILL_USAGE_ID, USER_TOKEN, PASSWORD_HASH, "
                    + "GENDER, APS_TRANSFER"
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE(), GETDATE(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (isOracle) {
            sql = "INSERT INTO tran.tran_user ("
                    + "IDOC_ID, USER_ID, USER_NAME, USER_FIRSTNAME, DESCRIPTION, "
                    + "COSTCENTER, COSTCENTERDESC, PASSWORD, TEAM, PLANT_NO, COMPANY_NO, CLIENT_NO, "
                    + "PERS_NO, USER_STATE, STAMP, CREATED, SOURCE, STATUS, SKILL, EXTERNAL_ID, "
                    + "ERROR_TEXT, ATTRIB_ID, SKILL_USAGE_ID, USER_TOKEN, PASSWORD_HASH, "
                    + "GENDER, APS_TRANSFER"
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE, SYSDATE, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
            // Thrown before anything is prepared, so no partial row is written.
            throw new SQLException("DB-Vendor nicht implementiert");
        }

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            ps.setString(2, getString(obj, UserField.USER_ID));
            ps.setString(3, getString(obj, UserField.USER_NAME));
            ps.setString(4, getString(obj, UserField.USER_FIRSTNAME));
            ps.setString(5, getString(obj, UserField.DESCRIPTION));
            ps.setString(6, getString(obj, UserField.COSTCENTER));
            ps.setString(7, getString(obj, UserField.COSTCENTERDESC));
            ps.setString(8, getString(obj, UserField.PASSWORD));
            ps.setString(9, getString(obj, UserField.TEAM));
            // The werk values are shared by all rows of the request, and the PLANT_NO column
            // receives werk_nr.
            ps.setString(10, PLANT_NO);
            ps.setString(11, COMPANY_NO);
            ps.setString(12, CLIENT_NO);
            ps.setString(13, getString(obj, UserField.PERS_NO));
            // Numeric fields that are missing or unparsable are stored as 0, not NULL.
            ps.setInt(14, getInt(obj, UserField.USER_STATE));
            ps.setInt(15, getInt(obj, UserField.SOURCE));
            ps.setInt(16, getInt(obj, UserField.STATUS));
            ps.setString(17, getString(obj, UserField.SKILL));
            ps.setString(18, getString(obj, UserField.EXTERNAL_ID));
            ps.setString(19, getString(obj, UserField.ERROR_TEXT));
            ps.setInt(20, getInt(obj, UserField.ATTRIB_ID));
            ps.setInt(21, getInt(obj, UserField.SKILL_USAGE_ID));
            ps.setString(22, getString(obj, UserField.USER_TOKEN));
            ps.setString(23, getString(obj, UserField.PASSWORD_HASH));
            ps.setString(24, getString(obj, UserField.GENDER));
            ps.setInt(25, getInt(obj, UserField.APS_TRANSFER));
            ps.executeUpdate();
        }
    }
}
