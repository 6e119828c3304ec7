/*
 * Stores, checks and evaluates which roles may see an HMI page. Policies live as JSON
 * {"visibleToRoles":[...]} in HMI_APP_PREF rows with scope type PAGE_ACCESS, keyed by page id.
 * Both read and save pass the role list through validate. The allows and visible methods then test
 * a caller's granted roles against a page and its parent chain.
 */
package com.prilerix.hmi;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HmiPageAccess{private HmiPageAccess(){}
 /**
  * The 100 limit is checked before duplicates are removed, while the returned array keeps
  * first-seen order without repeats. For example ["op","op","qa"] becomes ["op","qa"]. A
  * non-string entry makes getString throw.
  */
 static JSONArray validate(JSONArray roles){if(roles==null||roles.length()>100)throw new JSONException("Seitenrollen müssen ein Array mit maximal 100 Rollen sein");Set<String> unique=new LinkedHashSet<>();for(int i=0;i<roles.length();i++){String role=roles.getString(i);if(!role.matches("[A-Za-z0-9_.-]{1,120}"))throw new JSONException("Ungültige Seitenrolle");unique.add(role);}return new JSONArray(unique);}
 /**
  * A page without a row yields an empty array, which allows treats as visible to everyone. The
  * text is read in 2048-char chunks and abandoned as soon as it exceeds 20000 chars. Read and
  * parse errors are rethrown as SQLException.
  */
 static JSONArray read(Connection c,String prefix,String page)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT PREFS_JSON FROM "+prefix+"HMI_APP_PREF WHERE SCOPE_TYPE=? AND SCOPE_ID=?")){s.setString(1,"PAGE_ACCESS");s.setString(2,page);try(ResultSet x=s.executeQuery()){if(!x.next())return new JSONArray();try(Reader r=x.getCharacterStream(1)){if(r==null)throw new SQLException("Empty page access policy");StringBuilder b=new StringBuilder();char[]k=new char[2048];int n;while((n=r.read(k))!=-1){b.append(k,0,n);if(b.length()>20000)throw new SQLException("Page access policy too large");}return validate(new JSONObject(b.toString()).getJSONArray("visibleToRoles"));}catch(IOException|JSONException e){throw new SQLException("Invalid page access policy",e);}}}}
 /**
  * Tries UPDATE first and INSERT only when no row changed, so one row per page is kept. Validation
  * happens before any write, so invalid roles never reach the table.
  */
 static void save(Connection c,String prefix,String page,JSONArray roles)throws SQLException{String j=new JSONObject().put("visibleToRoles",validate(roles)).toString();int n;try(PreparedStatement s=c.prepareStatement("UPDATE "+prefix+"HMI_APP_PREF SET PREFS_JSON=?,UPDATED_AT=? WHERE SCOPE_TYPE=? AND SCOPE_ID=?")){s.setCharacterStream(1,new StringReader(j),j.length());s.setTimestamp(2,new Timestamp(System.currentTimeMillis()));s.setString(3,"PAGE_ACCESS");s.setString(4,page);n=s.executeUpdate();}if(n==0)try(PreparedStatement s=c.prepareStatement("INSERT INTO "+prefix+"HMI_APP_PREF(SCOPE_TYPE,SCOPE_ID,PREFS_JSON,UPDATED_AT) VALUES(?,?,?,?)")){s.setString(1,"PAGE_ACCESS");s.setString(2,page);s.setCharacterStream(3,new StringReader(j),j.length());s.setTimestamp(4,new Timestamp(System.currentTimeMillis()));s.executeUpdate();}}
 /**
  * hmi-admin passes every check, and an empty required list admits anyone; otherwise one shared
  * role is enough.
  */
 static boolean allows(Set<String>granted,JSONArray required){if(granted.contains("hmi-admin")||required.length()==0)return true;for(int i=0;i<required.length();i++)if(granted.contains(required.getString(i)))return true;return false;}
 /**
  * Walks from the page up through parentPageId. Every page on the chain must exist, be enabled and
  * admit the caller. A cycle such as A to B to A returns false instead of looping.
  */
 static boolean visible(String page,Map<String,JSONObject>pages,Set<String>granted){Set<String>seen=new HashSet<>();while(page!=null){if(!seen.add(page))return false;JSONObject p=pages.get(page);if(p==null||!p.getBoolean("enabled")||!allows(granted,p.getJSONArray("visibleToRoles")))return false;page=p.isNull("parentPageId")?null:p.optString("parentPageId",null);}return true;}
}
