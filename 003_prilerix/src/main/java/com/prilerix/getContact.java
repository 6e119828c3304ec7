/*
 * Handles a POST whose JSON body names a station, looks up article rows joined to their external
 * part numbers and contact records for the plants tied to that station, and returns them as a JSON
 * array. Parsing, query building, the database call and serialization run in that order inside one
 * method, with the data source and the JSON mapper shared statically by all requests.
 */
package com.prilerix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Path("/getContact")
public class getContact {

    /**
     * Created once per class load, so every request of this resource goes through the same named
     * data source.
     */
    private static final DBService DB_SERVICE = new DBService("dsMesMiiNJTA");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response getUserResponse(String jsonBody) {
        String station;

        try {
            // Malformed JSON and an absent 'station' key both raise JSONException, so either ends
            // in the 400 response below.
            JSONObject json = new JSONObject(jsonBody);
            station = json.getString("station");
        } catch (JSONException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\":\"Missing or invalid 'station' parameter\"}")
                    .build();
        }

        // Quotes are doubled so the value stays inside the SQL string literal
        String query = "select  " +
                "gad.artikel, gad.artbez, chst.cust_herst_nr as contact_code , chst.name as contact_name, gah.artikel as part_ext, gah.artbez as art_bez_ext, chst.ishersteller as IS_MANUFACTURER, chst.iskunde as IS_CUSTOMER, chst.islieferant as IS_SUPPLIER " +
                "from glo.adis gad join glo.adis_herst gah on " +
                " gah.object_id = gad.object_id join ml.cust_herst chst  on chst.cust_herst_id = gah.herst_id " +
                "where werk_id in (SELECT werk_id FROM bde.kast WHERE kap_nr = '" + station.replace("'", "''") + "')";

        try {
            // Each row maps column label to value; an empty result is an empty list and serializes
            // to [].
            List<Map<String, Object>> rows = DB_SERVICE.dbConnectAndGetRows(query);
            return Response.ok(MAPPER.writeValueAsString(rows)).build();

        } catch (SQLException e) {
            // JSONObject builds this body, so the driver message is escaped as a JSON string
            // value.
            String errJson = new JSONObject().put("error", "DB error: " + e.getMessage()).toString();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errJson).build();

        } catch (JsonProcessingException e) {
            String errJson = String.format("{\"error\":\"JSON processing error: %s\"}", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errJson).build();
        }
    }

}
