/*
 * Supplies stylesheet text and checks submitted CSS. The bundled /ios.css is read from the web
 * application as UTF-8, published returns the newest published revision from the table, and
 * validate screens CSS before it is stored as a draft. All reading goes through read, which caps
 * text at 512 KiB.
 */
package com.prilerix.hmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/** CSS-Quelle und konservative Sicherheitsprüfung. */
final class HmiStyles {
 private HmiStyles(){}
 static String original(ServletContext context)throws IOException{
  try(InputStream stream=context.getResourceAsStream("/ios.css")){
   // A missing resource is reported as an IOException, which the view endpoint turns into a 500
   // response.
   if(stream==null)throw new IOException("Original ios.css missing in deployed WAR");
   try(Reader r=new InputStreamReader(stream,StandardCharsets.UTF_8)){return read(r);}
  }
 }
 static String read(Reader r)throws IOException{
  char[] b=new char[8192];StringBuilder o=new StringBuilder();int n;
  // The size is checked after each 8192-char chunk, so reading stops as soon as more than 524288
  // chars have built up; exactly 524288 passes.
  while((n=r.read(b))>=0){o.append(b,0,n);if(o.length()>512*1024)throw new IOException("CSS exceeds 512 KiB");}
  return o.toString();
 }
 static String published()throws SQLException,IOException{
  // Returns the CSS of the highest-numbered PUBLISHED row, or null when there is none.
  try(Connection c=HmiDb.open();PreparedStatement p=c.prepareStatement("SELECT CSS_CONTENT FROM "+HmiDb.schemaPrefix()+"HMI_APP_CSS_REVISION WHERE STATUS = ? ORDER BY VERSION_NO DESC")){
   p.setString(1,"PUBLISHED");try(ResultSet rs=p.executeQuery()){if(rs.next())try(Reader r=rs.getCharacterStream(1)){return read(r);}}
   return null;
  }
 }
 static void validate(String css){
  // The length bounds match read: 1 to 524288 characters.
  if(css==null||css.isEmpty()||css.length()>512*1024)throw new IllegalArgumentException("CSS muss zwischen 1 und 524288 Zeichen umfassen");
  // Rejects any backslash, and any case-insensitive match for constructs such as @import, url(,
  // data: or http(s) addresses, or angle brackets; one match anywhere, even inside a CSS comment,
  // rejects the whole text.
  if(css.indexOf('\\')>=0||Pattern.compile("(?i)@import\\b|url\\s*\\(|image-set\\s*\\(|@font-face\\b|@namespace\\b|expression\\s*\\(|behavior\\s*:|-moz-binding\\s*:|https?://|data:|<|>").matcher(css).find())
   throw new IllegalArgumentException("CSS enthält externe Ressourcen oder nicht erlaubte Inhalte");
  // Only the presence of both braces is checked, not their balance or order.
  if(!css.contains("{")||!css.contains("}"))throw new IllegalArgumentException("CSS-Regeln fehlen");
 }
}
