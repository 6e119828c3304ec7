/*
 * Accepts a JSON POST of line, machine-group and capacity records for one station and writes each
 * record as three linked rows: a cell, a machine group under that cell and a station under that
 * group. doUpdate looks up the plant numbers through GetMetadata, opens one transaction and
 * creates a status row through TranSql.insertIdocStatus. For every record it then calls
 * insertCell, insertMachineGroup and insertStation in that order. Schema and timestamp SQL come
 * from TranSql, sequence syntax comes from nextValueSql, and null plant numbers are bound as empty
 * strings.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/updateStations")
public class UpdateStation {

    private final DBService dbService = new DBService("dsTranNJTA");

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doUpdate(String jsonBody) {
        try {
            JSONObject json = new JSONObject(jsonBody);
            // A missing station or data key throws a JSONException, which the outer catch answers
            // with 500.
            String station = json.getString("station");
            JSONArray dataArray = json.getJSONArray("data");

            // 1) Datenbank-Vendor ermitteln
            String vendor = dbService.getDatabaseProductName();
            System.out.println("Aktueller DB-Vendor: " + vendor);

            // 2) Werk / Client / Company ermittlen
            GetMetadata metadata = new GetMetadata();
            String extPlantResponseString = metadata.getExtPlantJson(station);
            JSONObject extPlantResponse = new JSONObject(extPlantResponseString);

            String errorCode = extPlantResponse.optString("errorCode", "0");
            // A non-zero errorCode stops the request with 400, using the metadata reply as the
            // body, before any connection is opened.
            if (!"0".equals(errorCode)) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(extPlantResponse.toString())
                        .build();
            }

            String werkData = extPlantResponse.optString("data", "[]");
            // The plant rows arrive as a JSON string inside data, and only the first row is read.
            // With no rows the numbers stay null, and nullToEmpty later turns them into empty
            // strings.
            JSONArray werkArr = new JSONArray(werkData);
            String WERK_NR = null;
            String COMPANY_NO = null;
            String CLIENT_NO = null;
            if (werkArr.length() > 0) {
                JSONObject row = werkArr.getJSONObject(0);
                WERK_NR = row.optString("werk_nr", null);
                COMPANY_NO = row.optString("ext_company_nr", null);
                CLIENT_NO = row.optString("client_nr", null);
            }

            boolean isMSSQL = "Microsoft SQL Server".equals(vendor);
            boolean isOracle = "Oracle".equals(vendor);

            // 3) Datenbank-Insert in Transaktion
            try (Connection conn = dbService.getConnection()) {
                // The inserts for every record share one transaction with the status row. A
                // failure on any record rolls back everything written for the request.
                conn.setAutoCommit(false);
                try {
                    long idocId = TranSql.insertIdocStatus(conn, isMSSQL, isOracle, 60);

                    // Records are not checked for duplicates. Two records with the same line_nr
                    // produce two tran_cell rows, and each record writes its own machine-group and
                    // station row.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);

                        // --- 1) Anlage ---
                        insertCell(conn, obj, CLIENT_NO, WERK_NR, COMPANY_NO, isMSSQL, isOracle, idocId);

                        // --- 2) Maschinengruppe ---
                        insertMachineGroup(conn, obj, CLIENT_NO, WERK_NR, COMPANY_NO, isMSSQL, isOracle, idocId);

                        // --- 3) Station ---
                        insertStation(conn, obj, CLIENT_NO, WERK_NR, COMPANY_NO, isMSSQL, isOracle, idocId);
                    }

                    conn.commit();
                } catch (SQLException | RuntimeException e) {
                    // Rollback and rethrow hand the error to the outer catch, which answers with
                    // 500.
                    conn.rollback();
                    throw e;
                } finally {
                    // Auto-commit is reset before try-with-resources closes the connection.
                    conn.setAutoCommit(true);
                }
            }

            // 4) Erfolgsrückgabe
            JSONObject response = new JSONObject();
            response.put("status", "ok");
            response.put("message", "Daten wurden erfolgreich verarbeitet.");
            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(error.toString())
                    .build();
        }
    }

    // Anlage anlegen
    private void insertCell(Connection conn, JSONObject obj,
            String clientNo, String werkNr, String companyNo,
            boolean isMSSQL, boolean isOracle, long idocId) throws SQLException {
        // PLANT_NO gets werkNr and CELL_NUMBER gets the record's line_nr. The sequence syntax
        // follows the MSSQL flag while the schema follows the Oracle flag.
        String schema = TranSql.schema(isOracle);
        String sql = "INSERT INTO " + schema + ".tran_cell "
                + "(IDOC_ID, TRAN_ID, SOURCE, STATUS, CREATED, STAMP, "
                + "CLIENT_NO, COMPANY_NO, PLANT_NO, CELL_NUMBER, CELL_DESC) "
                + "VALUES (?, " + nextValueSql(isMSSQL, "xtran.SEQ_TRAN_CELL", "tran.seq_tran_cell")
                + ", 0, 0, " + TranSql.timestamp(isMSSQL) + ", " + TranSql.timestamp(isMSSQL) + ", ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            ps.setString(2, nullToEmpty(clientNo));
            ps.setString(3, nullToEmpty(companyNo));
            ps.setString(4, nullToEmpty(werkNr));
            // line_nr and line_bez are required: getString throws a JSONException on a missing
            // key, which rolls back the request.
            ps.setString(5, obj.getString("line_nr"));
            ps.setString(6, obj.getString("line_bez"));
            ps.executeUpdate();
        }
    }

    // Maschinengruppe anlegen
    private void insertMachineGroup(Connection conn, JSONObject obj,
            String clientNo, String werkNr, String companyNo,
            boolean isMSSQL, boolean isOracle, long idocId) throws SQLException {
        String schema = TranSql.schema(isOracle);
        String sql = "INSERT INTO " + schema + ".tran_machine_group "
                + "(IDOC_ID, TRAN_ID, SOURCE, STATUS, CREATED, STAMP, "
                + "CLIENT_NO, COMPANY_NO, PLANT_NO, PARENT_CELL_NUMBER, MACHINE_GROUP_NUMBER, MACHINE_GROUP_DESC) "
                + "VALUES (?, " + nextValueSql(isMSSQL, "xtran.SEQ_TRAN_MACHINE_GROUP", "tran.seq_tran_machine_group")
                + ", 0, 0, " + TranSql.timestamp(isMSSQL) + ", " + TranSql.timestamp(isMSSQL) + ", ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            ps.setString(2, nullToEmpty(clientNo));
            ps.setString(3, nullToEmpty(companyNo));
            ps.setString(4, nullToEmpty(werkNr));
            // PARENT_CELL_NUMBER repeats line_nr, which links this group to the cell written just
            // before it for the same record.
            ps.setString(5, obj.getString("line_nr"));
            ps.setString(6, obj.getString("ma_grp_nr"));
            ps.setString(7, obj.getString("ma_grp_bez"));
            ps.executeUpdate();
        }
    }

    // Station anlegen
    private void insertStation(Connection conn, JSONObject obj,
            String clientNo, String werkNr, String companyNo,
            boolean isMSSQL, boolean isOracle, long idocId) throws SQLException {
        // STATION_TYPE is fixed at 'B' in the SQL. PARENT_MACHINE_GROUP_NUMBER repeats ma_grp_nr
        // to link the station to the group written just before it.
        String schema = TranSql.schema(isOracle);
        String sql = "INSERT INTO " + schema + ".tran_station "
                + "(IDOC_ID, TRAN_ID, SOURCE, STATUS, CREATED, STAMP, "
                + "CLIENT_NO, COMPANY_NO, PLANT_NO, PARENT_MACHINE_GROUP_NUMBER, "
                + "STATION_NUMBER, STATION_DESC, STATION_TYPE) "
                + "VALUES (?, " + nextValueSql(isMSSQL, "xtran.SEQ_TRAN_STATION", "tran.seq_tran_station")
                + ", 0, 0, " + TranSql.timestamp(isMSSQL) + ", " + TranSql.timestamp(isMSSQL) + ", ?, ?, ?, ?, ?, ?, 'B')";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            ps.setString(2, nullToEmpty(clientNo));
            ps.setString(3, nullToEmpty(companyNo));
            ps.setString(4, nullToEmpty(werkNr));
            ps.setString(5, obj.getString("ma_grp_nr"));
            // kap_nr becomes STATION_NUMBER and kap_bez becomes STATION_DESC; both keys are
            // required.
            ps.setString(6, obj.getString("kap_nr"));
            ps.setString(7, obj.getString("kap_bez"));
            ps.executeUpdate();
        }
    }

    /**
     * Builds the sequence call that is placed directly in VALUES. For the cell sequence, MSSQL
     * gives "NEXT VALUE FOR xtran.SEQ_TRAN_CELL" and any other vendor gives
     * "tran.seq_tran_cell.nextval".
     */
    private String nextValueSql(boolean isMSSQL, String mssqlSequence, String oracleSequence) {
        return isMSSQL ? "NEXT VALUE FOR " + mssqlSequence : oracleSequence + ".nextval";
    }

    /**
     * Turns null into "" so that missing plant numbers are bound as empty strings rather than SQL
     * NULL. On Oracle an empty string is still stored as NULL.
     */
    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
