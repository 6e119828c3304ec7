/*
 * Creates the HMI tables on an Oracle or SQL Server connection when the servlet context starts,
 * adds one column that may be missing, and publishes the result through static status fields that
 * other classes read. contextInitialized runs a fixed sequence of phases under one lock. It opens
 * a connection, detects the dialect, checks or creates the schema, creates each absent table with
 * dialect-specific types, seeds the GLOBAL bootstrap row, verifies the layout key, records schema
 * version 8, then runs the initial-admin step. On failure it turns the phase it reached into a
 * failure code and arms HmiSchemaRecovery, whose code lets retryInitialization rerun the same
 * sequence.
 */
package com.prilerix.hmi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Startup gate for the HMI subsystem: every CUST.HMI_APP_* table is created
 * and verified before the HMI endpoints become usable.
 *
 * HMI_APP_LAYOUT uses the composite PRIMARY KEY (USER_ID, PAGE_ID,
 * STATION_ID). A version-1 table (no STATION_ID, or a primary key without it)
 * is REJECTED here and needs the documented v1 to v2 migration.
 *
 * Schema installer: every CREATE uses a schema-qualified name
 * (CUST.HMI_APP_* / cust.HMI_APP_*) so no default schema is required. The
 * Oracle schema "CUST" is provisioned manually by a DBA; its absence is
 * detected and surfaced with a precise error. On SQL Server the "cust" schema
 * is created if missing. Idempotent; concurrent starts are serialised by a
 * process-local lock plus the winner-only INSERT of the GLOBAL bootstrap row.
 */
public final class HmiSchemaBootstrap implements ServletContextListener {

    private static final Logger LOG = Logger.getLogger(HmiSchemaBootstrap.class.getName());
    /**
     * Serialises a start and any retries within this JVM. Races between separate processes are
     * handled by re-checking after each failed CREATE, ALTER or INSERT.
     */
    private static final Object START_LOCK = new Object();
    // Status fields are volatile so they can be read without taking the start lock.
    private static volatile boolean ready = false;
    private static volatile String state = "Not initialized";
    /**
     * phase names the step in progress, and the failure handler maps it to code. state holds the
     * readable summary that is logged.
     */
    private static volatile String phase = "NOT_STARTED";
    private static volatile String code = "NONE";
    /**
     * Separates a failed connection open from later failures. The catch block reads it to choose
     * POOL_CONNECTION_FAILED.
     */
    private static volatile boolean poolConnected = false;
    private static volatile String databaseKind = "UNKNOWN";

    /**
     * Package-private reads of the volatile status fields, so the recovery endpoint can check them
     * without waiting for a start that holds the lock.
     */
    static boolean isReady() { return ready; }
    static String state() { return state; }
    static String phase() { return phase; }
    static String failureCode() { return code; }
    static boolean poolConnected() { return poolConnected; }
    static String databaseKind() { return databaseKind; }

    /**
     * Reruns the full start sequence on a new instance. null is passed because contextInitialized
     * never reads its event, and all status is static, so the new instance updates the same
     * fields.
     */
    static void retryInitialization() {
        new HmiSchemaBootstrap().contextInitialized(null);
    }

