/*
 * Looks up external plant data for a station with two dependent queries on one connection. The
 * first query reads company, plant and client_id for the station's capacity of type T. The second
 * query maps that client_id to a client number. Every outcome, failures included, is returned as a
 * JSON envelope string whose data field holds JSON text. errorCode is 0 on success, 1 when no
 * plant or plant number is found, and 99 on any exception. Resources are closed by hand in the
 * finally block.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMetadata {

    private static final DBService DB_SERVICE = new DBService("dsMesMiiNJTA");
    private static final Logger LOGGER = Logger.getLogger(GetMetadata.class.getName());

    public String getExtPlantJson(String station) throws Exception {
        Connection conn = null;
        PreparedStatement pstmt1 =null;
        ResultSet rs1=null;
        PreparedStatement pstmt2 =null;
        ResultSet rs2 = null;
        try {
            conn = DB_SERVICE.getConnection();

            // Query 1 to get external and werk details
            String werkQuery = "select bw.ext_werk_nr , bw.werk_nr, b.ext_company_nr,  b.client_id from bde.werk bw join BDE.buchkreis b on bw.company_id = b.company_id JOIN bde.kast k ON bw.werk_id = k.werk_id where k.KAP_TYP = 'T' and  k.kap_nr = ?";
                
            pstmt1 = conn.prepareStatement(werkQuery);
            // A null station binds SQL NULL, which never satisfies kap_nr = ?, so it ends in the
            // errorCode 1 answer.
            pstmt1.setString(1, station);
            rs1 = pstmt1.executeQuery();

            JSONArray dataArray1 = new JSONArray();
            String werkNr = null;
            String ext_company_nr = null;
            String clientID=null;
            // Only the first matching row is read; any further rows are ignored.
            if (rs1.next()) {
                ext_company_nr = rs1.getString("ext_company_nr");
                werkNr = rs1.getString("ext_werk_nr");
                clientID = rs1.getString("client_id");
                JSONObject row = new JSONObject();
                row.put("ext_company_nr", ext_company_nr);
                row.put("ext_werk_nr", werkNr);
                row.put("client_id", clientID);
                dataArray1.put(row);
            }

            // If no data found, return error JSON
            if (dataArray1.length() == 0) {
                JSONObject noDataResponse = new JSONObject();
                noDataResponse.put("errorCode", "1");
                noDataResponse.put("errorMessage", "No werk found for station: " + station);
                noDataResponse.put("data", "[]");
                return noDataResponse.toString();
            }



            // Now extract the werk_nr from the first row
            JSONObject firstRow = dataArray1.getJSONObject(0);
            // The values are read back from the row object, where a SQL NULL left no key, so
            // optString returns the null default and the werk_nr check below fires.
            werkNr = firstRow.optString("ext_werk_nr", null);
            ext_company_nr = firstRow.optString("ext_company_nr", null);

            if (werkNr == null) {
                JSONObject missingWerkNr = new JSONObject();
                missingWerkNr.put("errorCode", "1");
                missingWerkNr.put("errorMessage", "werk_nr not found for station: " + station);
                missingWerkNr.put("data", "[]");
                return missingWerkNr.toString();
            }

            // Query 2 to get client_nr using client_id
            String clientNrQuery = "SELECT CLIENT_NR AS werknummer FROM bde.mandant m WHERE m.client_id = ?";
           
            
            pstmt2 = conn.prepareStatement(clientNrQuery);
            // client_id comes from the first query's row and is bound even when it was NULL.
            pstmt2.setString(1, clientID);
            rs2 = pstmt2.executeQuery();

            String clientNr = null;
            // With no mandant row, clientNr stays null and becomes a JSON null below.
            if (rs2.next()) {
                clientNr = rs2.getString("werknummer");
            }

            // Build final JSON object with client_nr
            JSONObject combinedRow = new JSONObject();
            combinedRow.put("ext_company_nr", ext_company_nr);
            // werk_nr carries the ext_werk_nr value read above.
            combinedRow.put("werk_nr", werkNr);
            // JSONObject.NULL keeps the client_nr key present; putting a plain null would drop the
            // key.
            combinedRow.put("client_nr", clientNr != null ? clientNr : JSONObject.NULL);

            JSONArray finalDataArray = new JSONArray();
            finalDataArray.put(combinedRow);

            JSONObject finalResult = new JSONObject();
            finalResult.put("errorCode", "0");
            finalResult.put("errorMessage", "Done");
            // As in DBService envelopes, data holds the array as a string.
            finalResult.put("data", finalDataArray.toString());

            return finalResult.toString();

        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "SQL error in getExtPlant", e);
            JSONObject errorJson = new JSONObject();
            errorJson.put("errorCode", "99");
            errorJson.put("errorMessage", "Database Error: " + e.getMessage());
            errorJson.put("data", "[]");
            return errorJson.toString();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "General error in getExtPlant", e);
            JSONObject errorJson = new JSONObject();
            errorJson.put("errorCode", "99");
            errorJson.put("errorMessage", "General Error: " + e.getMessage());
            errorJson.put("data", "[]");
            return errorJson.toString();

        } finally {
            // Each close is wrapped on its own so one failing close does not stop the rest; result
            // sets go before their statements and the connection goes last.
            if (rs1 != null) try { rs1.close(); } catch (SQLException e) { e.printStackTrace(); }
            if (pstmt1 != null) try { pstmt1.close(); } catch (SQLException e) { e.printStackTrace(); }

            if (rs2 != null) try { rs2.close(); } catch (SQLException e) { e.printStackTrace(); }
            if (pstmt2 != null) try { pstmt2.close(); } catch (SQLException e) { e.printStackTrace(); }

            if (conn != null) try { conn.close(); } catch (SQLException e) { e.printStackTrace(); }
        }
    }

}
