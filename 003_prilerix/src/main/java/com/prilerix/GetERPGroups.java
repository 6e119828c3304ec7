/*
 * Handles POST /getERPGroups. It reads a station from the JSON body and returns, as a JSON array,
 * every ERP group reference whose capacity lies in the same plant as that station. DBService
 * returns the rows as hash maps with lower-cased keys, and each is copied into a fixed key order
 * before Jackson serializes it. Bad input yields 400; SQL or serialization failures yield 500 with
 * a small error object.
 */
package com.prilerix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Path("/getERPGroups")
public class GetERPGroups {

    /**
     * Shared by all requests; each getConnection call looks the DataSource up again.
     */
    private static final DBService DB_SERVICE = new DBService("dsMesMiiNJTA");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOGGER = Logger.getLogger(GetERPGroups.class.getName());

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response getERPResponse(String jsonBody) {
       
        String station;
        try {
            JSONObject json = new JSONObject(jsonBody);
            // A body that is not a JSON object, or that lacks station, ends in the 400 response
            // below.
            station = json.getString("station");
        } catch (JSONException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity("{\"error\":\"Missing or invalid 'station' parameter\"}")
                           .build();
        }
        // The subquery matches the station against kap_nr, so every plant holding that number
        // widens the result; distinct removes repeated group/capacity triples.
        String query = "SELECT  distinct egr.ERP_GRP_NR, egr.ERP_GRP_BEZ, k.KAP_NR   from bde.ERP_GRP eg join bde.ERP_GRP_REF egr on eg.ERP_GRP_ID =egr.ERP_GRP_ID join bde.kast k on eg.KAP_ID = k.KAP_ID where k.WERK_ID in (select werk_id from bde.kast where kap_nr = ?)order by egr.ERP_GRP_NR";
        LOGGER.log(Level.INFO, "Executing SQL query with station: {0}", station);

        // Connection and statement close here, after preparedDbConnectAndGetRows has closed the
        // result set.
        try (Connection conn = DB_SERVICE.getConnection();
             PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, station);

            // Get raw result
            List<Map<String, Object>> rows = DB_SERVICE.preparedDbConnectAndGetRows(ps);

            List<Map<String, Object>> orderedRows = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                // DBService rows are HashMaps with no order; LinkedHashMap makes Jackson write
                // erp_grp_nr, erp_grp_bez, kap_nr in that order for each row.
                Map<String, Object> ordered = new LinkedHashMap<>();
                ordered.put("erp_grp_nr", row.get("erp_grp_nr"));
                ordered.put("erp_grp_bez", row.get("erp_grp_bez"));
                ordered.put("kap_nr", row.get("kap_nr"));
                orderedRows.add(ordered);
            }

            // No matching rows gives 200 with an empty array [].
            return Response.ok(MAPPER.writeValueAsString(orderedRows)).build();

        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Database error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                           .entity("{\"error\":\"DB error\"}")
                           .build();
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.SEVERE, "JSON processing error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                           .entity(String.format("{\"error\":\"JSON processing error: %s\"}", e.getMessage()))
                           .build();
        }
    }
}
