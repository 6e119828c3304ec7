/*
 * Serves POST /getUsers by returning, as a JSON array, the id, gender, name and first name of
 * every bde.pers_stamm row whose werk_id matches a werk of the given station's kap_nr. A malformed
 * body or missing station yields 400. A database or serialization failure is logged at SEVERE and
 * yields 500, with the exception message in the body.
 */
package com.prilerix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Path("/getUsers")
public class GetUsers {

    private static final DBService DB_SERVICE = new DBService("dsMesMiiNJTA");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The logger is named after DBService, so its records appear under that logger name and follow
     * its level settings.
     */
    private static final Logger LOGGER = Logger.getLogger(DBService.class.getName());

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserResponse(String jsonBody) {
        String station;
        // Catching JSONException covers both an unparsable body and an absent station key.
        try {
            JSONObject json = new JSONObject(jsonBody);
            station = json.getString("station");
        } catch (JSONException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\":\"Missing or invalid 'station' parameter\"}")
                    .build();
        }

        // The aliases name the columns in each returned row. The station is bound as a parameter,
        // not concatenated.
        String query = "SELECT bde_userid AS USER_ID, geschlecht AS GENDER, name AS USER_NAME, vorname AS USER_FIRSTNAME "
                + "FROM bde.pers_stamm WHERE werk_id IN (SELECT werk_id FROM bde.kast WHERE kap_nr = ?)";
        // Only the SQL text is logged; the bound station value is not part of it.
        LOGGER.log(Level.INFO, "Executing SQL query: {0}", query);

        try (Connection conn = DB_SERVICE.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, station);
            List<Map<String, Object>> rows = DB_SERVICE.preparedDbConnectAndGetRows(ps);
            // Serialization happens inside the try, so a JsonProcessingException reaches the
            // second catch. The connection is closed before the response leaves the method.
            return Response.ok(MAPPER.writeValueAsString(rows)).build();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Database error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(String.format("{\"error\":\"DB error: %s\"}", e.getMessage()))
                    .build();
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.SEVERE, "JSON processing error", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(String.format("{\"error\":\"JSON processing error: %s\"}", e.getMessage()))
                    .build();
        }
    }
}
