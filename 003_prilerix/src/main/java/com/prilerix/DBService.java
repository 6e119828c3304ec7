/*
 * Runs SQL against a DataSource that is looked up by its JNDI name on every connection request,
 * and offers two result styles. dbConnect returns a JSON envelope string with errorCode,
 * errorMessage and data, and never throws. The row methods return lists of maps and rethrow
 * SQLException. Both styles fill rows through a processResultSet overload that keys each column by
 * its lower-cased label. getConnection is public so callers can prepare their own statements and
 * hand them to preparedDbConnectAndGetRows, while keeping ownership of the connection and
 * statement.
 */
package com.prilerix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBService {

    private static final Logger LOGGER = Logger.getLogger(DBService.class.getName());

    // JNDI DataSource name
    private String dataSourceName;

    // Constructor with configurable JNDI name
    public DBService(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Executes a query: selects return JSON, updates/inserts/deletes return affected rows count.
     */
    public String dbConnect(String query) {
        // The connection and statement close as soon as either branch returns, so both helpers
        // read the whole result into JSON text before returning.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // Only text whose trimmed, lower-cased form starts with "select" counts, e.g. "
            // SELECT id FROM t" goes to executeSelect; every other statement goes to
            // executeUpdate.
            if (isSelectQuery(query)) {
                return executeSelect(statement, query);
            } else {
                return executeUpdate(statement, query);
            }

        } catch (SQLException e) {
            // Lookup, connect and execution failures all become an envelope with errorCode -999
            // instead of an exception, so callers must check errorCode.
            return handleSQLException("SQL error", e);
        }
    }


    public List<Map<String, Object>> dbConnectAndGetRows(String query) throws SQLException {
        List<Map<String,Object>> results = new ArrayList<>();
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {

            processResultSet(rs, results);

        } catch (SQLException sqle) {
            LOGGER.log(Level.SEVERE, "SQL error in dbConnectAndGetRows", sqle);
            // The failure is logged here and still rethrown, so callers see the original
            // SQLException.
            throw sqle;  // let the caller decide what to do
        }
        return results;
    }

    public List<Map<String, Object>> preparedDbConnectAndGetRows(PreparedStatement ps) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();

        // Only the result set is closed here; the statement and its connection stay open and must
        // be closed by whoever created them.
        try (ResultSet rs = ps.executeQuery()) {
            processResultSet(rs, results);
        } catch (SQLException sqle) {
            LOGGER.log(Level.SEVERE, "SQL error in dbConnectAndGetRows(PreparedStatement)", sqle);
            throw sqle;
        }
        return results;
    }


    /**
     * Executes a SELECT query and returns result as a JSON string.
     */
    private String executeSelect(Statement statement, String query) throws SQLException {
        JSONArray rows = new JSONArray();

        try (ResultSet rs = statement.executeQuery(query)) {
            processResultSet(rs, rows);
        }

        // The rows array is serialized to a string first, so the data field holds JSON text rather
        // than a nested array.
        return getJsonResponse("0", "Success", rows.toString());
    }

    /**
     * Executes an update query (INSERT, UPDATE, DELETE) and returns affected row count as JSON.
     */
    private String executeUpdate(Statement statement, String query) throws SQLException {
        // For a statement touching 3 rows, data becomes the text ["Result",3] with errorMessage
        // Done.
        int resultCount = statement.executeUpdate(query);
        JSONArray updateResult = new JSONArray();
        updateResult.put("Result");
        updateResult.put(resultCount);

        return getJsonResponse("0", "Done", updateResult.toString());
    }

    /**
     * Processes the ResultSet and populates the JSONArray with column labels as keys.
     */
    private void processResultSet(ResultSet rs, JSONArray rows) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        while (rs.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= columnCount; i++) {
                // org.json drops a key whose value is null, so a SQL NULL column is absent from
                // the row object; a repeated label overwrites the earlier column.
                row.put(metaData.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.put(row);
        }
    }

    private void processResultSet(ResultSet rs, List<Map<String, Object>> results) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        while (rs.next()) {
            Map<String, Object> rowMap = new HashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                // Unlike the JSON overload, a SQL NULL is kept as a key with a null value; the
                // HashMap keeps no column order.
                rowMap.put(metaData.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            results.add(rowMap);
        }
    }


    /**
     * Determines if the SQL query is a SELECT statement.
     */
    private boolean isSelectQuery(String query) {
        // A null query is treated as a non-select and reaches executeUpdate.
        return query != null && query.trim().toLowerCase().startsWith("select");
    }

    /**
     * Handles SQLException and returns a standardized error JSON response.
     */
    private String handleSQLException(String message, SQLException e) {
        LOGGER.log(Level.SEVERE, message + ": " + e.getMessage(), e);
        // The data field carries the driver's message text, and the log entry keeps the full stack
        // trace.
        return getJsonResponse("-999", message, e.getMessage());
    }

    /**
     * Retrieves the database product name.
     */
    public String getDatabaseProductName() throws SQLException {
        try (Connection connection = getConnection()) {
            return connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            // The returned envelope is discarded; the call serves only to log before the rethrow.
            handleSQLException("Database error", e);
            throw e;
        }
    }

    private DataSource lookupDataSource(String dataSourceName) throws NamingException {
        // A new context is created on each call and closed in finally even when the lookup fails.
        InitialContext ctx = new InitialContext();
        try {
            return (DataSource) ctx.lookup(dataSourceName);
        } finally {
            ctx.close();
        }
    }

    /**
     * Gets a DB connection using JNDI DataSource.
     */
    public Connection getConnection() throws SQLException {
        try {
            // Lookup the DataSource dynamically
            DataSource ds = lookupDataSource(dataSourceName);
            // The caller owns the returned connection and must close it.
            return ds.getConnection();
        } catch (NamingException ne) {
            // Wrap NamingException as SQLException
            throw new SQLException("JNDI NamingException occurred while getting connection", ne);
        }
    }

    /**
     * Helper to create a standard JSON response.
     */
    private String getJsonResponse(String errorCode, String errorMessage, String data) {
        // JSONObject does not keep insertion order, so clients must read the three keys by name.
        JSONObject obj = new JSONObject();
        obj.put("errorCode", errorCode);
        obj.put("errorMessage", errorMessage);
        obj.put("data", data);
        return obj.toString();
    }
}