    @Override
    public void contextInitialized(ServletContextEvent e) {
        // Every field is reset first so a retry never reports an earlier attempt's outcome. code
        // must start as NONE because the catch block only derives a code when none was set
        // beforehand.
        synchronized (START_LOCK) {
            ready = false;
            poolConnected = false;
            databaseKind = "UNKNOWN";
            code = "NONE";
            phase = "DATASOURCE_LOOKUP";
            // This one connection is used by every step below, including the initial-admin step.
            // Try-with-resources closes it on success and on failure.
            try (Connection c = HmiDb.open()) {
                poolConnected = true;
                phase = "DATABASE_DETECTION";
                // The product name is lower-cased with Locale.ROOT, so "Microsoft SQL Server"
                // becomes "microsoft sql server" and matches the sql server test. Any product
                // matching neither test is rejected.
                String p = c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
                boolean oracle = p.contains("oracle");
                boolean sqlServer = p.contains("microsoft sql server") || p.contains("sql server");
                if (!oracle && !sqlServer) {
                    // Set before throwing so the catch block keeps UNSUPPORTED_DATABASE instead of
                    // deriving DATABASE_ERROR from the phase.
                    code = "UNSUPPORTED_DATABASE";
                    throw new SQLException("Unsupported dsCustNJTA database: " + p);
                }
                databaseKind = oracle ? "ORACLE" : "SQL_SERVER";
                phase = "SCHEMA_CHECK";
                // SQL Server creates the cust schema itself, but Oracle only checks for the CUST
                // user. A missing Oracle schema therefore fails in SCHEMA_CHECK and is classed
                // SCHEMA_SETUP_FAILED.
                if (sqlServer) {
                    createSqlServerSchema(c);
                } else {
                    assertOracleSchemaExists(c);
                }
                // From here a failure while creating a table, adding the column or seeding the
                // bootstrap row maps to SCHEMA_SETUP_FAILED.
                phase = "SCHEMA_INITIALIZATION";

        // Fully schema-qualified names; no default schema required.
        final String t = oracle ? "CUST." : "cust.";
        // These dialect types feed every DDL below. For example, vc + "(64)" yields VARCHAR2(64)
        // on Oracle and NVARCHAR(64) on SQL Server, and num yields NUMBER(10) or INT.
        final String clob = oracle ? "CLOB" : "NVARCHAR(MAX)";
        final String vc = oracle ? "VARCHAR2" : "NVARCHAR";
        final String num = oracle ? "NUMBER(10)" : "INT";

        // createIfMissing only creates a table that is absent. An existing table keeps its
        // columns, so editing a column list here does not change an installed database.
        createIfMissing(c, "HMI_APP_PAGE", "CREATE TABLE " + t + "HMI_APP_PAGE (ID " + vc
                + "(64) NOT NULL PRIMARY KEY, PAGE_KEY " + vc + "(120) NOT NULL UNIQUE, TITLE " + vc
                + "(255) NOT NULL, MENU_GROUP " + vc + "(120), PARENT_PAGE_ID " + vc + "(64),"
                + " SORT_ORDER " + num + " DEFAULT 0 NOT NULL, ENABLED " + num + " DEFAULT 1 NOT NULL)");
        // Runs only after HMI_APP_PAGE is known to exist. A table just created above already has
        // the column, so the ALTER only runs against a pre-existing table that lacks it.
        addParentPageColumnIfMissing(c, oracle);
        final String ts = oracle ? "TIMESTAMP" : "DATETIME2";
        final String now = oracle ? "SYSTIMESTAMP" : "SYSUTCDATETIME()";
        createIfMissing(c, "HMI_APP_TEMPLATE", "CREATE TABLE " + t + "HMI_APP_TEMPLATE (ID " + vc
                + "(64) NOT NULL PRIMARY KEY, PAGE_ID " + vc + "(64) NOT NULL, VERSION_NO " + num
                + " NOT NULL, STATUS " + vc + "(20) NOT NULL, LAYOUT_JSON " + clob + " NOT NULL,"
                + " UPDATED_BY " + vc + "(255), UPDATED_AT " + ts + " DEFAULT " + now + " NOT NULL)");
        createIfMissing(c, "HMI_APP_ASSIGNMENT", "CREATE TABLE " + t + "HMI_APP_ASSIGNMENT (ID " + vc
                + "(64) NOT NULL PRIMARY KEY, PAGE_ID " + vc + "(64) NOT NULL, SCOPE_TYPE " + vc
                + "(20) NOT NULL, SCOPE_ID " + vc + "(255) NOT NULL, TEMPLATE_ID " + vc
                + "(64) NOT NULL, PRIORITY " + num + " DEFAULT 0 NOT NULL)");
        // STATION_ID defaults to '*', so a row written without a station still fills the third key
        // column. verifyLayoutStationKey later rejects a table whose key lacks this column.
        createIfMissing(c, "HMI_APP_LAYOUT", "CREATE TABLE " + t + "HMI_APP_LAYOUT (USER_ID " + vc
                + "(255) NOT NULL, PAGE_ID " + vc + "(64) NOT NULL, STATION_ID " + vc
                + "(120) DEFAULT '*' NOT NULL, BASE_TEMPLATE_ID " + vc + "(64), OVERRIDES_JSON " + clob
                + " NOT NULL, UPDATED_AT " + ts + " DEFAULT " + now + " NOT NULL,"
                + " PRIMARY KEY (USER_ID, PAGE_ID, STATION_ID))");
        createIfMissing(c, "HMI_APP_PREF", "CREATE TABLE " + t + "HMI_APP_PREF (SCOPE_TYPE " + vc
                + "(20) NOT NULL, SCOPE_ID " + vc + "(255) NOT NULL, PREFS_JSON " + clob
                + " NOT NULL, UPDATED_AT " + ts + " DEFAULT " + now + " NOT NULL,"
                + " PRIMARY KEY (SCOPE_TYPE, SCOPE_ID))");
        createIfMissing(c, "HMI_APP_GROUP_MEMBER", "CREATE TABLE " + t + "HMI_APP_GROUP_MEMBER (USER_ID " + vc
                + "(255) NOT NULL, GROUP_ID " + vc + "(120) NOT NULL, PRIMARY KEY (USER_ID, GROUP_ID))");
        createIfMissing(c, "HMI_APP_AUDIT", "CREATE TABLE " + t + "HMI_APP_AUDIT (ID " + vc
                + "(64) NOT NULL PRIMARY KEY, ACTOR " + vc + "(255) NOT NULL, ACTION_NAME " + vc
                + "(120) NOT NULL, ENTITY_ID " + vc + "(255), DETAILS " + vc
                + "(1000), CREATED_AT " + ts + " DEFAULT " + now + " NOT NULL)");
        // CSS revision history.
        createIfMissing(c, "HMI_APP_CSS_REVISION", "CREATE TABLE " + t + "HMI_APP_CSS_REVISION (ID " + vc
                + "(64) NOT NULL PRIMARY KEY, VERSION_NO " + num + " NOT NULL UNIQUE, STATUS " + vc
                + "(20) NOT NULL, CSS_CONTENT " + clob + " NOT NULL, UPDATED_BY " + vc
                + "(255), UPDATED_AT " + ts + " DEFAULT " + now + " NOT NULL)");
        // The binary column type is used only by HMI_APP_ASSET below.
        final String blob = oracle ? "BLOB" : "VARBINARY(MAX)";

        // ---- Database roles / groups / person mapping ----
        createIfMissing(c, "HMI_APP_ROLE", "CREATE TABLE " + t + "HMI_APP_ROLE (ROLE_KEY " + vc
                + "(120) NOT NULL PRIMARY KEY, DESCRIPTION " + vc + "(255))");
        createIfMissing(c, "HMI_APP_GROUP_DEF", "CREATE TABLE " + t + "HMI_APP_GROUP_DEF (GROUP_KEY " + vc
                + "(120) NOT NULL PRIMARY KEY, DESCRIPTION " + vc + "(255))");
        createIfMissing(c, "HMI_APP_GROUP_ROLE", "CREATE TABLE " + t + "HMI_APP_GROUP_ROLE (GROUP_KEY " + vc
                + "(120) NOT NULL, ROLE_KEY " + vc + "(120) NOT NULL, PRIMARY KEY (GROUP_KEY,ROLE_KEY))");
        createIfMissing(c, "HMI_APP_PERSON_ROLE", "CREATE TABLE " + t + "HMI_APP_PERSON_ROLE (PERS_ID " + vc
                + "(120) NOT NULL, ROLE_KEY " + vc + "(120) NOT NULL, PRIMARY KEY (PERS_ID,ROLE_KEY))");
        createIfMissing(c, "HMI_APP_PERSON_GROUP", "CREATE TABLE " + t + "HMI_APP_PERSON_GROUP (PERS_ID " + vc
                + "(120) NOT NULL, GROUP_KEY " + vc + "(120) NOT NULL, PRIMARY KEY (PERS_ID,GROUP_KEY))");
        createIfMissing(c, "HMI_APP_LOGIN_PERSON", "CREATE TABLE " + t + "HMI_APP_LOGIN_PERSON (LOGIN_ID " + vc
                + "(255) NOT NULL PRIMARY KEY, PERS_ID " + vc + "(120) NOT NULL)");
        createIfMissing(c, "HMI_APP_BOOTSTRAP", "CREATE TABLE " + t + "HMI_APP_BOOTSTRAP (ID " + vc
                + "(24) NOT NULL PRIMARY KEY, CLAIMED_BY " + vc + "(255), CLAIMED_AT " + ts + ")");
        // Seeds the single GLOBAL row when it is absent. If two instances both see it missing, the
        // second INSERT fails on the primary key. That failure is swallowed only when the re-query
        // then finds the row, so any other insert error still aborts startup.
        try (PreparedStatement ps = c.prepareStatement("SELECT ID FROM " + t
                + "HMI_APP_BOOTSTRAP WHERE ID='GLOBAL'"); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) try (PreparedStatement ins = c.prepareStatement("INSERT INTO " + t
                    + "HMI_APP_BOOTSTRAP(ID) VALUES ('GLOBAL')")) {
                try { ins.executeUpdate(); } catch (SQLException ex) {
                    // A concurrent instance may have inserted the GLOBAL row;
                    // fail only if the row is still missing.
                    try (PreparedStatement chk = c.prepareStatement("SELECT ID FROM " + t
                            + "HMI_APP_BOOTSTRAP WHERE ID='GLOBAL'"); ResultSet r2 = chk.executeQuery()) {
                        if (!r2.next()) throw ex;
                    }
                }
            }
        }
        createIfMissing(c, "HMI_APP_ASSET", "CREATE TABLE " + t + "HMI_APP_ASSET (ID " + vc
                + "(64) NOT NULL PRIMARY KEY, ORIGINAL_NAME " + vc + "(255) NOT NULL, MIME_TYPE " + vc
                + "(80) NOT NULL, CONTENT " + blob + " NOT NULL, CONTENT_SIZE " + num + " NOT NULL,"
                + " UPDATED_BY " + vc + "(255) NOT NULL)");
        // The UNIQUE(PAGE_ID,WIDGET_ID,REV_NO) constraint makes the database reject a second
        // revision with the same number for one widget on one page.
        createIfMissing(c, "HMI_APP_WIDGET_REVISION", "CREATE TABLE " + t + "HMI_APP_WIDGET_REVISION (ID " + vc
                + "(64) NOT NULL PRIMARY KEY, PAGE_ID " + vc + "(64) NOT NULL, WIDGET_ID " + vc
                + "(120) NOT NULL, REV_NO " + num + " NOT NULL, TEMPLATE_ID " + vc
                + "(64) NOT NULL, WIDGET_JSON " + clob + " NOT NULL, NOTES " + vc
                + "(500), AUTHOR " + vc + "(255) NOT NULL, CREATED_AT " + ts + " NOT NULL,"
                + " UNIQUE(PAGE_ID,WIDGET_ID,REV_NO))");
        createIfMissing(c, "HMI_APP_WIDGET_LOCK", "CREATE TABLE " + t + "HMI_APP_WIDGET_LOCK (LOCK_KEY " + vc
                + "(200) NOT NULL PRIMARY KEY, PAGE_ID " + vc + "(64) NOT NULL, WIDGET_ID " + vc
                + "(120) NOT NULL, TEMPLATE_ID " + vc + "(64) NOT NULL, OWNER_ID " + vc
                + "(255) NOT NULL, LOCK_TOKEN " + vc + "(64) NOT NULL, EXPIRES_AT " + ts + " NOT NULL)");

        // Schema-version marker.
        createIfMissing(c, "HMI_APP_SCHEMA_VERSION", "CREATE TABLE " + t + "HMI_APP_SCHEMA_VERSION ("
                + "VERSION_NO " + num + " NOT NULL PRIMARY KEY, INSTALLED_AT " + ts + " DEFAULT " + now
                + " NOT NULL)");

        // Verify the v2 layout contract: STATION_ID exists and is part of
        // the composite primary key.
        phase = "SCHEMA_VERIFICATION";
        // Runs after all creates, so a layout table created in this run always passes. It only
        // fails for a pre-existing table, and because the phase is SCHEMA_VERIFICATION that
        // failure becomes SCHEMA_MIGRATION_REQUIRED.
        verifyLayoutStationKey(c, oracle);
        // Switched back so that a failure while recording the version maps to SCHEMA_SETUP_FAILED
        // rather than the migration code.
        phase = "SCHEMA_INITIALIZATION";
        // Records version 8 once, using the same insert-then-recheck pattern as the bootstrap row.
        // The catch is attached to the statement block, so a failing prepare is re-checked too.
        try (PreparedStatement ps = c.prepareStatement("SELECT VERSION_NO FROM " + t
                + "HMI_APP_SCHEMA_VERSION WHERE VERSION_NO = 8"); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) try (PreparedStatement ins = c.prepareStatement("INSERT INTO " + t
                    + "HMI_APP_SCHEMA_VERSION(VERSION_NO) VALUES (8)")) {
                ins.executeUpdate();
            } catch (SQLException ex) {
                try (PreparedStatement chk = c.prepareStatement("SELECT VERSION_NO FROM " + t
                        + "HMI_APP_SCHEMA_VERSION WHERE VERSION_NO = 8"); ResultSet r2 = chk.executeQuery()) {
                    if (!r2.next()) throw ex;
                }
            }
        }
                phase = "INITIAL_ADMIN";
                // The detected dialect is handed to HmiDb before the initial-admin step runs on
                // the same connection.
                HmiDb.useDatabase(oracle);
                HmiInitialAdmin.initialize(c);
                // ready becomes true only after every step has returned. The recovery secret is
                // then discarded, so an old code no longer authorises retries.
                ready = true;
                HmiSchemaRecovery.clear();
                phase = "READY";
                code = "NONE";
                // Example for SQL Server: "Initialized: microsoft sql server, schema cust, version
                // 8".
                state = "Initialized: " + p + ", schema " + (oracle ? "CUST" : "cust") + ", version 8";
                LOG.info("HMI " + state);
            } catch (Exception ex) {
                ready = false;
                // Derives code from how far the run got. No connection gives
                // POOL_CONNECTION_FAILED, and a failed layout check gives
                // SCHEMA_MIGRATION_REQUIRED. Schema, table or version failures give
                // SCHEMA_SETUP_FAILED, and detection or initial-admin errors give DATABASE_ERROR.
                if ("NONE".equals(code)) {
                    if (!poolConnected) code = "POOL_CONNECTION_FAILED";
                    else if ("SCHEMA_VERIFICATION".equals(phase)) code = "SCHEMA_MIGRATION_REQUIRED";
                    else if ("SCHEMA_INITIALIZATION".equals(phase) || "SCHEMA_CHECK".equals(phase))
                        code = "SCHEMA_SETUP_FAILED";
                    else code = "DATABASE_ERROR";
                }
                state = "Database initialization failed; inspect GlassFish logs";
                // Arms recovery. Repeated failures keep the first recovery code, because
                // enableAfterFailure returns early while a secret exists.
                HmiSchemaRecovery.enableAfterFailure();
                LOG.log(Level.SEVERE, "HMI schema initialization FAILED [" + code + ", phase="
                        + phase + "]; HMI endpoints remain unavailable", ex);
            }
        }
    }

    /**
     * Asks the metadata for the column under the schema name as given and then upper-cased. For
     * SQL Server both cust and CUST are tried; for Oracle the same CUST lookup simply runs twice.
     */
    private boolean pageParentColumnExists(Connection c, boolean oracle) throws SQLException {
        DatabaseMetaData m = c.getMetaData();
        String s = oracle ? "CUST" : "cust";
        try (ResultSet r = m.getColumns(null, s, "HMI_APP_PAGE", "PARENT_PAGE_ID")) {
            if (r.next()) return true;
        }
        try (ResultSet r = m.getColumns(null, s.toUpperCase(Locale.ROOT), "HMI_APP_PAGE",
                "PARENT_PAGE_ID")) {
            return r.next();
        }
    }

    private void addParentPageColumnIfMissing(Connection c, boolean oracle) throws SQLException {
        if (pageParentColumnExists(c, oracle)) return;
        String ddl = oracle ? "ALTER TABLE CUST.HMI_APP_PAGE ADD (PARENT_PAGE_ID VARCHAR2(64))"
                : "ALTER TABLE cust.HMI_APP_PAGE ADD PARENT_PAGE_ID NVARCHAR(64) NULL";
        try (Statement st = c.createStatement()) {
            st.execute(ddl);
            LOG.info("HMI schema: added HMI_APP_PAGE.PARENT_PAGE_ID");
        } catch (SQLException ex) {
            // If the ALTER fails, for example because another instance added the column first, the
            // error is rethrown only when the column is still absent.
            if (!pageParentColumnExists(c, oracle)) throw ex;
        }
    }

    /**
     * Makes two checks: STATION_ID must exist as a column, and the primary key must include
     * USER_ID, PAGE_ID and STATION_ID, compared case-insensitively. Extra key columns are not
     * rejected. A v1 key of (USER_ID, PAGE_ID) leaves hasStation false and throws.
     */
    private void verifyLayoutStationKey(Connection c, boolean oracle) throws SQLException {
        DatabaseMetaData m = c.getMetaData();
        String schema = oracle ? "CUST" : "cust";
        boolean hasStation = false, hasUser = false, hasPage = false;
        try (ResultSet rs = m.getColumns(null, schema, "HMI_APP_LAYOUT", "STATION_ID")) {
            if (!rs.next()) throw new SQLException("HMI schema v1 layout detected (STATION_ID missing); apply documented v1 to v2 migration");
        }
        try (ResultSet rs = m.getPrimaryKeys(null, schema, "HMI_APP_LAYOUT")) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME");
                hasStation |= "STATION_ID".equalsIgnoreCase(col);
                hasUser |= "USER_ID".equalsIgnoreCase(col);
                hasPage |= "PAGE_ID".equalsIgnoreCase(col);
            }
        }
        if (!hasStation || !hasUser || !hasPage) throw new SQLException("HMI_APP_LAYOUT requires composite primary key USER_ID, PAGE_ID, STATION_ID; apply documented v1 to v2 migration");
    }

    private void createSqlServerSchema(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // IF NOT EXISTS makes this a no-op when cust already exists. CREATE SCHEMA is wrapped
            // in EXEC because SQL Server requires it to be the only statement in its batch.
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.schemas WHERE name = 'cust') EXEC('CREATE SCHEMA cust')");
        }
    }

    /**
     * Only checks that a user named CUST appears in ALL_USERS; this method never creates the
     * schema.
     */
    private void assertOracleSchemaExists(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM ALL_USERS WHERE USERNAME = 'CUST'");
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) throw new SQLException("Oracle schema CUST does not exist. Provision it first using DBA privileges.");
        }
    }

    /**
     * Checks, creates, and re-checks after a failed DDL. The error propagates only if the table is
     * still absent, so losing a creation race to another instance does not abort startup.
     */
    private void createIfMissing(Connection c, String table, String ddl) throws SQLException {
        if (exists(c, table)) return;
        try (Statement st = c.createStatement()) {
            st.execute(ddl);
            LOG.info("Created HMI table CUST." + table);
        } catch (SQLException e) {
            // A concurrent instance may have created it between check and DDL.
            if (!exists(c, table)) throw e;
        }
    }

    /**
     * Looks under CUST first and then cust, to cover either case of the stored schema name. Only
     * objects of type TABLE count.
     */
    private boolean exists(Connection c, String table) throws SQLException {
        DatabaseMetaData m = c.getMetaData();
        try (ResultSet rs = m.getTables(null, "CUST", table, new String[]{"TABLE"})) {
            if (rs.next()) return true;
        }
        try (ResultSet rs = m.getTables(null, "cust", table, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /**
     * Only ready and phase change; code, state and databaseKind keep their last values.
     */
    @Override
    public void contextDestroyed(ServletContextEvent e) {
        ready = false;
        phase = "STOPPED";
    }
}
