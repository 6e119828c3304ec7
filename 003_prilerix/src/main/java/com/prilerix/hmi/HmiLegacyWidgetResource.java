/*
 * Serves read-only JSON lookups under /hmi/v1/legacy/{source} for a given station number. The get
 * method runs its checks in a fixed order (login, station format, designer rights for two sources,
 * known source), then picks one fixed SQL text per source and binds the station as its only
 * parameter. Each result row becomes a JSON object keyed by lowercased column labels. For
 * "station-tree" those flat rows are then folded into a line, group and station tree by buildTree
 * and node. SQL failures are logged and answered with 503.
 */
package com.prilerix.hmi;

import com.prilerix.DBService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded, read-only lookup endpoint for small HMI template options. */
@Path("/hmi/v1/legacy")
@Produces(MediaType.APPLICATION_JSON)
public class HmiLegacyWidgetResource {
    private static final Logger LOG=Logger.getLogger(HmiLegacyWidgetResource.class.getName());
    /**
     * One static DBService shared by every request; each call to get opens its own connection from
     * it.
     */
    private static final DBService DB=new DBService("dsMesMiiNJTA");
    /**
     * Injected per request and read only by the HmiAuth checks.
     */
    @Context private HttpServletRequest request;
    /**
     * Every non-200 answer goes through here, so error bodies always have the shape {"error":
     * msg}.
     */
    private Response error(int status,String msg){return Response.status(status).type(MediaType.APPLICATION_JSON).entity(new JSONObject().put("error",msg).toString()).build();}
    private boolean privileged(){return HmiAuth.designer(request);}

