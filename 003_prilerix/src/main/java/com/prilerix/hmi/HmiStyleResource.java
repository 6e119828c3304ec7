/*
 * Serves the REST endpoints that read, draft and publish revisions of the application stylesheet
 * kept in the HMI_APP_CSS_REVISION table. Every endpoint first passes gate, which checks login,
 * schema readiness, role and, for writes, the CSRF token. A draft gets the next VERSION_NO and
 * status DRAFT. Publishing archives the PUBLISHED rows and marks the chosen row PUBLISHED in one
 * serializable transaction, guarded by the live ID the client expects. When no row is published,
 * the read view falls back to the bundled ios.css from HmiStyles, and each write stores an audit
 * row in the same transaction.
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
import java.util.UUID;

import javax.servlet.ServletContext;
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
import org.json.JSONObject;

/**
 * Verwaltet das klassische ios.css. Die Original-CSS wird aus der Anwendung
 * gelesen, bleibt bei fehlender Veröffentlichung unverändert und wird revisioniert veröffentlicht.
 */
@Path("/hmi/v1/styles")
@Produces(MediaType.APPLICATION_JSON)
public final class HmiStyleResource {
 @Context private ServletContext servletContext;
 @Context private HttpServletRequest request;
 private String user(){return HmiAuth.user(request);}
 private boolean designer(){return HmiAuth.designer(request);}
 private boolean publisher(){return HmiAuth.publisher(request);}
 private boolean csrf(){return HmiAuth.csrf(request);}
 /**
  * Successful responses carry Cache-Control no-store, so browsers do not cache stylesheet or
  * revision data.
  */
 private Response json(Object o){
  return Response.ok(o.toString(),MediaType.APPLICATION_JSON).header("Cache-Control","no-store").build();
 }
 private Response fail(int status,String message){
  return Response.status(status).type(MediaType.APPLICATION_JSON).entity(new JSONObject().put("error",message).toString()).build();
 }
 /** Einheitliche Berechtigungsprüfung für lesende, entwerfende und veröffentlichende Endpunkte. */
 private Response gate(boolean write,boolean publish){
  // Checks run in a fixed order: a missing login gives 401 before schema readiness (503), role or
  // CSRF (403) are looked at, and null lets the caller continue.
  if(user()==null)return fail(401,"IMSAPI-Anmeldung erforderlich");
  if(!HmiSchemaBootstrap.isReady())return fail(503,"HMI database not initialized");
  // With publish set, the publisher role replaces the designer role, so a publisher without the
  // designer role can publish but cannot read or draft.
  if(publish?!publisher():!designer())return fail(403,"Role required");
  if(write&&!csrf())return fail(403,"CSRF token invalid");
  return null;
 }
 /**
  * The table name comes from the configured schema prefix and is concatenated into each statement,
  * because JDBC cannot bind identifiers as parameters.
  */
 private String table(){return HmiDb.schemaPrefix()+"HMI_APP_CSS_REVISION";}
 private static String read(ResultSet rs,int col)throws Exception{
  // A SQL NULL content column yields an empty string; otherwise HmiStyles.read applies its 512 KiB
  // cap.
  try(Reader r=rs.getCharacterStream(col)){return r==null?"":HmiStyles.read(r);}
 }
 private static void content(PreparedStatement p,int i,String value)throws SQLException{
  p.setCharacterStream(i,new java.io.StringReader(value),value.length());
 }
 private static String publishedId(Connection c,String table)throws SQLException{
  // Returns the ID of the highest-numbered PUBLISHED row, or an empty string when none exists;
  // publish compares this with the client's expectedPublishedId.
  try(PreparedStatement p=c.prepareStatement("SELECT ID FROM "+table+" WHERE STATUS='PUBLISHED' ORDER BY VERSION_NO DESC");
      ResultSet rs=p.executeQuery()){return rs.next()?rs.getString(1):"";}
 }
 /** Liest Original, Historie und aktuelle Live-Version für die Kontrollansicht im Browser. */
 @GET @Path("ios")
 public Response view(){
  Response g=gate(false,false);
  if(g!=null)return g;
  try(Connection c=HmiDb.open()){
   JSONObject out=new JSONObject().put("original",HmiStyles.original(servletContext));
   JSONArray v=new JSONArray();
   try(PreparedStatement p=c.prepareStatement("SELECT ID, VERSION_NO, STATUS, UPDATED_BY, UPDATED_AT FROM "+table()+" ORDER BY VERSION_NO DESC");
    ResultSet rs=p.executeQuery()){
    int limit=0;
    // The counter caps the list at 60 entries: limit runs from 0 to 59 while rows are added, and
    // the next check, 60<60, ends the loop.
    while(rs.next()&&limit++<60){
     v.put(new JSONObject().put("id",rs.getString(1)).put("version",rs.getInt(2))
      .put("status",rs.getString(3)).put("author",rs.getString(4)).put("updatedAt",String.valueOf(rs.getTimestamp(5))));
    }
   }
   out.put("versions",v).put("publishedId",publishedId(c,table()));
   String published=null;
   try(PreparedStatement p=c.prepareStatement("SELECT CSS_CONTENT FROM "+table()+" WHERE STATUS='PUBLISHED' ORDER BY VERSION_NO DESC");
     ResultSet rs=p.executeQuery()){if(rs.next())published=read(rs,1);}
   // Without any PUBLISHED row, the live stylesheet reported is the bundled original.
   out.put("published",published==null?out.getString("original"):published);
   return json(out);
  }catch(Exception ex){servletContext.log("CSS read failed",ex);return fail(500,"Stylesheet unavailable");}
 }
 /** Liest eine bestimmte Revision per validierter ID. */
 @GET @Path("ios/{id}")
 public Response version(@PathParam("id") String id){
  Response g=gate(false,false);
  if(g!=null)return g;
  // IDs must be 1 to 64 letters, digits or hyphens, which admits the UUIDs that draft generates.
  if(!id.matches("[A-Za-z0-9-]{1,64}"))return fail(400,"Invalid revision");
  try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("SELECT CSS_CONTENT FROM "+table()+" WHERE ID=?")){
   p.setString(1,id);try(ResultSet rs=p.executeQuery()){return rs.next()
    ?json(new JSONObject().put("id",id).put("css",read(rs,1))):fail(404,"Revision missing");}
  }catch(Exception ex){servletContext.log("CSS version failed",ex);return fail(500,"Read failed");}
 }
 /** Speichert ein validiertes Design ausschliesslich als Entwurf; eine ID-Vorgabe wird ignoriert. */
 @POST @Path("ios/drafts") @Consumes(MediaType.APPLICATION_JSON)
 public Response draft(String jsonBody){
  Response g=gate(true,false);
  if(g!=null)return g;
  // Rejections from HmiStyles.validate arrive as IllegalArgumentException and become 400 with
  // their message; other failures are logged and answered with 500.
  try{
   JSONObject in=new JSONObject(jsonBody);
   String css=in.getString("css");HmiStyles.validate(css);
   try(Connection c=HmiDb.open()){
    c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);c.setAutoCommit(false);
    // On an empty table MAX returns SQL NULL, which getInt reads as 0, so the first draft gets
    // version 1; when versions go up to 7, the next is 8.
    try{int next=1;try(PreparedStatement p=c.prepareStatement("SELECT MAX(VERSION_NO) FROM "+table());ResultSet rs=p.executeQuery()){if(rs.next())next=rs.getInt(1)+1;}
     // Only the css field is read from the body, and the revision ID is always a fresh random
     // UUID.
     String id=UUID.randomUUID().toString();
     try(PreparedStatement p=c.prepareStatement("INSERT INTO "+table()+"(ID,VERSION_NO,STATUS,CSS_CONTENT,UPDATED_BY,UPDATED_AT) VALUES(?,?,?,?,?,?)")){
      p.setString(1,id);p.setInt(2,next);p.setString(3,"DRAFT");content(p,4,css);p.setString(5,user());p.setTimestamp(6,Timestamp.from(Instant.now()));p.executeUpdate();}
     // The audit row is written before commit, so the draft and its audit entry are stored or
     // rolled back together.
     audit(c,"ios.css.draft",id);c.commit();return json(new JSONObject().put("id",id).put("version",next));
    }catch(Exception ex){c.rollback();throw ex;}
   }
  }catch(IllegalArgumentException ex){return fail(400,ex.getMessage());}catch(Exception ex){servletContext.log("CSS draft failed",ex);return fail(500,"Draft could not be saved");}
 }
 /** Prüft die erwartete Live-Revision, archiviert sie und veröffentlicht die angeforderte Version. */
 @POST @Path("ios/{id}/publish") @Consumes(MediaType.APPLICATION_JSON)
 public Response publish(@PathParam("id") String id,String jsonBody){
  Response g=gate(true,true);
  if(g!=null)return g;
  if(!id.matches("[A-Za-z0-9-]{1,64}"))return fail(400,"Invalid revision");
  try{
   // A missing expectedPublishedId defaults to an empty string, which matches publishedId only
   // while no revision is live.
   JSONObject in=new JSONObject(jsonBody);String expected=in.optString("expectedPublishedId","");
   try(Connection c=HmiDb.open()){
    c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);c.setAutoCommit(false);
    try{String actual=publishedId(c,table());
     // The live ID differs from the one the client expected, so the request gets 409 instead of
     // replacing a revision the client has not seen.
     if(!actual.equals(expected)){c.rollback();return fail(409,"Published revision has changed; reload before publishing");}
     // The target may have any status; only its existence is checked, and an unknown ID gets 404.
     try(PreparedStatement exists=c.prepareStatement("SELECT STATUS FROM "+table()+" WHERE ID=?")){exists.setString(1,id);try(ResultSet rs=exists.executeQuery()){if(!rs.next()){c.rollback();return fail(404,"Unknown revision");}}}
     // All published rows are archived first, so exactly one row is PUBLISHED after commit;
     // republishing the live revision archives it here and restores it in the next step.
     try(PreparedStatement p=c.prepareStatement("UPDATE "+table()+" SET STATUS='ARCHIVED' WHERE STATUS='PUBLISHED'")){p.executeUpdate();}
     // An update count other than 1 throws, which rolls back the archiving and ends in a 500
     // response.
     try(PreparedStatement p=c.prepareStatement("UPDATE "+table()+" SET STATUS='PUBLISHED' WHERE ID=?")){p.setString(1,id);if(p.executeUpdate()!=1)throw new SQLException("Revision not found");}
     audit(c,"ios.css.published",id);c.commit();return json(new JSONObject().put("ok",true).put("id",id));
    }catch(Exception e){c.rollback();throw e;}
   }
  }catch(Exception ex){servletContext.log("CSS publish failed",ex);return fail(500,"Publish failed");}
 }
 /**
  * Uses the caller's connection and transaction, so the audit entry commits or rolls back with the
  * change it records; DETAILS is always the fixed style-editor text.
  */
 private void audit(Connection c,String action,String id)throws SQLException{
  try(PreparedStatement p=c.prepareStatement("INSERT INTO "+HmiDb.schemaPrefix()+"HMI_APP_AUDIT(ID,ACTOR,ACTION_NAME,ENTITY_ID,DETAILS,CREATED_AT) VALUES(?,?,?,?,?,?)")){
   p.setString(1,UUID.randomUUID().toString());p.setString(2,user());p.setString(3,action);p.setString(4,id);p.setString(5,"Online style editor");p.setTimestamp(6,Timestamp.from(Instant.now()));p.executeUpdate();}
 }
}
