/*
 * Stores versioned color designs as JSON documents in one preference table, with the row kind kept
 * in SCOPE_TYPE: a DESIGN_HEAD row per design id (name, latestRevision, publishedId), a
 * DESIGN_REVISION row per check-in keyed by a random UUID, and a DESIGN_EVENT row per publish.
 * Every endpoint runs gate first and stops on its response. The two writes run in serializable
 * transactions and compare a client-sent expected value with the head, returning 409 on a
 * mismatch. Check-in validates the design and appends a revision. Publish points the head at an
 * existing revision of the same design. Listing shows non-designers only published designs.
 */
package com.prilerix.hmi;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/hmi/v1/designs")
@Produces(MediaType.APPLICATION_JSON)
public final class HmiDesignResource
{
	@Context private HttpServletRequest request;
	/**
	 * Only these token names may appear in a design's tokens; one unknown key rejects the whole
	 * design.
	 */
	static final Set<String> COLORS=new HashSet<>(Arrays.asList("--bg","--panel","--panel-deep","--subtle","--line","--text","--muted","--input","--hmi-accent","--itac-red","--neon-cyan","--neon-blue","--neon-purple","--neon-magenta","--neon-green"));
	/**
	 * Accepts 1 to 64 characters: a lowercase letter or digit, then up to 63 of a-z, 0-9, '_' or
	 * '-'. "line-2" passes, but "-a" and "Line" throw. The value is returned unchanged, and
	 * callers rely only on the exception.
	 */
	static String key(String v){if(v==null||!v.matches("[a-z0-9][a-z0-9_-]{0,63}"))throw new IllegalArgumentException("Design-ID: 1–64 Kleinbuchstaben, Ziffern, _ oder -");return v;}
	/**
	 * Builds a new object from the known fields only, so extra fields in the input are dropped and
	 * the name is stored trimmed. Each token must be '#' plus six hex digits: "#1a2B3c" passes,
	 * "#fff" fails. A missing field makes getString or getInt throw JSONException, which error
	 * maps to 400. An empty tokens object is accepted.
	 */
	static JSONObject validate(JSONObject j){if(!"mimevex.design".equals(j.getString("format"))||j.getInt("version")!=1)throw new IllegalArgumentException("Unbekanntes Designformat");String name=j.getString("name").trim(),base=j.getString("baseTheme");if(name.isEmpty()||name.length()>120||!Arrays.asList("ios","neon","dark","light").contains(base))throw new IllegalArgumentException("Ungültiger Name oder Basisdesign");JSONObject tokens=j.getJSONObject("tokens"),checked=new JSONObject();for(String k:tokens.keySet()){String v=tokens.getString(k);if(!COLORS.contains(k)||!v.matches("#[0-9a-fA-F]{6}"))throw new IllegalArgumentException("Nicht unterstützter Farbwert: "+k);checked.put(k,v);}return new JSONObject().put("format","mimevex.design").put("version",1).put("name",name).put("baseTheme",base).put("tokens",checked);}
	private Response json(Object o){return Response.ok(o.toString()).type(MediaType.APPLICATION_JSON).header("Cache-Control","no-store").build();}
	private Response fail(int s,String m){return Response.status(s).type(MediaType.APPLICATION_JSON).entity(new JSONObject().put("error",m).toString()).build();}
	/**
	 * Checks run in this order: 401 without a user, 503 while the schema is not ready, 403 for a
	 * missing publisher or designer role, then 403 for a bad CSRF token on writes. It returns null
	 * only when every check passes. Listing passes all false, history needs the designer role,
	 * check-in needs designer plus CSRF, and publish needs publisher plus CSRF.
	 */
	private Response gate(boolean write,boolean publish,boolean edit){if(HmiAuth.user(request)==null)return fail(401,"IMSAPI-Anmeldung erforderlich");if(!HmiSchemaBootstrap.isReady())return fail(503,"HMI-Schema nicht bereit");if((publish&&!HmiAuth.publisher(request))||(edit&&!HmiAuth.designer(request)))return fail(403,"Design-Berechtigung fehlt");if(write&&!HmiAuth.csrf(request))return fail(403,"CSRF token invalid");return null;}
	/**
	 * The size limit is checked before parsing. The table name is concatenated into the SQL, while
	 * every value is bound as a parameter.
	 */
	private static JSONObject parse(String b){if(b==null||b.length()>32000)throw new IllegalArgumentException("Design zu groß");return new JSONObject(b);} private static String table() {return HmiDb.schemaPrefix()+"HMI_APP_PREF";}
	/**
	 * A NULL column becomes an SQLException, which error reports as 500.
	 */
	private static JSONObject readValue(ResultSet rs,int index) throws Exception{try(Reader reader=rs.getCharacterStream(index)){if(reader==null)throw new SQLException("Empty design record");return new JSONObject(HmiStyles.read(reader));}}