    @GET @Path("{source}")
    public Response get(@PathParam("source") String source,@QueryParam("station") String station){
        // Login is checked first, so an anonymous caller gets 401 even when the station or source
        // is also invalid.
        if(HmiAuth.user(request)==null)return error(401,"Anmeldung erforderlich");
        // Null, empty or anything outside 1 to 100 letters, digits, underscore, dot or hyphen is
        // rejected. For example "ST-01.A" passes and "ST 01" gets 400.
        if(station==null||!station.matches("[A-Za-z0-9_.-]{1,100}"))return error(400,"Ungültige Stationsnummer");
        // Only these two names need designer rights, so an unknown source from a non-designer
        // still reaches the switch and gets 404 rather than 403.
        if(("station-config".equals(source)||"users".equals(source))&&!privileged())return error(403,"HMI-Designer-Berechtigung erforderlich");
        String sql;
        switch(source){
            // Both names run the same query; only "station-tree" is reshaped later, while
            // "stations" returns the flat rows.
            case "station-tree":case "stations":
                // Limits results to lines of type 'T' in whatever plant the given station belongs
                // to. The aliases kap_nr, ma_grp_nr, line_nr and their _bez partners are the keys
                // buildTree reads.
                sql="SELECT mk.kap_nr AS kap_nr,mk.kap_bez AS kap_bez,mg.ma_grp_nr AS ma_grp_nr,mg.ma_grp_bez AS ma_grp_bez,"
                   +"li.line_nr AS line_nr,li.line_bez AS line_bez "
                   +"FROM bde.kast mk JOIN bde.ma_grp mg ON mg.ma_grp_id=mk.ma_grp_id "
                   +"JOIN bde.line_ma_grp lm ON lm.ma_grp_id=mk.ma_grp_id "
                   +"JOIN bde.line li ON li.line_id=lm.line_id "
                   +"JOIN bde.werk we ON li.werk_id=we.werk_id "
                   +"WHERE li.line_typ='T' AND mk.werk_id IN "
                   +"(SELECT werk_id FROM bde.kast WHERE kap_nr=?)";
                break;
            case "station-config":
                // Text settings whose code equals the station's kap_id, together with the login of
                // the person who last stored each one.
                sql="SELECT btk.code_nr AS code_nr,btk.code_wert AS code_wert,btk.stamp AS timestamp,bps.bde_userid AS changedby "
                   +"FROM bde.txt_konfig btk JOIN bde.pers_stamm bps ON bps.pers_id=btk.user_id "
                   +"WHERE btk.code IN (SELECT kap_id FROM bde.kast WHERE kap_nr=?)";
                break;
            case "users":
                // Lists all personnel of the station's plant, not just those tied to the station.
                sql="SELECT bde_userid AS user_id,geschlecht AS gender,name AS user_name,vorname AS user_firstname "
                   +"FROM bde.pers_stamm WHERE werk_id IN (SELECT werk_id FROM bde.kast WHERE kap_nr=?)";
                break;
            case "erp-groups":
                // DISTINCT removes repeats caused by the reference join, and the ORDER BY gives a
                // stable listing by group number.
                sql="SELECT DISTINCT egr.erp_grp_nr AS erp_grp_nr,egr.erp_grp_bez AS erp_grp_bez,k.kap_nr AS kap_nr "
                   +"FROM bde.erp_grp eg JOIN bde.erp_grp_ref egr ON eg.erp_grp_id=egr.erp_grp_id "
                   +"JOIN bde.kast k ON eg.kap_id=k.kap_id "
                   +"WHERE k.werk_id IN (SELECT werk_id FROM bde.kast WHERE kap_nr=?) ORDER BY egr.erp_grp_nr";
                break;
            case "contacts":
                sql="SELECT gad.artikel AS artikel,gad.artbez AS artbez,chst.cust_herst_nr AS contact_code,"
                   +"chst.name AS contact_name,gah.artikel AS part_ext,gah.artbez AS art_bez_ext,"
                   +"chst.ishersteller AS is_manufacturer,chst.iskunde AS is_customer,chst.islieferant AS is_supplier "
                   +"FROM glo.adis gad JOIN glo.adis_herst gah ON gah.object_id=gad.object_id "
                   +"JOIN ml.cust_herst chst ON chst.cust_herst_id=gah.herst_id "
                   +"WHERE gad.werk_id IN (SELECT werk_id FROM bde.kast WHERE kap_nr=?)";
                break;
            // Every other branch assigns sql, so this return is what lets the compiler accept sql
            // as assigned before use.
            default:return error(404,"Unbekannte Widget-Datenquelle");
        }
        // Connection and statement close on every path. Any SQLException from connecting,
        // preparing or reading is logged with the source name and turned into 503.
        try(Connection c=DB.getConnection();PreparedStatement p=c.prepareStatement(sql)){
            // Each query text has exactly one placeholder, so binding index 1 fits all sources.
            // Rows beyond 5000 are dropped by the driver without any error.
            p.setString(1,station);p.setMaxRows(5000);
            try(ResultSet rs=p.executeQuery()){
                // java.util.Date values, and therefore java.sql.Timestamp, plus oracle.sql driver
                // objects are turned into their toString text. Labels are lowercased with
                // Locale.ROOT so the keys do not depend on the server locale. SQL NULL is stored
                // as JSONObject.NULL so the key stays in the row.
                JSONArray rows=new JSONArray();ResultSetMetaData md=rs.getMetaData();int n=md.getColumnCount();
                while(rs.next()){JSONObject row=new JSONObject();for(int i=1;i<=n;i++){Object v=rs.getObject(i);if(v instanceof Date||(v!=null&&v.getClass().getName().startsWith("oracle.sql.")))v=v.toString();row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT),v==null?JSONObject.NULL:v);}rows.put(row);}return Response.ok("station-tree".equals(source)?buildTree(rows).toString():rows.toString()).build();
            }
        }catch(SQLException ex){LOG.log(Level.WARNING,"HMI widget query failed for "+source,ex);return error(503,"Datenquelle nicht verfügbar");}
    }
    /**
     * Groups rows first by line_nr and then, within that line, by ma_grp_nr; LinkedHashMap keeps
     * first-seen order. Missing keys become "". Rows (L1,G1,S1), (L1,G1,S2) and (L1,G2,S3) give
     * one node L1 with children G1[S1,S2] and G2[S3]. Because group maps are kept per line, a
     * group under two lines appears twice. Station leaves are appended once per row without any
     * deduplication.
     */
    private static JSONArray buildTree(JSONArray rows){Map<String,JSONObject>lines=new LinkedHashMap<>();Map<String,Map<String,JSONObject>>groups=new LinkedHashMap<>();for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i);String line=r.optString("line_nr","");String group=r.optString("ma_grp_nr","");String station=r.optString("kap_nr","");JSONObject ln=lines.get(line);if(ln==null){ln=node(line,r.optString("line_bez",""));lines.put(line,ln);groups.put(line,new LinkedHashMap<>());}Map<String,JSONObject> lineGroups=groups.get(line);JSONObject gr=lineGroups.get(group);if(gr==null){gr=node(group,r.optString("ma_grp_bez",""));lineGroups.put(group,gr);ln.getJSONArray("children").put(gr);}gr.getJSONArray("children").put(node(station,r.optString("kap_bez","")));}JSONArray out=new JSONArray();for(JSONObject ln:lines.values())out.put(ln);return out;}
    /**
     * Each node has id, text and a children array; leaves keep an empty array so clients can treat
     * every level alike.
     */
    private static JSONObject node(String id,String text){return new JSONObject().put("id",id).put("text",text).put("children",new JSONArray());}
}
