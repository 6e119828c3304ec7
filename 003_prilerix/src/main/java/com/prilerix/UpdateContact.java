/*
 * Accepts a JSON body holding a station and a data array of contacts. Each contact is stored as a
 * contact row, plus a material-contact row when it carries an artikel value. GetMetadata resolves
 * the station to plant, company and client numbers, and a non-zero errorCode from it returns 400.
 * All rows of one request share a single IDOC status row that is written first, and every insert
 * runs in one transaction that is either committed as a whole or rolled back at the first failure.
 * Field names within each row are matched without regard to case.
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
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/updateContacts")
public class UpdateContact {

	private final DBService dbService = new DBService("dsTranNJTA");

	@POST
	@Consumes("application/json")
	@Produces("application/json")

	public Response doUpdate(String jsonBody) {
		// Declared outside the try, so the outer catch can close it whatever fails.
		Connection conn = null;
		try {
			JSONObject json = new JSONObject(jsonBody);
			String station = json.getString("station");
			JSONArray dataArray = json.getJSONArray("data");

			// DB-Vendor prüfen
			String vendor = dbService.getDatabaseProductName();
			System.out.println("Aktueller DB-Vendor: " + vendor);
			conn = dbService.getConnection();

			// WERK-Nummer ermitteln
			GetMetadata metadata = new GetMetadata();
			String extPlantResponseString = metadata.getExtPlantJson(station);
			JSONObject extPlantResponse = new JSONObject(extPlantResponseString);

			// check errorCode
			String errorCode = extPlantResponse.optString("errorCode", "0");
			// A missing errorCode counts as success; otherwise the connection, already open here,
			// is closed and the metadata response becomes the 400 body.
			if (!"0".equals(errorCode)) {
				conn.close();
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(extPlantResponse.toString())
						.build();
			}

			String werkData = extPlantResponse.optString("data", "[]");
			JSONArray werkArr = new JSONArray(werkData);
			String WERK_NR = null;
			String COMPANY_NO = null;
			String CLIENT_NO = null;

			// Only the first plant row is read; with none, plant, company and client stay null and
			// are written that way into every row.
			if (werkArr.length() > 0) {
				JSONObject row = werkArr.getJSONObject(0);
				WERK_NR = row.optString("werk_nr", null);
				COMPANY_NO = row.optString("ext_company_nr", null);
				CLIENT_NO = row.optString("client_nr", null);

			}
			System.out.println("Ermittelte werknummer: " + COMPANY_NO);

			boolean isMSSQL = "Microsoft SQL Server".equals(vendor);
			boolean isOracle = "Oracle".equals(vendor);
			// All rows of the request form one unit of work from here until the commit.
			conn.setAutoCommit(false);

			try {
				// One status row with interface number 57 serves the whole request, and its id
				// goes into every contact and material-contact row.
				long idocId = TranSql.insertIdocStatus(conn, isMSSQL, isOracle, 57);

				for (int i = 0; i < dataArray.length(); i++) {
					// Example: in a row with keys City and CITY, both lowercase to city, and the
					// merge keeps whichever key the stream yields first; a name with no entry
					// falls back to its own lowercase form, finds nothing, and takes the default.
					JSONObject obj = dataArray.getJSONObject(i);

					// lower-case key -> original key, so fields are found regardless of case
					Map<String, String> keyMap = obj.keySet().stream()
							.collect(Collectors.toMap(
								String::toLowerCase,
								key -> key,
								(existing, replacement) -> existing));

					// The contact row is always written; the material row follows only when
					// artikel qualifies.
					insertContact(conn, obj, COMPANY_NO, WERK_NR, CLIENT_NO, isMSSQL, isOracle, keyMap, idocId);
					// Only the exact lowercase key artikel is tested here, and a null value, or
					// one that is blank after trimming, skips the material row.
					if (obj.has("artikel") && !obj.isNull("artikel") && !String.valueOf(obj.get("artikel")).trim().isEmpty()) {
						insertMaterialContact(conn, obj, COMPANY_NO, WERK_NR, CLIENT_NO, isMSSQL, isOracle, keyMap, idocId);
					}
				}

				conn.commit();
			} catch (SQLException | RuntimeException e) {
				// Rollback and rethrow, so the outer catch builds the 500 response.
				conn.rollback();
				throw e;
			} finally {
				// Auto-commit is restored and the connection closed on both the success path and
				// the failure path.
				conn.setAutoCommit(true);
				conn.close();
			}

			JSONObject response = new JSONObject();
			response.put("status", "ok");
			response.put("message", "Daten wurden erfolgreich verarbeitet.");

			return Response.ok(response.toString()).build();

		}catch (Exception e) {
			// Closes the connection if one was obtained, and swallows an error on close so that
			// the original message is reported.
			if (conn != null) try { conn.close(); } catch (SQLException ignore) { }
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
	 * TRAN_ID is drawn from the sequence inside the INSERT itself, so no id is returned; the
	 * vendor picks schema, sequence syntax and timestamp function, and any other vendor throws
	 * before a statement is prepared.
	 */
	private void insertContact(Connection conn, JSONObject obj, String COMPANY_NO, String WERK_NR, String CLIENT_NO, boolean isMSSQL, boolean isOracle, Map<String, String> keyMap, long idocId) throws SQLException {
		String sql;

		if (isMSSQL) {
			sql = "INSERT INTO xtran.tran_contact " +
			  "(TRAN_ID, IDOC_ID, SOURCE, STATUS, CREATED, STAMP, PLANT_NO, CLIENT_NO, COMPANY_NO, CONTACT_CODE, CONTACT_NAME, CONTACT_GROUP, " +
			  "STREET, ZIP_CODE, COUNTRY, CITY, IS_SUPPLIER, IS_CUSTOMER, IS_MANUFACTURER, CONTACT_CODE_ERP, " +
			  "INVENTORY, CONTACT_STATE, LATITUDE, LONGITUDE) " +
			  "VALUES (NEXT VALUE FOR xtran.SEQ_tran_contact, ?, ?, ?, GETDATE(), GETDATE(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


		} else if (isOracle) {
			sql = "INSERT INTO tran.tran_contact " +
			  "(TRAN_ID, IDOC_ID, SOURCE, STATUS, CREATED, STAMP, PLANT_NO, CLIENT_NO, COMPANY_NO, CONTACT_CODE, CONTACT_NAME, CONTACT_GROUP, " +
			  "STREET, ZIP_CODE, COUNTRY, CITY, IS_SUPPLIER, IS_CUSTOMER, IS_MANUFACTURER, CONTACT_CODE_ERP, " +
			  "INVENTORY, CONTACT_STATE, LATITUDE, LONGITUDE) " +
			  "VALUES (tran.SEQ_TRAN_contact.nextVal, ?, ?, ?, SYSDATE, SYSDATE, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		} else {
			throw new SQLException("DB-Vendor nicht implementiert");
		}

		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, idocId);
			// Each lookup goes through keyMap, so SOURCE, Source and source all match; missing
			// ints default to 0 and missing strings to empty.
			ps.setInt(2, obj.optInt(keyMap.getOrDefault("source", "source"), 0));

			ps.setInt(3, obj.optInt(keyMap.getOrDefault("status", "status"), 0));
			ps.setString(4, WERK_NR);      // PLANT_NO
			ps.setString(5, CLIENT_NO);    // CLIENT_NO
			ps.setString(6, COMPANY_NO);   // COMPANY_NO

			ps.setString(7, obj.optString(keyMap.getOrDefault("contact_code", "contact_code"), ""));
			ps.setString(8, obj.optString(keyMap.getOrDefault("contact_name", "contact_name"), ""));
			ps.setString(9, obj.optString(keyMap.getOrDefault("contact_group", "contact_group"), ""));

			ps.setString(10, obj.optString(keyMap.getOrDefault("street", "street"), ""));
			ps.setString(11, obj.optString(keyMap.getOrDefault("zip_code", "zip_code"), ""));
			ps.setString(12, obj.optString(keyMap.getOrDefault("country", "country"), ""));
			ps.setString(13, obj.optString(keyMap.getOrDefault("city", "city"), ""));

			ps.setInt(14, obj.optInt(keyMap.getOrDefault("is_supplier", "is_supplier"), 0));
			ps.setInt(15, obj.optInt(keyMap.getOrDefault("is_customer", "is_customer"), 0));
			ps.setInt(16, obj.optInt(keyMap.getOrDefault("is_manufacturer", "is_manufacturer"), 0));
			ps.setString(17, obj.optString(keyMap.getOrDefault("contact_code_erp", "contact_code_erp"), ""));

			ps.setInt(18, obj.optInt(keyMap.getOrDefault("inventory", "inventory"), 0));
			ps.setInt(19, obj.optInt(keyMap.getOrDefault("contact_state", "contact_state"), 0));
			// The coordinates default to 0.0 when absent or not numeric.
			ps.setDouble(20, obj.optDouble(keyMap.getOrDefault("latitude", "latitude"), 0.0));
			ps.setDouble(21, obj.optDouble(keyMap.getOrDefault("longitude", "longitude"), 0.0));

			ps.executeUpdate();
		}
	}

	/**
	 * Uses the same vendor split as insertContact, with 12 parameters for the 15 columns.
	 */
	private void insertMaterialContact(Connection conn, JSONObject obj, String COMPANY_NO, String WERK_NR, String CLIENT_NO, boolean isMSSQL, boolean isOracle, Map<String, String> keyMap, long idocId) throws SQLException {
		String sql;

		if (isMSSQL) {
			sql = "INSERT INTO xtran.tran_material_contact " +
			  "(TRAN_ID, SOURCE, STATUS, CREATED, STAMP, CONTACT_CODE, MATERIAL_NO, MATERIAL_NO_EXT, MATERIAL_DESC_EXT, " +
			  "CONTACT_TYPE, DELETE_FLAG, PLANT_NO, COMPANY_NO, CLIENT_NO, IDOC_ID) " +
			  "VALUES (NEXT VALUE FOR xtran.SEQ_tran_material_contact, ?, ?, GETDATE(), GETDATE(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


		} else if (isOracle) {
			sql = "INSERT INTO tran.tran_material_contact " +
			  "(TRAN_ID, SOURCE, STATUS, CREATED, STAMP, CONTACT_CODE, MATERIAL_NO, MATERIAL_NO_EXT, MATERIAL_DESC_EXT, " +
			  "CONTACT_TYPE, DELETE_FLAG, PLANT_NO, COMPANY_NO, CLIENT_NO, IDOC_ID) " +
			  "VALUES (tran.SEQ_TRAN_material_contact.nextVal, ?, ?, SYSDATE, SYSDATE, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		} else {
			throw new SQLException("DB-Vendor nicht implementiert");
		}

		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, obj.optInt(keyMap.getOrDefault("source", "source"), 0));

			ps.setInt(2, obj.optInt(keyMap.getOrDefault("status", "status"), 0));
			ps.setString(3, obj.optString(keyMap.getOrDefault("contact_code", "contact_code"), ""));
			// MATERIAL_NO takes artikel, and MATERIAL_NO_EXT takes part_ext.
			ps.setString(4, obj.optString(keyMap.getOrDefault("artikel", "artikel"), ""));
			ps.setString(5, obj.optString(keyMap.getOrDefault("part_ext", "part_ext"), ""));
			ps.setString(6, obj.optString(keyMap.getOrDefault("material_desc_ext", "material_desc_ext"), ""));
			// CONTACT_TYPE is filled from art_bez_ext read as an int, 0 when absent or not
			// numeric.
			ps.setInt(7, obj.optInt(keyMap.getOrDefault("art_bez_ext", "art_bez_ext"), 0));
			ps.setInt(8, obj.optInt(keyMap.getOrDefault("delete_flag", "delete_flag"), 0));
			ps.setString(9, WERK_NR);      // PLANT_NO
			// Company comes before client here, the reverse of insertContact, following this
			// column list.
			ps.setString(10, COMPANY_NO);   // COMPANY_NO
			ps.setString(11, CLIENT_NO);    // CLIENT_NO
			ps.setLong(12, idocId);
			ps.executeUpdate();
		}
	}
}
