/*
 * Accepts a JSON POST of material records for one station and inserts each one as a row of
 * tran_material. doUpdate looks up the company, plant and client numbers through GetMetadata,
 * opens one transaction and creates a status row through TranSql.insertIdocStatus. It then calls
 * insertMaterial for each record with that status id. insertMaterial chooses MSSQL or Oracle SQL,
 * maps unit names to codes and binds the record's fields. Any failure rolls back the whole batch
 * and is answered with 500.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/updateParts")
public class UpdatePart {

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

            //Ermittlung der Client und des Werks
            GetMetadata metadata = new GetMetadata();
            String extPlantResponseString = metadata.getExtPlantJson(station);
            JSONObject extPlantResponse = new JSONObject(extPlantResponseString);

            String errorCode = extPlantResponse.optString("errorCode", "0");
            // A non-zero errorCode from the metadata lookup is returned as-is with 400, before any
            // database work.
            if (!"0".equals(errorCode)) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(extPlantResponse.toString())
                        .build();
            }

            String werkData = extPlantResponse.optString("data", "[]");
            // data is a JSON string holding an array, and only its first row is used. An empty
            // array leaves all three numbers null, so they are inserted as NULL.
            JSONArray werkArr = new JSONArray(werkData);
            String COMPANY_NO = null;
            String WERK_NR = null;
            String CLIENT_NO = null;
            if (werkArr.length() > 0) {
                JSONObject row = werkArr.getJSONObject(0);
                COMPANY_NO = row.optString("ext_company_nr", null);
                WERK_NR = row.optString("werk_nr", null);
                CLIENT_NO = row.optString("client_nr", null);
            }

            System.out.println("Ermittelte werknummer: " + WERK_NR);

            boolean isMSSQL = "Microsoft SQL Server".equals(vendor);
            boolean isOracle = "Oracle".equals(vendor);

            // try-with-resources closes the connection after the inner finally has restored
            // auto-commit.
            try (Connection conn = dbService.getConnection()) {
                // One transaction covers the status row and all material rows, so one bad record
                // discards the whole request.
                conn.setAutoCommit(false);
                try {
                    long idocId = TranSql.insertIdocStatus(conn, isMSSQL, isOracle, 9);

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);
                        insertMaterial(conn, obj, CLIENT_NO, COMPANY_NO, WERK_NR, isMSSQL, isOracle, idocId);
                    }
                    conn.commit();
                } catch (SQLException | RuntimeException e) {
                    // Rollback and rethrow let the outer catch build the 500 response with the
                    // exception message.
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setAutoCommit(true);
                }
            }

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

    private void insertMaterial(Connection conn, JSONObject obj,
            String clientno, String companyno, String plantno,
            boolean isMSSQL, boolean isOracle, long idocId) throws SQLException {
        String sql;
        // TRAN_ID comes from the sequence inside the INSERT itself and ATTRIB_ID is fixed at -1.
        // INFO1 to INFO3 are empty strings, and SOURCE, STATUS and APS_TRANSFER are 0. Both
        // variants bind the same ten parameters in the same order.
        if (isMSSQL) {
            sql = "INSERT INTO xtran.tran_material "
                    + "(TRAN_ID, ATTRIB_ID, IDOC_ID, MATERIAL_NO, MATERIAL_DESC, "
                    + "UNIT, PRODUCT, INFO1, INFO2, INFO3, SOURCE, STATUS, "
                    + "CLIENT_NO, COMPANY_NO, PLANT_NO, "
                    + "MATERIAL_GRP_TYPE, MATERIAL_GRP_NO, APS_TRANSFER) "
                    + "VALUES (NEXT VALUE FOR xtran.SEQ_TRANMATERIAL, -1, ?, ?,?,?,?,'', '', '', 0, 0, ? ,?,?, ?, ?, 0)";
        } else if (isOracle) {
            sql = "INSERT INTO tran.tran_material ( "
                    + " TRAN_ID, ATTRIB_ID, IDOC_ID, MATERIAL_NO, MATERIAL_DESC, UNIT, PRODUCT, "
                    + " INFO1, INFO2, INFO3, SOURCE, STATUS, "
                    + " CLIENT_NO, COMPANY_NO, PLANT_NO, "
                    + " MATERIAL_GRP_TYPE, MATERIAL_GRP_NO, APS_TRANSFER) "
                    + "VALUES ( "
                    + " tran.SEQ_TRANMATERIAL.nextVal, "
                    + " -1, "
                    + " ?, "
                    + " ?, ?, ?, ?, "
                    + " '', '', '', "
                    + " 0, 0, "
                    + " ?, ?, ?, "
                    + " ?, ?, "
                    + " 0)";
        } else {
            // Any other vendor fails before a statement is prepared, and the SQLException rolls
            // back the status row already written.
            throw new SQLException("DB-Vendor nicht implementiert");
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            // getString throws when a key is missing. Each record therefore needs MATERIAL_NO,
            // MATERIAL_DESC, UNIT, PRODUCT, MATERIAL_GRP_TYPE and MATERIAL_GRP_NO, spelled in
            // exactly this case.
            ps.setString(2, obj.getString("MATERIAL_NO"));
            ps.setString(3, obj.getString("MATERIAL_DESC"));

            String unit = obj.getString("UNIT");
            // Prüfen, ob Einheit bereits ein Code ist
            try {
                // A UNIT that parses as an int, such as "11004", is bound unchanged. A value
                // outside int range, such as "99999999999", fails to parse and falls into the
                // lookup, where it finds nothing and is also bound unchanged.
                Integer.parseInt(unit); // Wenn erfolgreich, ist es bereits ein Code
                ps.setString(4, unit);
            } catch (NumberFormatException e) {
                // Wenn es keine Zahl ist, versuche Mapping ohne Beachtung der Groß-/Kleinschreibung
                String unitLower = unit.toLowerCase();
                // Mapping für Einheiten zu Einheiten-Code
                HashMap<String, String> unitMapping = new HashMap<>();
                // The table is rebuilt for each non-numeric unit. Its keys are lower case, so "KG"
                // and "kg" both match, and several names can share one code, as stk, pcs and qty
                // do.
                unitMapping.put("mm", "11000");
                unitMapping.put("zoll", "11001");
                unitMapping.put("stk", "11002");
                unitMapping.put("pcs", "11002");
                unitMapping.put("qty", "11002");
                unitMapping.put("cm", "11003");
                unitMapping.put("m", "11004");
                unitMapping.put("g", "11005");
                unitMapping.put("kg", "11006");
                unitMapping.put("ml", "11007");
                unitMapping.put("l", "11008");

                String mappedUnit = unitMapping.get(unitLower);
                // An unknown name such as "Box" is bound as sent, keeping its original case.
                if (mappedUnit != null) {
                    ps.setString(4, mappedUnit);
                } else {
                    // Wenn kein Mapping gefunden, Originalwert verwenden
                    ps.setString(4, unit);
                }
            }
            ps.setString(5, obj.getString("PRODUCT"));
            // The parameter order clientno, companyno, plantno matches both the call in doUpdate
            // and the CLIENT_NO, COMPANY_NO, PLANT_NO column order.
            ps.setString(6, clientno);
            ps.setString(7, companyno);
            ps.setString(8, plantno);
            ps.setString(9, obj.getString("MATERIAL_GRP_TYPE"));
            ps.setString(10, obj.getString("MATERIAL_GRP_NO"));
            ps.executeUpdate();
        }
    }
}
