/*
 * Handles POST /getStationConfig. It returns, as a JSON array, the text configuration entries
 * stored under the station's capacity ID: code number, value, change stamp and the changing user's
 * ID. DBService returns the rows as mutable hash maps, and these are patched in place to replace
 * driver-specific timestamp objects before Jackson writes them. Invalid input yields 400; SQL and
 * serialization failures yield 500 with the message embedded.
 */
package com.prilerix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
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

@Path("/getStationConfig") 
public class GetStationConfig {

    private static final DBService DB_SERVICE = new DBService("dsMesMiiNJTA");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOGGER = Logger.getLogger(DBService.class.getName());

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response getUserResponse(String jsonBody) {
       
        String station;
        try {
            JSONObject json = new JSONObject(jsonBody);
            station = json.getString("station");
        } catch (JSONException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity("{\"error\":\"Missing or invalid 'station' parameter\"}")
                           .build();
        }
       
        // DBService lower-cases every label, so the aliases arrive as timestamp and changedby; the
        // loop below depends on the key timestamp.
        String query = "select code_nr , code_wert, btk.stamp as timestamp, bde_userid as changedBy from bde.txt_konfig btk join bde.pers_stamm bps on  bps.pers_id=btk.user_id  where code in (select kap_id from bde.kast where KAP_NR = ?)";
       
 
        try (Connection conn = DB_SERVICE.getConnection();
             PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, station);
            List<Map<String, Object>> rows = DB_SERVICE.preparedDbConnectAndGetRows(ps);

            
            for (Map<String, Object> row : rows) {
                // row.put only replaces the value in the same HashMap, so no key is added or
                // removed during iteration.
                Object tsVal = row.get("timestamp");
                if (tsVal != null) {
                    row.put("timestamp", convertTimestamp(tsVal));
                }
            }
            
            // No configuration rows gives 200 with an empty array [].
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

    private Object convertTimestamp(Object val) {
        // The class is matched by name and its timestampValue method is called by reflection, so
        // this code compiles without the driver's classes.
        if (val != null && "oracle.sql.TIMESTAMP".equals(val.getClass().getName())) {
            try {
                Method m = val.getClass().getMethod("timestampValue");
                return m.invoke(val);
            } catch (ReflectiveOperationException e) {
                // The unchecked wrapper is not caught by the SQLException or
                // JsonProcessingException handlers and leaves the method.
                throw new RuntimeException("Error converting oracle.sql.TIMESTAMP via reflection", e);
            }
        }
        // Timestamps and every other type are returned unchanged.
        if (val instanceof Timestamp) {
            return val;
        }
        return val;
    }
}
