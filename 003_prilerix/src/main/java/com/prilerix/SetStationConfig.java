/*
 * Serves POST /setStationConfig by synchronizing the bde.txt_konfig entries of a station's kap_id
 * with the posted data array, inside one transaction. It first reads the stored code_nr to
 * code_wert pairs. Each posted entry with a changed value is updated, each posted code_nr not yet
 * stored is inserted, and each stored code_nr missing from the post is deleted, with persID
 * recorded as user. After commit, getWerkData looks up the station's werk numbers and returns them
 * with the success status. Any exception rolls back and yields 500.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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

@Path("/setStationConfig")
public class SetStationConfig {

    private final DBService dbService;

    public SetStationConfig() {
        // Each instance builds its own DBService for the named data source.
        dbService = new DBService("dsMesMiiNJTA");
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doUpdate(String jsonBody) {
        Connection conn = null;
        try {
            JSONObject json = new JSONObject(jsonBody);
            String station = json.getString("station");
            String persIdStr = json.getString("persID");
            // A non-numeric persID throws NumberFormatException, which the catch turns into a
            // rollback and a 500 response.
            int persID = Integer.parseInt(persIdStr);
            JSONArray dataArray = json.getJSONArray("data");

            conn = dbService.getConnection();
            // Autocommit is off before the read, so the snapshot, writes and deletes share one
            // transaction.
            conn.setAutoCommit(false);

            String query = "SELECT code_nr, code_wert, stamp "
                    + "  FROM bde.txt_konfig "
                    + " WHERE code IN (SELECT kap_id FROM bde.kast WHERE KAP_NR = ? )";

            // Both collections are keyed by code_nr. If several rows share a code_nr, the map
            // keeps the value of the last row read.
            Map<Integer, String> dbCodeMap = new HashMap<>();
            Set<Integer> dbCodeNrSet = new HashSet<>();
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, station);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int codeNr = rs.getInt("code_nr");
                        String codeWert = rs.getString("code_wert");
                        dbCodeMap.put(codeNr, codeWert);
                        dbCodeNrSet.add(codeNr);
                    }
                }
            }

            String updateSql =
                    "UPDATE bde.txt_konfig "
                    + "    SET code_wert = ?, user_id = ? "
                    + " WHERE code_nr = ? "
                    + "    AND code IN (SELECT DISTINCT kap_id FROM bde.kast WHERE KAP_NR = ? AND KAP_TYP = 'T')";

            String insertSql =
                    "INSERT INTO bde.txt_konfig "
                    + "(code, code_nr, code_bez, code_wert, created, stamp, user_ID) "
                    + "VALUES ( "
                    + "  (SELECT kap_id FROM bde.kast WHERE KAP_NR = ? AND KAP_TYP = 'T'), "
                    + "  ?, ?, ?, ?, ?, ? "
                    + ")";

            String deleteSql =
                    "DELETE FROM bde.txt_konfig "
                    + " WHERE code_nr = ? "
                    + "   AND code IN (SELECT kap_id FROM bde.kast WHERE KAP_NR = ? and KAP_TYP = 'T')";

            // Collects every posted code_nr that passed the null checks; the delete pass compares
            // against it.
            Set<Integer> jsonCodeNrSet = new HashSet<>();
            // A single timestamp is used as the stamp of every row inserted by this request.
            LocalDateTime jetzt = LocalDateTime.now();
            Timestamp timestamp = Timestamp.valueOf(jetzt);
            // Incoming timestamps must match this pattern, with a space between date and time. A
            // value in ISO form with a 'T' throws DateTimeParseException and rolls everything
            // back.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            try (PreparedStatement pstmtUpdate = conn.prepareStatement(updateSql); PreparedStatement pstmtInsert = conn.prepareStatement(insertSql); PreparedStatement pstmtDelete = conn.prepareStatement(deleteSql)) {

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    // Entries lacking code_nr or code_wert are skipped and never reach
                    // jsonCodeNrSet, so a stored row with that code_nr is deleted below. Example:
                    // stored 1, 2, 3 and posted 1 (same value), 2 (new value), 4 gives no change
                    // for 1, an update for 2, an insert for 4 and a delete for 3.
                    if (obj.has("code_nr") && !obj.isNull("code_nr")
                            && obj.has("code_wert") && !obj.isNull("code_wert")) {

                        Integer jsonCodeNr = obj.getInt("code_nr");
                        String jsonCodeWert = obj.getString("code_wert").trim();
                        // description and timestamp must be present on every accepted entry,
                        // including updates, or getString throws.
                        String jsonCodeBez = obj.getString("description").trim();
                        String jsoncreated = obj.getString("timestamp").trim();
                        jsonCodeNrSet.add(jsonCodeNr);

                        if (dbCodeMap.containsKey(jsonCodeNr)) {
                            String dbCodeWert = dbCodeMap.get(jsonCodeNr);
                            // Only a changed value is written. The posted side is trimmed, the
                            // stored side is not, and the comparison is case-sensitive.
                            if (!dbCodeWert.equals(jsonCodeWert)) {
                                pstmtUpdate.setString(1, jsonCodeWert);
                                pstmtUpdate.setInt(2, persID);
                                pstmtUpdate.setInt(3, jsonCodeNr);
                                pstmtUpdate.setString(4, station);
                                pstmtUpdate.executeUpdate();
                            }
                        } else {
                            // The created time is parsed only for new rows.
                            LocalDateTime localDateTime = LocalDateTime.parse(jsoncreated, formatter);
                            Timestamp timestampcreated = Timestamp.valueOf(localDateTime);
                            // code is filled by a scalar subquery on the station, so it must yield
                            // exactly one kap_id.
                            pstmtInsert.setString(1, station);
                            pstmtInsert.setInt(2, jsonCodeNr);
                            pstmtInsert.setString(3, jsonCodeBez);
                            pstmtInsert.setString(4, jsonCodeWert);
                            pstmtInsert.setTimestamp(5, timestampcreated);
                            pstmtInsert.setTimestamp(6, timestamp);
                            pstmtInsert.setInt(7, persID);
                            pstmtInsert.executeUpdate();
                        }
                    }
                }

                // Runs after all posted entries are applied, removing stored code_nrs the post no
                // longer contains.
                for (Integer dbCodeNr : dbCodeNrSet) {
                    if (!jsonCodeNrSet.contains(dbCodeNr)) {
                        pstmtDelete.setInt(1, dbCodeNr);
                        pstmtDelete.setString(2, station);
                        pstmtDelete.executeUpdate();
                    }
                }
            }

            // The changes are committed before getWerkData runs, so an error there gives a 500
            // response without undoing them.
            conn.commit();

            JSONObject werkData = getWerkData(conn, station);

            JSONObject response = new JSONObject();
            response.put("status", "ok");
            response.put("message", "Daten wurden erfolgreich verarbeitet.");
            response.put("werk_data", werkData);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            e.printStackTrace();
            JSONObject error = new JSONObject();
            error.put("status", "error");
            error.put("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(error.toString())
                    .build();
        } finally {
            // Runs on every path, including the successful return, restoring autocommit before
            // closing.
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns ext_werk_nr and werk_nr of the first matching werk row, or an empty object when the
     * station matches none.
     */
    private JSONObject getWerkData(Connection conn, String station) throws SQLException {
        String query = "SELECT ext_werk_nr, werk_nr "
                + "  FROM bde.werk "
                + " WHERE werk_id IN (SELECT werk_id FROM bde.kast WHERE kap_nr = ?)";

        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, station);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    JSONObject result = new JSONObject();
                    result.put("ext_werk_nr", rs.getString("ext_werk_nr"));
                    result.put("werk_nr", rs.getString("werk_nr"));
                    return result;
                }
            }
        }
        return new JSONObject();
    }
}
