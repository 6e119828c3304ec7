/*
 * Accepts a JSON body holding a station and a data array of BOM rows, and writes them as BOM heads
 * and items in one transaction. GetMetadata first resolves the station to plant, company and
 * client numbers, and a non-zero errorCode from it ends the request with 400. Rows are grouped by
 * material number without regard to case. The first row of each material creates an IDOC status
 * row and a BOM head, and every row, that first one included, adds one item pointing at the head.
 * Any failure rolls back the whole batch and is returned as a 500 JSON error.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/updateBom")
public class UpdateBOM {

	/**
	 * Supplies both the vendor name and the connection used below.
	 */
	private final DBService dbService = new DBService("dsTranNJTA");

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response doUpdate(String jsonBody) {

	    try {
	        JSONObject json = new JSONObject(jsonBody);

	        String station = json.getString("station"); // nur für WERK-Ermittlung
	        // getString and getJSONArray throw a JSONException when the key is missing or has the
	        // wrong type, which reaches the outer catch as a 500 before any database work.
	        JSONArray dataArray = json.getJSONArray("data");

	        // DB-Vendor prüfen
	        String vendor = dbService.getDatabaseProductName();
	        System.out.println("Aktueller DB-Vendor: " + vendor);

	        // WERK-Nummer ermitteln
	        GetMetadata metadata = new GetMetadata();
	        String extPlantResponseString = metadata.getExtPlantJson(station);
	        JSONObject extPlantResponse = new JSONObject(extPlantResponseString);

	        // A missing errorCode counts as success; any other value returns the metadata response
	        // itself as the 400 body, before a connection is opened.
	        String errorCode = extPlantResponse.optString("errorCode", "0");
	        if (!"0".equals(errorCode)) {
	            return Response.status(Response.Status.BAD_REQUEST)
	                           .entity(extPlantResponse.toString())
	                           .build();
	        }

	        String werkData = extPlantResponse.optString("data", "[]");
	        JSONArray werkArr = new JSONArray(werkData);

	        String WERK_NR = null;
	        String COMPANY_NO = null;
	        String CLIENT_NO = null;

	        // Only the first plant row is read; with an empty array all three numbers stay null,
	        // so PLANT_NO is written as null and company and client depend on the row alone.
	        if (werkArr.length() > 0) {
	            JSONObject row = werkArr.getJSONObject(0);
	            WERK_NR = row.optString("werk_nr", null);
	            COMPANY_NO = row.optString("ext_company_nr", null);
	            CLIENT_NO = row.optString("client_nr", null);
	        }

	        // Both flags are false for any other product name, and TranSql then picks schema xtran
	        // and SYSDATE.
	        boolean isMSSQL = "Microsoft SQL Server".equals(vendor);
	        boolean isOracle = "Oracle".equals(vendor);

	        try (Connection conn = dbService.getConnection()) {
	            // With auto-commit off, all status rows, heads and items of one request are
	            // committed at the end or rolled back together.
	            conn.setAutoCommit(false);

	            try {
	                // Each distinct material number (case-insensitive) creates one IDOC status and one BOM header.
	                Map<String, BomContext> bomByMaterialNo = new HashMap<>();

	                // BOM-Einträge verarbeiten
	                for (int i = 0; i < dataArray.length(); i++) {
	                    JSONObject obj = dataArray.getJSONObject(i);
	                    // The value is trimmed before the check, so a blank MATERIAL_NO also
	                    // fails; the SQLException carries the 1-based row number and aborts the
	                    // whole batch.
	                    String materialNo = obj.optString("MATERIAL_NO", "").trim();
	                    if (materialNo.isEmpty()) {
	                        throw new SQLException("MATERIAL_NO fehlt in BOM-Zeile " + (i + 1));
	                    }

	                    // Example: rows AB-1, ab-1 and CD-2 give keys ab-1, ab-1 and cd-2, so two
	                    // status rows and two heads are written, with three items under them.
	                    String materialKey = materialNo.toLowerCase(Locale.ROOT);
	                    BomContext bomContext = bomByMaterialNo.get(materialKey);
	                    // The head is built from the first row of its material; head fields in
	                    // later rows of the same material are never read.
	                    if (bomContext == null) {
	                        long idocId = TranSql.insertIdocStatus(conn, isMSSQL, isOracle, 1);
	                        long bomId = insertBomHead(conn, obj, COMPANY_NO, WERK_NR, CLIENT_NO, isMSSQL, isOracle, idocId);
	                        bomContext = new BomContext(idocId, bomId);
	                        bomByMaterialNo.put(materialKey, bomContext);
	                    }

	                    insertBomItem(conn, obj, isMSSQL, isOracle, bomContext.bomId);
	                }

	                conn.commit();
	            } catch (SQLException | RuntimeException e) {
	                // Rollback and rethrow, so the outer catch still builds the 500 response.
	                conn.rollback();
	                throw e;
	            } finally {
	                // Runs before try-with-resources closes the connection, on success and on
	                // failure alike.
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

	/**
	 * Draws BOM_ID from its own sequence, writes one head linked to idocId, and returns that id so
	 * that the items can reference it.
	 */
	private long insertBomHead(
	        Connection conn,
	        JSONObject obj,
	        String COMPANY_NO,
	        String WERK_NR,
	        String CLIENT_NO,
	        boolean isMSSQL,
	        boolean isOracle,
	        long idocId) throws SQLException {
	    long bomId = TranSql.nextSequenceValue(
	            conn,
	            isMSSQL,
	            isOracle,
	            "xtran.SEQ_TRANBOMHEAD",
	            "tran.SEQ_TRANBOMHEAD");

	    String schema = TranSql.schema(isOracle);
	    String sql = "INSERT INTO " + schema + ".tran_BOM_head "
	            + "(BOM_ID, MATERIAL_NO, BOM_STATUS, BOM_VERSION_ERP, BOM_INDEX, BOM_INFO, "
	            + "PLANT_NO, CLIENT_NO, COMPANY_NO, BAREBOARD_NO, SOURCE, IDOC_ID) "
	            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        String materialNo = obj.optString("MATERIAL_NO");
	        String bomVersionErp = obj.optString("BOM_VERSION_ERP", "");
	        String bomIndex = obj.optString("BOM_INDEX", "");
	        String bomInfo = obj.optString("BOM_INFO", "");
	        // Row values win; the plant lookup fills CLIENT_NO and COMPANY_NO only when the row
	        // lacks them, while PLANT_NO always comes from WERK_NR.
	        String clientNo = obj.optString("CLIENT_NO", CLIENT_NO);
	        String companyNo = obj.optString("COMPANY_NO", COMPANY_NO);
	        String bareboardNo = obj.optString("BAREBOARD_NO", "");
	        String sourceText = obj.optString("SOURCE", "0");
	        // SOURCE defaults to "0"; a non-numeric value throws NumberFormatException, a
	        // RuntimeException that rolls back the batch.
	        int source = Integer.parseInt(sourceText);

	        ps.setLong(1, bomId);
	        ps.setString(2, materialNo);
	        ps.setString(3, "S");
	        ps.setString(4, bomVersionErp);
	        ps.setString(5, bomIndex);
	        ps.setString(6, bomInfo);
	        ps.setString(7, WERK_NR);
	        ps.setString(8, clientNo);
	        ps.setString(9, companyNo);
	        ps.setString(10, bareboardNo);
	        ps.setInt(11, source);
	        ps.setLong(12, idocId);
	        ps.executeUpdate();
	    }
	    return bomId;
	}

	/**
	 * Writes one item under bomId; ALTERNATIVE_PROPABILITY and STATUS are fixed in the SQL, so 14
	 * parameters fill the 16 columns.
	 */
	private void insertBomItem(
	        Connection conn,
	        JSONObject obj,
	        boolean isMSSQL,
	        boolean isOracle,
	        long bomId) throws SQLException {
	    String schema = TranSql.schema(isOracle);
	    String sql = "INSERT INTO " + schema + ".tran_BOM_item "
	            + "(BOM_ID, COMPONENT_NO, COMP_NAME, POS_TYPE, ALTERNATIVE, ALTERNATIVE_PROPABILITY, "
	            + "WORKSTEP_ERP, PROCESS_GROUP, LAYER, QTY, UNIT, SETUP_FLAG, STATUS, INFO_TXT, "
	            + "PRODUCT, ERP_POS_NO) "
	            + "VALUES (?, ?, ?, ?, ?, '0', ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)";

	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setLong(1, bomId);
	        ps.setString(2, obj.optString("COMPONENT_NO"));
	        ps.setString(3, obj.optString("COMP_NAME"));
	        ps.setInt(4, obj.optInt("POS_TYPE"));
	        ps.setString(5, obj.optString("ALTERNATIVE", ""));
	        // The JSON key WS_ERP fills the column WORKSTEP_ERP.
	        ps.setString(6, obj.optString("WS_ERP", ""));
	        ps.setString(7, obj.optString("PROCESS_GROUP", ""));
	        ps.setString(8, obj.optString("LAYER", ""));
	        // optInt yields 0 both when QTY is absent and when it cannot be read as a number.
	        ps.setInt(9, obj.optInt("QTY", 0));
	        ps.setString(10, mapUnit(obj.optString("UNIT")));
	        ps.setString(11, obj.optString("SETUP_FLAG", ""));
	        ps.setString(12, obj.optString("INFO_TXT", ""));
	        // The JSON key is PRODUKT while the column is PRODUCT; optString with no default
	        // yields an empty string when the key is absent.
	        ps.setString(13, obj.optString("PRODUKT"));
	        ps.setString(14, obj.optString("ERP_POS_NO", ""));

	        ps.executeUpdate();
	    }
	}

	/**
	 * Text that parses as an int passes through, as "11004" does; other text is lowercased and
	 * looked up, so "KG" becomes "11006", "stk" and "pcs" both become "11002", and an unknown unit
	 * such as "Box" comes back unchanged.
	 */
	private String mapUnit(String unit) {
	    try {
	        Integer.parseInt(unit);
	        return unit; // Zahl bleibt unverändert
	    } catch (NumberFormatException e) {
	        HashMap<String, String> unitMapping = new HashMap<>();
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
	        return unitMapping.getOrDefault(unit.toLowerCase(Locale.ROOT), unit);
	    }
	}

	/**
	 * Links BOM helper records generated for one exported material number.
	 */
	private static class BomContext {
	    /**
	     * bomId is the value that every item of this material is written under; idocId is kept
	     * alongside it.
	     */
	    private final long idocId;
	    private final long bomId;

	    private BomContext(long idocId, long bomId) {
	        this.idocId = idocId;
	        this.bomId = bomId;
	    }
	}
}
