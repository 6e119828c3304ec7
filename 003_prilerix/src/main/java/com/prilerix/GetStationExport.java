/*
 * Handles POST /getStationExport. For the station in the JSON body, it lists every capacity in the
 * same plant together with its machine group and the type T lines that group belongs to, as a flat
 * JSON array. Output keys are the lower-cased column labels that DBService produces.
 */
package com.prilerix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/getStationExport")
public class GetStationExport {

    private static final DBService DB_SERVICE = new DBService("dsMesMiiNJTA");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response getStationsFlat(String jsonBody) {
        // Parsing sits outside every try block, so a malformed body or a missing station raises
        // JSONException out of this method, and the JAX-RS runtime picks the response.
        JSONObject json = new JSONObject(jsonBody);
        String station = json.getString("station");

        // With no distinct, a capacity whose machine group sits on several type T lines appears
        // once per line.
        String query = 
            "SELECT mk.kap_nr, kap_bez, mg.ma_grp_nr, mg.ma_grp_bez, li.line_nr, li.line_bez " +
            "FROM bde.kast mk " +
            "JOIN bde.ma_grp mg ON (mg.ma_grp_id = mk.ma_grp_id) " +
            "JOIN bde.line_ma_grp lm ON (lm.ma_grp_id = mk.ma_grp_id) " +
            "JOIN bde.line li ON (li.line_id = lm.line_id) " +
            "JOIN bde.werk we ON (li.werk_id = we.werk_id) " +
            "WHERE Line_typ ='T' and mk.werk_id IN (SELECT werk_id FROM bde.kast WHERE kap_nr = ? )";


            // Connection and statement close after the rows are read; preparedDbConnectAndGetRows
            // closes only the result set.
            try (Connection conn = DB_SERVICE.getConnection();
                    PreparedStatement ps = conn.prepareStatement(query) ) {
                   ps.setString(1, station);

                       List<Map<String, Object>> rows = DB_SERVICE.preparedDbConnectAndGetRows(ps);

                   return Response.ok(MAPPER.writeValueAsString(rows)).build();

                } catch (SQLException e) {
                   // SQL failures, including JNDI lookup errors wrapped by getConnection, give 500
                   // with the driver's message in the error text.
                   String errJson = String.format("{\"error\":\"DB error: %s\"}", e.getMessage());
                  return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errJson).build();

        } catch (JsonProcessingException e) {
            String errJson = String.format("{\"error\":\"JSON processing error: %s\"}", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errJson).build();
        }
    }
}
