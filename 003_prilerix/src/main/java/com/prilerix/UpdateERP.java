/*
 * Accepts a JSON POST of ERP work-group records for one station and writes them to the
 * tran_erp_group and tran_erp_group_station tables. doUpdate looks up the plant, company and
 * client numbers for the station through GetMetadata. It then opens one transaction, creates a
 * status row through TranSql.insertIdocStatus and passes that row's id to every insert. Records
 * are walked twice: first insertERPGroupOnly writes one group row per distinct group number, then
 * insertERPGroupStationOnly writes a station row for each record that has a group number. Both
 * helpers take their TRAN_ID from a database sequence chosen by vendor.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/updateERP")
public class UpdateERP {

    /**
     * The UpdatePart and UpdateStation endpoints use the same data source name.
     */
    private final DBService dbService = new DBService("dsTranNJTA");

    /**
     * The raw body must hold a string "station" and an array "data". A missing key throws a
     * JSONException, which the outer catch turns into a 500 response carrying the exception
     * message.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doUpdate(String jsonBody) {
        try {
            JSONObject json = new JSONObject(jsonBody);
            String station = json.getString("station");
            JSONArray dataArray = json.getJSONArray("data");

            String vendor = dbService.getDatabaseProductName();
            // The vendor is matched by exact product name. A name that matches neither leaves both
            // flags false, and the helpers then use the xtran schema, NEXT VALUE FOR and SYSDATE.
            boolean isMSSQL = "Microsoft SQL Server".equals(vendor);
            boolean isOracle = "Oracle".equals(vendor);

            // 1) Ermittlung Werk-/Company-/Client-Nummer als JSON
            GetMetadata metadata = new GetMetadata();
            // The metadata reply is a JSON object whose errorCode counts as "0" when absent. Any
            // other value ends the request with 400 and the reply itself as the body, before a
            // connection is opened.
            JSONObject extPlantResponse = new JSONObject(metadata.getExtPlantJson(station));
            if (!"0".equals(extPlantResponse.optString("errorCode", "0"))) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(extPlantResponse.toString())
                        .build();
            }
            // The reply's data field holds the plant rows as a JSON string, so it is parsed a
            // second time. Only the first row is used; with no rows all three numbers stay null
            // and are bound as SQL NULL.
            JSONArray werkArr = new JSONArray(extPlantResponse.optString("data", "[]"));
            String WERK_NR = null, COMPANY_NO = null, CLIENT_NO = null;
            if (werkArr.length() > 0) {
                JSONObject row = werkArr.getJSONObject(0);
                WERK_NR = row.optString("werk_nr", null);
                COMPANY_NO = row.optString("ext_company_nr", null);
                CLIENT_NO = row.optString("client_nr", null);
            }
            // 2) DB-Verbindung und Transaktion
            Connection conn = dbService.getConnection();
            // Auto-commit is switched off so the status row and all group and station rows are
            // committed together or not at all.
            conn.setAutoCommit(false);

            // The status row is inserted first, inside the transaction, so its id can be stamped
            // on every group and station row. A failure here rolls back like any other.
            try {
                // 2.1) IDOC-Status anlegen
                long idocId = TranSql.insertIdocStatus(conn, isMSSQL, isOracle, 61);

                // 2.2) Map für GROUP_NUMBER → TRAN_ID
                Map<String, Long> groupIdMap = new HashMap<>();

                // 2.3) Phase 1: GROUP_NUMBER durchlaufen
                Set<String> processedGroups = new HashSet<>();
                // Phase 1 removes duplicates case-insensitively on the untrimmed group number. For
                // data [G1/K1, g1/K2, blank/K3], one group row is written for "G1" and "g1" is
                // skipped. When both key spellings are present, the upper-case key wins.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    String groupNumber = obj.has("ERP_GROUP_NUMBER")
                            ? obj.optString("ERP_GROUP_NUMBER", null)
                            : obj.optString("erp_group_number", null);

                    // Überspringe, wenn null/empty oder bereits verarbeitet
                    if (groupNumber != null && !groupNumber.trim().isEmpty() && !processedGroups.contains(groupNumber.toLowerCase())) {
                        long tranId = insertERPGroupOnly(conn, obj, CLIENT_NO, WERK_NR, COMPANY_NO, isMSSQL, isOracle, idocId);
                        // The generated TRAN_ID is stored under the lower-cased group number, the
                        // same key used for the duplicate check.
                        groupIdMap.put(groupNumber.toLowerCase(), tranId);
                        processedGroups.add(groupNumber.toLowerCase()); // Merke dir diese Group_Number als bearbeitet
                    }
                }

                // 2.4) Phase 2: Group/Station-Zuordnung
                // Nun wird für jeden Datensatz, der eine Group_Number hat, ein ERPGroupStation-Objekt angelegt.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    String groupNumber = obj.has("ERP_GROUP_NUMBER")
                            ? obj.optString("ERP_GROUP_NUMBER", null)
                            : obj.optString("erp_group_number", null);

                    // Phase 2 writes a station row for every record with a non-blank group number,
                    // duplicates included. The example above therefore yields two station rows (K1
                    // and K2) under one group row, and none for the blank record.
                    if (groupNumber != null && !groupNumber.trim().isEmpty()) {
                        insertERPGroupStationOnly(conn, obj, CLIENT_NO, WERK_NR, COMPANY_NO, isMSSQL, isOracle, idocId);
                    }
                }

                // The commit runs only after both phases finish, so a failure in phase 2 also
                // removes the group rows written in phase 1.
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                // Rollback undoes every insert of this request, including the status row. The
                // rethrown exception reaches the outer catch, which answers with 500.
                conn.rollback();
                throw e;
            } finally {
                // Auto-commit is restored before the connection is closed, on success and on
                // failure alike.
                conn.setAutoCommit(true);
                conn.close();
            }

            // 3) Erfolgsrückgabe als JSON
            JSONObject response = new JSONObject();
            response.put("status", "ok");
            response.put("message", "Daten wurden erfolgreich verarbeitet.");
            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            // Any exception, whether JSON parsing or SQL, is printed and reported as status
            // "error" with its message.
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(error.toString())
                    .build();
        }
    }

    /**
     * Legt in jedem Lauf für die gegebene GroupNumber eine Zeile in tran_erp_group an.
     * Es erfolgt kein Existenzcheck – jeder Aufruf erzeugt einen neuen Datensatz.
     */
    private long insertERPGroupOnly(Connection conn, JSONObject obj,
            String clientno, String plantno, String companyno,
            boolean isMSSQL, boolean isOracle, long idocId) throws SQLException {

        // The timestamp follows the MSSQL flag while the schema follows the Oracle flag. CREATED
        // and STAMP therefore come from the database clock, not the JVM.
        String timestamp = isMSSQL ? "GETDATE()" : "SYSDATE";
        String schemaPrefix = isOracle ? "tran" : "xtran";

        // 1) Neue TRAN_ID aus Sequenz ziehen
        String seqSql = isOracle
                ? "SELECT tran.SEQ_TRAN_ERP_GROUP.NEXTVAL FROM DUAL"
                : "SELECT NEXT VALUE FOR xtran.SEQ_TRAN_ERP_GROUP";
        long tranId;
        try (PreparedStatement ps = conn.prepareStatement(seqSql);
                ResultSet rs = ps.executeQuery()) {
            // The sequence value is fetched in its own query so that the same TRAN_ID can be
            // returned to the caller. An empty result becomes a SQLException, which rolls back the
            // whole request.
            if (!rs.next()) {
                throw new SQLException("Fehler beim Abrufen der TRAN_ID aus SEQ_TRAN_ERP_GROUP.");
            }
            tranId = rs.getLong(1);
        }

        // 2) Insert‐Statement in tran_erp_group
        String sql = "INSERT INTO " + schemaPrefix + ".tran_erp_group "
                + "(IDOC_ID, TRAN_ID, SOURCE, STATUS, CREATED, STAMP, "
                + "COMPANY_NO, CLIENT_NO, PLANT_NO, ERP_GROUP_NUMBER, ERP_GROUP_DESC, SEPARATION_FLAG, SEQUENTIAL) "
                + "VALUES (?, ?, 0, 0, " + timestamp + ", " + timestamp + ", ?, ?, ?, ?, ?, 'N', 'J')";

        // SOURCE and STATUS are fixed at 0, and SEPARATION_FLAG and SEQUENTIAL at 'N' and 'J'. The
        // description is read like the number, upper-case key first, and a missing value binds
        // NULL.
        String groupNumber = obj.has("ERP_GROUP_NUMBER")
                ? obj.optString("ERP_GROUP_NUMBER", null)
                : obj.optString("erp_group_number", null);
        String groupDesc = obj.has("ERP_GROUP_DESC")
                ? obj.optString("ERP_GROUP_DESC", null)
                : obj.optString("erp_group_desc", null);

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            ps.setLong(2, tranId);
            ps.setString(3, companyno);
            ps.setString(4, clientno);
            ps.setString(5, plantno);
            ps.setString(6, groupNumber);
            ps.setString(7, groupDesc);
            ps.executeUpdate();
        }
        return tranId;
    }

    /**
     * Legt bei jedem Aufruf eine neue Zeile in tran_erp_group_station an.
     * STATION_TYPE wird als Default „T“ gesetzt; KAP_NR wird als STATION_NUMBER übergeben.
     */
    private void insertERPGroupStationOnly(Connection conn, JSONObject obj,
            String clientno, String plantno, String companyno,
            boolean isMSSQL, boolean isOracle, long idocId) throws SQLException {

        // Builds the same SQL as insertERPGroupOnly but uses the station sequence and table. The
        // fetched TRAN_ID is bound but not returned.
        String timestamp = isMSSQL ? "GETDATE()" : "SYSDATE";
        String schemaPrefix = isOracle ? "tran" : "xtran";

        // 1) Neue TRAN_ID aus Sequenz holen
        String seqSql = isOracle
                ? "SELECT tran.SEQ_TRAN_ERP_GROUP_STATION.NEXTVAL FROM DUAL"
                : "SELECT NEXT VALUE FOR xtran.SEQ_TRAN_ERP_GROUP_STATION";
        long tranId;
        try (PreparedStatement ps = conn.prepareStatement(seqSql);
                ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("Fehler beim Abrufen der TRAN_ID aus SEQ_TRAN_ERP_GROUP_STATION.");
            }
            tranId = rs.getLong(1);
        }

        // 2) Insert‐Statement in tran_erp_group_station
        String sql = "INSERT INTO " + schemaPrefix + ".tran_erp_group_station "
                + "(IDOC_ID, TRAN_ID, SOURCE, STATUS, CREATED, STAMP, "
                + "COMPANY_NO, CLIENT_NO, PLANT_NO, ERP_GROUP_NUMBER, STATION_NUMBER, STATION_TYPE, STATE, WORKORDER_UPDATE) "
                + "VALUES (?, ?, 0, 0, " + timestamp + ", " + timestamp + ", ?, ?, ?, ?, ?, ?, 1, 0)";

        String groupNumber = obj.has("ERP_GROUP_NUMBER")
                ? obj.optString("ERP_GROUP_NUMBER", null)
                : obj.optString("erp_group_number", null);

        // KAP_NR becomes STATION_NUMBER, upper-case key first. STATE and WORKORDER_UPDATE are
        // fixed at 1 and 0 in the SQL.
        String kapnr = obj.has("KAP_NR")
                ? obj.optString("KAP_NR", null)
                : obj.optString("kap_nr", null);

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            ps.setLong(2, tranId);
            ps.setString(3, companyno);
            ps.setString(4, clientno);
            ps.setString(5, plantno);
            ps.setString(6, groupNumber);
            ps.setString(7, kapnr);

            // STATION_TYPE: falls übermittelt, nehmen; sonst Default "T"
            String stationType = obj.optString("STATION_TYPE", "T");
            // STATION_TYPE is read only under its upper-case key. A missing key gives the default
            // T, and a present but blank value is also replaced by T, so {"STATION_TYPE":" "}
            // stores T.
            if (stationType == null || stationType.trim().isEmpty()) {
                stationType = "T";
            }
            ps.setString(8, stationType);

            ps.executeUpdate();
        }
    }
}
