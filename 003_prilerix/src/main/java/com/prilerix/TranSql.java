/*
 * Builds the vendor-dependent pieces of SQL that the endpoints share, and writes the IDOC status
 * row they both use. The two boolean flags, handed through unchanged by each caller, choose
 * between SQL Server and Oracle spellings for schema, timestamp function and sequence syntax.
 * insertIdocStatus draws an id with nextSequenceValue and then inserts on the same connection, so
 * both steps join whatever transaction the caller has open.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Small SQL helpers shared by the interface endpoints.
 */
final class TranSql {

    private TranSql() {}

    /**
     * Only Oracle maps to tran; any other vendor, SQL Server included, gets xtran.
     */
    static String schema(boolean isOracle) {
        return isOracle ? "tran" : "xtran";
    }

    /**
     * Returns the SQL timestamp expression for the target database.
     */
    static String timestamp(boolean isMSSQL) {
        // Any vendor other than SQL Server, Oracle included, gets SYSDATE.
        return isMSSQL ? "GETDATE()" : "SYSDATE";
    }

    /**
     * Reads the next value from the vendor-specific sequence.
     */
    static long nextSequenceValue(
            Connection conn,
            boolean isMSSQL,
            boolean isOracle,
            String mssqlSequence,
            String oracleSequence) throws SQLException {
        String sql = isMSSQL
                ? "SELECT NEXT VALUE FOR " + mssqlSequence
                : "SELECT " + oracleSequence + ".NEXTVAL FROM DUAL";

        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            // A query that yields no row becomes an SQLException, whose message names the Oracle
            // sequence when isOracle is set and the SQL Server one otherwise.
            if (!rs.next()) {
                throw new SQLException("No value returned for sequence "
                        + (isOracle ? oracleSequence : mssqlSequence));
            }
            return rs.getLong(1);
        }
    }

    /**
     * Inserts a new interface status row and returns its generated status id.
     */
    static long insertIdocStatus(
            Connection conn,
            boolean isMSSQL,
            boolean isOracle,
            int interfaceNo) throws SQLException {
        long idocId = nextSequenceValue(
                conn,
                isMSSQL,
                isOracle,
                "Xtran.seq_tranidocstatus",
                "tran.seq_tranidocstatus");

        String schema = schema(isOracle);
        // interfaceNo goes into content_type, SOURCE, ewstatus and errorcode are fixed at 0, 1 and
        // 0, and both date columns come from the database clock.
        String sql = "INSERT INTO " + schema + ".tran_idocstatus "
                + "(ID, content_type, SOURCE, ewstatus, DATE_CREATION, STAMP, errorcode) "
                + "VALUES (?, ?, 0, 1, " + timestamp(isMSSQL) + ", " + timestamp(isMSSQL) + ", 0)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, idocId);
            ps.setInt(2, interfaceNo);
            ps.executeUpdate();
        }
        return idocId;
    }
}
