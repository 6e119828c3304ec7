/*
 * Holds the shared data source for HMI tables and the schema prefix put before their names;
 * useDatabase picks the prefix case, and isOracle reads the choice back from it.
 */
package com.prilerix.hmi;

import com.prilerix.DBService;

import java.sql.Connection;
import java.sql.SQLException;

/** Database access and schema prefix for the HMI tables. */
final class HmiDb {
    private static final DBService SERVICE = new DBService("dsCustNJTA");
    /**
     * Volatile so request threads see the value set by useDatabase.
     */
    private static volatile String schemaPrefix = "CUST.";
    static void useDatabase(boolean oracle) { schemaPrefix = oracle ? "CUST." : "cust."; }
    static String schemaPrefix() { return schemaPrefix; }
    static boolean isOracle() { return "CUST.".equals(schemaPrefix); }
    private HmiDb() {}
    static Connection open() throws SQLException { return SERVICE.getConnection(); }
}