	/**
	 * Returns null when no row matches. If several rows match, only the first is read.
	 */
	private static JSONObject get(Connection c,String scope,String id)throws Exception{try(PreparedStatement p=c.prepareStatement("SELECT PREFS_JSON FROM "+table()+" WHERE SCOPE_TYPE=? AND SCOPE_ID=?")){p.setString(1,scope);p.setString(2,id);try(ResultSet r=p.executeQuery()){return r.next()?readValue(r,1):null;}}}
	private static void insert(Connection c,String scope,String id,JSONObject j)throws SQLException{String value=j.toString();try(PreparedStatement p=c.prepareStatement("INSERT INTO "+table()+"(SCOPE_TYPE,SCOPE_ID,PREFS_JSON,UPDATED_AT) VALUES(?,?,?,?)")){p.setString(1,scope);p.setString(2,id);p.setCharacterStream(3,new StringReader(value),value.length());p.setTimestamp(4,new Timestamp(System.currentTimeMillis()));p.executeUpdate();}}
	/**
	 * Touches only DESIGN_HEAD rows. Any count other than one throws, which makes the calling
	 * transaction roll back.
	 */
	private static void update(Connection c,String id,JSONObject j)throws SQLException{String value=j.toString();try(PreparedStatement p=c.prepareStatement("UPDATE "+table()+" SET PREFS_JSON=?,UPDATED_AT=? WHERE SCOPE_TYPE=? AND SCOPE_ID=?")){p.setCharacterStream(1,new StringReader(value),value.length());p.setTimestamp(2,new Timestamp(System.currentTimeMillis()));p.setString(3,"DESIGN_HEAD");p.setString(4,id);if(p.executeUpdate()!=1)throw new SQLException("Design missing");}}
	/**
	 * Input problems (IllegalArgumentException, JSONException) return 400 with their message.
	 * Every other failure returns 500 with a fixed text, and all failures are logged with the
	 * stack trace.
	 */
	private Response error(Exception e){Logger.getLogger(getClass().getName()).log(Level.WARNING,"Design operation failed",e);return fail(e instanceof IllegalArgumentException||e instanceof JSONException?400:500,e instanceof IllegalArgumentException||e instanceof JSONException?e.getMessage():"Design konnte nicht gespeichert/gelesen werden; bitte aktualisieren und Serverlog prüfen");}

