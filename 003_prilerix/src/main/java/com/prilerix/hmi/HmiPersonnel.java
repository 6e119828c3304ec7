/*
 * Links HMI logins to rows in BDE.PERS_STAMM and records that link in HMI_APP_LOGIN_PERSON.
 * PERS_IDs are compared only after normalizeId turns them into canonical digit strings. Lookups by
 * id or login produce a Person holding the id and trimmed login. After authentication,
 * bindAuthenticatedLogin resolves the login, and ensureMapping checks or creates the stored link.
 * Lookup failures are logged there and are not passed to the caller.
 */
package com.prilerix.hmi;

import com.prilerix.DBService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Strict mapping between HMI logins and BDE.PERS_STAMM. */
final class HmiPersonnel {
    private static final Logger LOG=Logger.getLogger(HmiPersonnel.class.getName());
    /**
     * Person lookups use this data source, while ensureMapping writes through whichever connection
     * the caller passes.
     */
    private static final DBService MES=new DBService("dsMesMiiNJTA");
    private HmiPersonnel(){}

    /**
     * Trims the input and accepts 1 to 19 digits. toPlainString drops leading zeros, so " 007 "
     * becomes "7", which lets ids stored with different padding compare equal. Null or non-digit
     * input throws IllegalArgumentException.
     */
    static String normalizeId(String supplied){if(supplied==null||!supplied.trim().matches("[0-9]{1,19}"))throw new IllegalArgumentException("PERS_ID muss eine numerische ID mit maximal 19 Stellen sein");return new BigDecimal(supplied.trim()).toPlainString();}

    /**
     * A null BDE_USERID becomes "", which requireMatchingLogin rejects and ensureMapping skips.
     */
    static final class Person{final String id;final String login;Person(ResultSet rs)throws SQLException{BigDecimal n=rs.getBigDecimal("PERS_ID");if(n==null)throw new SQLException("PERS_ID fehlt in BDE.PERS_STAMM");id=n.toPlainString();String l=rs.getString("BDE_USERID");login=l==null?"":l.trim();}}

    /**
     * An unknown id throws IllegalArgumentException rather than returning null, unlike byLogin.
     */
    static Person byId(String supplied)throws SQLException{String id=normalizeId(supplied);try(Connection c=MES.getConnection();PreparedStatement q=c.prepareStatement("SELECT PERS_ID, BDE_USERID FROM BDE.PERS_STAMM WHERE PERS_ID=?")){q.setBigDecimal(1,new BigDecimal(id));try(ResultSet rs=q.executeQuery()){if(!rs.next())throw new IllegalArgumentException("PERS_ID nicht in BDE.PERS_STAMM vorhanden");return new Person(rs);}}}

    /**
     * Invalid input or no match returns null. The match ignores case. A second matching row
     * throws, because the login would map to more than one person.
     */
    static Person byLogin(String login)throws SQLException{if(login==null||!login.matches("[A-Za-z0-9_.@-]{1,120}"))return null;try(Connection c=MES.getConnection();PreparedStatement q=c.prepareStatement("SELECT PERS_ID, BDE_USERID FROM BDE.PERS_STAMM WHERE UPPER(BDE_USERID)=?")){q.setString(1,login.toUpperCase(Locale.ROOT));try(ResultSet rs=q.executeQuery()){if(!rs.next())return null;Person p=new Person(rs);if(rs.next())throw new SQLException("BDE_USERID ist nicht eindeutig");return p;}}}

    /**
     * The comparison ignores case, and an empty stored login never matches.
     */
    static void requireMatchingLogin(Person p,String login){if(p.login.isEmpty()||login==null||!p.login.equalsIgnoreCase(login))throw new IllegalArgumentException("IMSAPI-Login passt nicht zu BDE.PERS_STAMM.BDE_USERID");}

    /**
     * An existing mapping must point to the same PERS_ID, or an SQLException is thrown. If the
     * insert fails, the row is read again and accepted when it now holds the same id; otherwise
     * the original insert error is rethrown.
     */
    static void ensureMapping(Connection c,Person p)throws SQLException{if(p.login.isEmpty())return;String schema=HmiDb.schemaPrefix();try(PreparedStatement q=c.prepareStatement("SELECT PERS_ID FROM "+schema+"HMI_APP_LOGIN_PERSON WHERE UPPER(LOGIN_ID)=?")){q.setString(1,p.login.toUpperCase(Locale.ROOT));try(ResultSet rs=q.executeQuery()){if(rs.next()){if(!p.id.equals(normalizeId(rs.getString(1))))throw new SQLException("Bestehende Login-Zuordnung stimmt nicht mit BDE_USERID überein");return;}}}try(PreparedStatement ins=c.prepareStatement("INSERT INTO "+schema+"HMI_APP_LOGIN_PERSON(LOGIN_ID,PERS_ID) VALUES (?,?)")){ins.setString(1,p.login);ins.setString(2,p.id);ins.executeUpdate();}catch(SQLException first){try(PreparedStatement q=c.prepareStatement("SELECT PERS_ID FROM "+schema+"HMI_APP_LOGIN_PERSON WHERE UPPER(LOGIN_ID)=?")){q.setString(1,p.login.toUpperCase(Locale.ROOT));try(ResultSet rs=q.executeQuery()){if(rs.next()&&p.id.equals(normalizeId(rs.getString(1))))return;}throw first;}}}

    /**
     * Does nothing until the schema bootstrap reports ready, or when no person has this login.
     * Errors are only logged, so login goes on without the mapping.
     */
    static void bindAuthenticatedLogin(String login){if(!HmiSchemaBootstrap.isReady())return;try{Person p=byLogin(login);if(p==null)return;try(Connection c=HmiDb.open()){ensureMapping(c,p);}}catch(SQLException|IllegalArgumentException ex){LOG.log(Level.WARNING,"HMI BDE_USERID / PERS_ID lookup failed (roles not elevated)",ex);}}
}
