/*
 * Serves the admin REST endpoints for HMI access control: it searches personnel in the MES
 * database, lists and creates roles and groups, reads and replaces the roles and groups given to a
 * group or person, and links an IMSAPI login to a person. Every endpoint calls verify first and
 * returns its response as soon as it is non-null. Reads need a logged-in admin, and writes also
 * need a valid CSRF token. Multi-row writes delete and re-insert inside one transaction that is
 * rolled back on any failure. Every failure goes through err.
 */
package com.prilerix.hmi;

import com.prilerix.DBService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/hmi/v1/admin") @Produces(MediaType.APPLICATION_JSON)
public class HmiRolesResource {
    @Context private HttpServletRequest request;
    /**
     * Only the personnel search uses this data source; all other endpoints open connections
     * through HmiDb.open.
     */
    private static final DBService MES=new DBService("dsMesMiiNJTA");
    /**
     * Built-in role keys that roles() always lists, even when HMI_APP_ROLE has no row for them.
     */
    private static final String[] BUILTINS={"hmi-admin","hmi-designer","hmi-publisher","hmi-script-editor","hmi-workplace"};
    private Response json(Object o){return Response.ok(o.toString(),MediaType.APPLICATION_JSON).header("Cache-Control","no-store").build();}
    /**
     * The error body is always {"error": msg} with the given HTTP status.
     */
    private Response fail(int status,String msg){return Response.status(status).type(MediaType.APPLICATION_JSON).entity(new JSONObject().put("error",msg).toString()).build();}
    /**
     * Returns null when the caller may proceed. A missing user is checked first, so an anonymous
     * caller gets 401 rather than 403, and only write calls check the CSRF token.
     */
    private Response verify(boolean write){
        if(HmiAuth.user(request)==null) return fail(401,"IMSAPI-Anmeldung erforderlich");
        if(!HmiAuth.admin(request)) return fail(403,"Administratorrolle erforderlich");
        if(write && !HmiAuth.csrf(request)) return fail(403,"CSRF token invalid");
        return null;
    }
    /**
     * Accepts 1 to 120 characters from letters, digits, underscore, dot and hyphen, so "hmi-admin"
     * passes while "a b", "" and null throw, which err turns into a 400.
     */
    private static String key(String s){if(s!=null&&s.matches("[A-Za-z0-9_.-]{1,120}"))return s;throw new IllegalArgumentException("Ungültiger Schlüssel");}
    /**
     * A null description becomes an empty string, and anything over 255 characters is rejected
     * with a 400.
     */
    private static String desc(String s){if(s==null)return "";if(s.length()>255)throw new IllegalArgumentException("Beschreibung zu lang");return s;}
    private static String prefix(){return HmiDb.schemaPrefix();}
    /**
     * Validation and JSON parsing errors return their message with 400. Any other exception is
     * logged and gets a generic 500 text, so database details stay out of the response.
     */
    private Response err(Exception e){Logger.getLogger(getClass().getName()).log(Level.WARNING,"Role administration failed",e);return fail(e instanceof IllegalArgumentException||e instanceof JSONException?400:500,e instanceof IllegalArgumentException||e instanceof JSONException?e.getMessage():"Datenbankfehler; GlassFish-Log prüfen");}
    /**
     * Collects column 1 of every remaining row, and returns an empty array when there are no rows.
     */
    private static JSONArray strings(ResultSet r)throws SQLException{JSONArray a=new JSONArray();while(r.next())a.put(r.getString(1));return a;}
    // Replaces all rows of the principal; role tables store ROLE_KEY, the others GROUP_KEY.
    private static void replace(Connection c,String table,String idCol,String id,Set<String> values)throws SQLException{try(PreparedStatement d=c.prepareStatement("DELETE FROM "+prefix()+table+" WHERE "+idCol+"=?")){d.setString(1,id);d.executeUpdate();}try(PreparedStatement ins=c.prepareStatement("INSERT INTO "+prefix()+table+"("+idCol+","+(table.endsWith("PERSON_ROLE")||table.endsWith("GROUP_ROLE")?"ROLE_KEY":"GROUP_KEY")+") VALUES (?,?)")){for(String v:values){ins.setString(1,id);ins.setString(2,v);ins.addBatch();}if(!values.isEmpty())ins.executeBatch();}}
    /**
     * A missing array or one with more than 100 entries is rejected. Each entry must pass key(),
     * and the LinkedHashSet drops duplicates but keeps the first-seen order, so ["a","b","a"]
     * yields {a,b}.
     */
    private static Set<String> inputArray(JSONObject b,String name){JSONArray a=b.optJSONArray(name);if(a==null)throw new IllegalArgumentException("Array erforderlich: "+name);if(a.length()>100)throw new IllegalArgumentException("Zu viele Einträge");Set<String> result=new LinkedHashSet<String>();for(int i=0;i<a.length();i++)result.add(key(a.getString(i)));return result;}
    /**
     * The term is trimmed and uppercased, and % and _ are stripped so they cannot act as LIKE
     * wildcards. For q "12" the needle is "%12%", and because the term is numeric PERS_ID=12 is
     * also matched exactly. An empty q matches every row whose fields are non-null. At most 60
     * rows are read, and rows without PERS_ID are skipped, so fewer may be returned.
     */
    @GET @Path("people")
    public Response people(@QueryParam("q") String query){Response denied=verify(false);if(denied!=null)return denied;String q=query==null?"":query.trim();if(q.length()>100)return fail(400,"Suchbegriff zu lang");JSONArray r=new JSONArray();boolean numeric=q.matches("[0-9]{1,19}");String sql="SELECT NAME, VORNAME, PERS_ID, BDE_USERID FROM BDE.PERS_STAMM WHERE UPPER(NAME) LIKE ? OR UPPER(VORNAME) LIKE ? OR UPPER(BDE_USERID) LIKE ?"+(numeric?" OR PERS_ID=?":"")+" ORDER BY NAME,VORNAME";try(Connection c=MES.getConnection();PreparedStatement p=c.prepareStatement(sql)){p.setMaxRows(60);String needle="%"+q.toUpperCase(Locale.ROOT).replace("%","").replace("_","")+"%";p.setString(1,needle);p.setString(2,needle);p.setString(3,needle);if(numeric)p.setBigDecimal(4,new java.math.BigDecimal(q));try(ResultSet rs=p.executeQuery()){while(rs.next()){java.math.BigDecimal pid=rs.getBigDecimal("PERS_ID");if(pid!=null)r.put(new JSONObject().put("name",rs.getString("NAME")).put("vorname",rs.getString("VORNAME")).put("persId",pid.toPlainString()).put("bdeUserId",rs.getString("BDE_USERID")));}}return json(r);}catch(SQLException e){return err(e);}}
    /**
     * Built-ins are put first with their own key as description. A table row with the same key
     * overwrites that entry, so each key appears once, and a null description is sent as "".
     */
    @GET @Path("roles")
    public Response roles(){Response denied=verify(false);if(denied!=null)return denied;JSONObject m=new JSONObject();for(String b:BUILTINS)m.put(b,b);try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("SELECT ROLE_KEY,DESCRIPTION FROM "+prefix()+"HMI_APP_ROLE ORDER BY ROLE_KEY");ResultSet rs=p.executeQuery()){while(rs.next())m.put(rs.getString(1),rs.getString(2)==null?"":rs.getString(2));JSONArray r=new JSONArray();for(String k:m.keySet())r.put(new JSONObject().put("key",k).put("description",m.getString(k)));return json(r);}catch(SQLException e){return err(e);}}
    /**
     * A missing "key" makes getString throw a JSONException, which gives a 400. Insert failures
     * from the database surface as a 500.
     */
    @POST @Path("roles") @Consumes(MediaType.APPLICATION_JSON)
    public Response createRole(String body){Response denied=verify(true);if(denied!=null)return denied;try{JSONObject b=new JSONObject(body);String k=key(b.getString("key"));String d=desc(b.optString("description",""));try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("INSERT INTO "+prefix()+"HMI_APP_ROLE(ROLE_KEY,DESCRIPTION) VALUES (?,?)")){p.setString(1,k);p.setString(2,d);p.executeUpdate();return json(new JSONObject().put("ok",true));}}catch(Exception e){return err(e);}}
    /**
     * With org.json, putting a null description removes the field, so groups without a description
     * come back with no "description" member.
     */
    @GET @Path("groups")
    public Response groups(){Response denied=verify(false);if(denied!=null)return denied;JSONArray r=new JSONArray();try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("SELECT GROUP_KEY,DESCRIPTION FROM "+prefix()+"HMI_APP_GROUP_DEF ORDER BY GROUP_KEY");ResultSet rs=p.executeQuery()){while(rs.next())r.put(new JSONObject().put("key",rs.getString(1)).put("description",rs.getString(2)));return json(r);}catch(SQLException e){return err(e);}}
    @POST @Path("groups") @Consumes(MediaType.APPLICATION_JSON)
    public Response createGroup(String body){Response denied=verify(true);if(denied!=null)return denied;try{JSONObject b=new JSONObject(body);String k=key(b.getString("key"));String d=desc(b.optString("description",""));try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("INSERT INTO "+prefix()+"HMI_APP_GROUP_DEF(GROUP_KEY,DESCRIPTION) VALUES (?,?)")){p.setString(1,k);p.setString(2,d);p.executeUpdate();return json(new JSONObject().put("ok",true));}}catch(Exception e){return err(e);}}
    /**
     * The id is validated inside the try so a bad id becomes a 400. An unknown group simply yields
     * an empty array.
     */
    @GET @Path("groups/{id}/roles")
    public Response groupRoles(@PathParam("id") String id){Response denied=verify(false);if(denied!=null)return denied;try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("SELECT ROLE_KEY FROM "+prefix()+"HMI_APP_GROUP_ROLE WHERE GROUP_KEY=?")){p.setString(1,key(id));try(ResultSet rs=p.executeQuery()){return json(strings(rs));}}catch(Exception e){return err(e);}}
    /**
     * The body is parsed and validated before any connection is opened. An empty "roles" array
     * deletes every role of the group. Role keys are not checked against HMI_APP_ROLE here.
     */
    @PUT @Path("groups/{id}/roles") @Consumes(MediaType.APPLICATION_JSON)
    public Response saveGroupRoles(@PathParam("id") String id,String body){Response denied=verify(true);if(denied!=null)return denied;try{Set<String> roles=inputArray(new JSONObject(body),"roles");try(Connection c=HmiDb.open()){c.setAutoCommit(false);try{replace(c,"HMI_APP_GROUP_ROLE","GROUP_KEY",key(id),roles);c.commit();}catch(Exception e){c.rollback();throw e;}}return json(new JSONObject().put("ok",true));}catch(Exception e){return err(e);}}
    /**
     * The normalized id is validated by key() on the first query. The later queries reuse it,
     * because a failed check would already have left through err.
     */
    @GET @Path("people/{id}/assignments")
    public Response personAssignments(@PathParam("id") String id){Response denied=verify(false);if(denied!=null)return denied;try(Connection c=HmiDb.open()){id=HmiPersonnel.normalizeId(id);JSONObject r=new JSONObject();try(PreparedStatement p=c.prepareStatement("SELECT ROLE_KEY FROM "+prefix()+"HMI_APP_PERSON_ROLE WHERE PERS_ID=?")){p.setString(1,key(id));try(ResultSet rs=p.executeQuery()){r.put("roles",strings(rs));}}try(PreparedStatement p=c.prepareStatement("SELECT GROUP_KEY FROM "+prefix()+"HMI_APP_PERSON_GROUP WHERE PERS_ID=?")){p.setString(1,id);try(ResultSet rs=p.executeQuery()){r.put("groups",strings(rs));}}try(PreparedStatement p=c.prepareStatement("SELECT LOGIN_ID FROM "+prefix()+"HMI_APP_LOGIN_PERSON WHERE PERS_ID=?")){p.setString(1,id);JSONArray logins=new JSONArray();try(ResultSet rs=p.executeQuery()){while(rs.next())logins.put(rs.getString(1));}r.put("logins",logins);}return json(r);}catch(Exception e){return err(e);}}
    /**
     * Both arrays are validated and the person resolved before the transaction starts. The role
     * replacement, the group replacement and ensureMapping then commit together or roll back
     * together.
     */
    @PUT @Path("people/{id}/assignments") @Consumes(MediaType.APPLICATION_JSON)
    public Response savePersonAssignments(@PathParam("id") String id,String body){Response denied=verify(true);if(denied!=null)return denied;try{JSONObject b=new JSONObject(body);Set<String> roles=inputArray(b,"roles");Set<String> groups=inputArray(b,"groups");HmiPersonnel.Person person=HmiPersonnel.byId(id);try(Connection c=HmiDb.open()){c.setAutoCommit(false);try{replace(c,"HMI_APP_PERSON_ROLE","PERS_ID",person.id,roles);replace(c,"HMI_APP_PERSON_GROUP","PERS_ID",person.id,groups);HmiPersonnel.ensureMapping(c,person);c.commit();}catch(Exception e){c.rollback();throw e;}}return json(new JSONObject().put("ok",true));}catch(Exception e){return err(e);}}
    /**
     * Login names may also contain @, unlike keys. The person must match the login through
     * requireMatchingLogin before the mapping is written, and the mapping runs without an explicit
     * transaction.
     */
    @PUT @Path("logins/{login}/person") @Consumes(MediaType.APPLICATION_JSON)
    public Response loginPerson(@PathParam("login") String login,String body){Response denied=verify(true);if(denied!=null)return denied;try{if(login==null||!login.matches("[A-Za-z0-9_.@-]{1,120}"))throw new IllegalArgumentException("Ungültiger IMSAPI-Loginname");JSONObject b=new JSONObject(body);HmiPersonnel.Person person=HmiPersonnel.byId(b.getString("persId"));HmiPersonnel.requireMatchingLogin(person,login);try(Connection c=HmiDb.open()){HmiPersonnel.ensureMapping(c,person);}return json(new JSONObject().put("ok",true));}catch(Exception e){return err(e);}}
}