	/**
	 * Heads come back sorted by id, and non-designers skip any head with an empty publishedId. For
	 * a published head the row carries the published revision's design, and its name replaces the
	 * head's name, which follows the latest check-in. A missing published revision turns the whole
	 * list into a 500.
	 */
	@GET public Response list(){Response r=gate(false,false,false);if(r!=null)return r;try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("SELECT SCOPE_ID,PREFS_JSON FROM "+table()+" WHERE SCOPE_TYPE=? ORDER BY SCOPE_ID")){boolean edit=HmiAuth.designer(request);p.setString(1,"DESIGN_HEAD");JSONArray a=new JSONArray();try(ResultSet q=p.executeQuery()){while(q.next()){JSONObject h=readValue(q,2),row;String pub=h.optString("publishedId","");if(pub.isEmpty()&&!edit)continue;row=new JSONObject().put("id",q.getString(1)).put("name",h.getString("name")).put("publishedId",pub);if(!pub.isEmpty()){JSONObject rv=get(c,"DESIGN_REVISION",pub);if(rv==null)throw new SQLException("Published design missing");row.put("design",rv.getJSONObject("design"));row.put("name",rv.getJSONObject("design").getString("name"));}a.put(row);}}return json(a);}catch(Exception e){return error(e);}}
	/**
	 * The id is checked inside the try, so a malformed id gives 400. Every revision row is loaded
	 * and filtered by designId in memory, then sorted newest revision first.
	 */
	@GET @Path("{id}") public Response history(@PathParam("id")String id){Response r=gate(false,false,true);if(r!=null)return r;try(Connection c=HmiDb.open()){key(id);JSONObject h=get(c,"DESIGN_HEAD",id);if(h==null)return fail(404,"Design fehlt");List<JSONObject>rows=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT PREFS_JSON FROM "+table()+" WHERE SCOPE_TYPE=?")){p.setString(1,"DESIGN_REVISION");try(ResultSet q=p.executeQuery()){while(q.next()){JSONObject j=readValue(q,1);if(id.equals(j.getString("designId")))rows.add(j);}}}rows.sort((a,b)->Integer.compare(b.getInt("revision"),a.getInt("revision")));return json(new JSONObject().put("head",h).put("revisions",new JSONArray(rows)));}catch(Exception e){return error(e);}}
	/**
	 * Validation runs before any connection is opened. expectedRevision must equal the head's
	 * latestRevision, or 0 when no head exists. A first check-in sends 0, creates revision 1 and
	 * inserts the head; the next sends 1 and gets revision 2. The new head keeps the existing
	 * publishedId. Any exception rolls back and is rethrown to error.
	 */
	@POST @Path("{id}/revisions") @Consumes(MediaType.APPLICATION_JSON) public Response checkin(@PathParam("id")String id,String body){Response r=gate(true,false,true);if(r!=null)return r;try{key(id);JSONObject in=parse(body);JSONObject d=validate(in.getJSONObject("design"));String note=in.optString("note","");if(note.length()>500)throw new IllegalArgumentException("Kommentar zu lang");try(Connection c=HmiDb.open()){c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);c.setAutoCommit(false);try{JSONObject h=get(c,"DESIGN_HEAD",id);int latest=h==null?0:h.getInt("latestRevision");if(in.getInt("expectedRevision")!=latest){c.rollback();return fail(409,"Design wurde geändert; bitte Historie neu laden");}String rid=UUID.randomUUID().toString();JSONObject rev=new JSONObject().put("id",rid).put("designId",id).put("revision",latest+1).put("design",d).put("note",note).put("author",HmiAuth.user(request)).put("createdAt",Instant.now().toString());insert(c,"DESIGN_REVISION",rid,rev);JSONObject nh=new JSONObject().put("name",d.getString("name")).put("latestRevision",latest+1).put("publishedId",h==null?"":h.optString("publishedId",""));if(h==null)insert(c,"DESIGN_HEAD",id,nh);else update(c,id,nh);c.commit();return json(rev);}catch(Exception e){c.rollback();throw e;}}}catch(Exception e){return error(e);}}
	/**
	 * expectedPublishedId must equal the current publishedId, which is "" for a design never
	 * published. revisionId must name a revision whose designId is this id, else 404. The event
	 * row and the head update commit together, and the updated head is returned.
	 */
	@POST @Path("{id}/publish") @Consumes(MediaType.APPLICATION_JSON) public Response publish(@PathParam("id")String id,String body){Response r=gate(true,true,false);if(r!=null)return r;try{key(id);JSONObject in=parse(body);try(Connection c=HmiDb.open()){c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);c.setAutoCommit(false);try{JSONObject h=get(c,"DESIGN_HEAD",id);if(h==null){c.rollback();return fail(404,"Design fehlt");}if(!h.optString("publishedId","").equals(in.getString("expectedPublishedId"))){c.rollback();return fail(409,"Veröffentlichung wurde geändert; bitte neu laden");}JSONObject rv=get(c,"DESIGN_REVISION",in.getString("revisionId"));if(rv==null||!id.equals(rv.getString("designId"))){c.rollback();return fail(404,"Revision fehlt");}h.put("publishedId",rv.getString("id"));h.put("publishedBy",HmiAuth.user(request));h.put("publishedAt",Instant.now().toString());insert(c,"DESIGN_EVENT",UUID.randomUUID().toString(),new JSONObject().put("designId",id).put("revisionId",rv.getString("id")).put("author",HmiAuth.user(request)).put("createdAt",Instant.now().toString()));update(c,id,h);c.commit();return json(h);}catch(Exception e){c.rollback();throw e;}}}catch(Exception e){return error(e);}}
}
