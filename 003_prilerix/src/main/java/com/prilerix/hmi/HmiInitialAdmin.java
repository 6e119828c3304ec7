/*
 * Guards enrolment of the first hmi-admin with a one-time setup code. initialize clears any
 * earlier code. If the GLOBAL bootstrap row is still unclaimed but an administrator already
 * exists, it marks the row claimed. Otherwise, while the row is unclaimed, it creates a random
 * code, keeps only its SHA-256 digest in memory and writes the code to the server log. required
 * tells the login responses whether setup is pending. claim checks the code and the person, then
 * assigns the role, marks the row claimed and writes an audit entry in one locked transaction, and
 * clears the digest. initialize and claim are synchronized on the class; compare and required read
 * the volatile digest without a lock.
 */
package com.prilerix.hmi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;

/** One-time local credential for enrolling the first authenticated IMSAPI principal. **/
final class HmiInitialAdmin {
    private static final Logger LOG = Logger.getLogger(HmiInitialAdmin.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Null means no setup is pending; the plain code is never kept, only its digest.
     */
    private static volatile byte[] codeDigest;
    private HmiInitialAdmin() {}

    static synchronized void initialize(Connection c) throws SQLException {
        // Cleared first, so a code from an earlier initialize stops working whichever branch
        // follows.
        codeDigest = null;
        // Example: the row is unclaimed and a person already holds hmi-admin, so the row is marked
        // EXISTING_ADMIN and no code is issued.
        if(!claimed(c) && hasAdministrator(c)) {
            try(PreparedStatement p = c.prepareStatement("UPDATE " + HmiDb.schemaPrefix()
                    + "HMI_APP_BOOTSTRAP SET CLAIMED_BY=?,CLAIMED_AT=? WHERE ID='GLOBAL' AND CLAIMED_BY IS NULL")) {
                p.setString(1, "EXISTING_ADMIN"); p.setTimestamp(2, Timestamp.from(Instant.now())); p.executeUpdate();
            }
            return;
        }
        // A missing GLOBAL row also counts as claimed here, so no code is created.
        if(claimed(c)) return;
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        // 32 random bytes give a 43-character unpadded base64url code, well under the
        // 150-character limit in compare.
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        codeDigest = digest(code);
        // The log is the only place the code appears.
        LOG.warning("HMI FIRST ADMIN SETUP CODE (one-time, keep confidential): " + code);
        LOG.warning("HMI: login via IMSAPI, enter PERS_ID and setup code in the HMI first-run dialog. The code is regenerated on redeployment until claimed; never expose server.log publicly.");
    }

    private static byte[] digest(String code) {
        try { return MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)); }
        catch(NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * The volatile field is copied once, so the null check and the comparison use the same digest.
     * Input of 150 characters or more is refused without hashing. MessageDigest.isEqual takes the
     * same time no matter where the digests differ.
     */
    private static boolean compare(String provided) {
        byte[] current = codeDigest;
        return current != null && provided != null && provided.length() < 150
                && MessageDigest.isEqual(current, digest(provided));
    }

    private static boolean claimed(Connection c) throws SQLException {
        try(PreparedStatement ps = c.prepareStatement("SELECT CLAIMED_BY FROM " + HmiDb.schemaPrefix()
                + "HMI_APP_BOOTSTRAP WHERE ID='GLOBAL'"); ResultSet rs = ps.executeQuery()) {
            // Returns true when the row is absent or CLAIMED_BY is set.
            return !rs.next() || rs.getString(1) != null;
        }
    }

    /**
     * An administrator counts if hmi-admin is granted directly to a person or through any group.
     */
    private static boolean hasAdministrator(Connection c) throws SQLException {
        String prefix = HmiDb.schemaPrefix();
        try(PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + prefix
                + "HMI_APP_PERSON_ROLE WHERE ROLE_KEY='hmi-admin'"); ResultSet rs = ps.executeQuery()) {
            if(rs.next() && rs.getLong(1) > 0) return true;
        }
        try(PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + prefix
                + "HMI_APP_PERSON_GROUP PG JOIN " + prefix + "HMI_APP_GROUP_ROLE GR ON PG.GROUP_KEY=GR.GROUP_KEY "
                + "WHERE GR.ROLE_KEY='hmi-admin'"); ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getLong(1) > 0;
        }
    }

    static boolean required() {
        // Answers false without touching the database when the schema is not ready or no code is
        // in memory. Lookup errors also give false.
        if(!HmiSchemaBootstrap.isReady() || codeDigest == null) return false;
        try(Connection c = HmiDb.open()) { return !claimed(c) && !hasAdministrator(c); }
        catch(SQLException e) { LOG.warning("HMI bootstrap state lookup failed; setup denied"); return false; }
    }

    static synchronized void claim(String login, String persId, String code) throws SQLException {
        if(!HmiSchemaBootstrap.isReady()) throw new IllegalStateException("HMI schema not ready");
        // Checks run in order: schema ready, setup code, login format, then a person lookup that
        // must match the login.
        if(!compare(code)) throw new SecurityException("Ungültiger Einrichtungscode");
        if(login == null || login.length() > 120 || !login.matches("[A-Za-z0-9_.@-]+"))
            throw new IllegalArgumentException("Ungültiger IMSAPI-Benutzer");
        HmiPersonnel.Person person = HmiPersonnel.byId(persId);
        HmiPersonnel.requireMatchingLogin(person, login);
        // The id from the person lookup replaces the caller's value for the role row and the audit
        // entry.
        persId = person.id;
        String prefix = HmiDb.schemaPrefix();
        try(Connection c = HmiDb.open()) {
            c.setAutoCommit(false);
            // Any SQLException or runtime failure in this block rolls the whole transaction back
            // and is rethrown.
            try {
                // Locks the bootstrap row until commit, using Oracle FOR UPDATE or SQL Server
                // UPDLOCK/HOLDLOCK. Concurrent claims from several nodes therefore run one after
                // another.
                String lock = HmiDb.isOracle()
                        ? "SELECT CLAIMED_BY FROM CUST.HMI_APP_BOOTSTRAP WHERE ID='GLOBAL' FOR UPDATE"
                        : "SELECT CLAIMED_BY FROM cust.HMI_APP_BOOTSTRAP WITH (UPDLOCK, HOLDLOCK) WHERE ID='GLOBAL'";
                try(PreparedStatement ps = c.prepareStatement(lock); ResultSet rs = ps.executeQuery()) {
                    // The claim state and administrators are checked again under the lock, since
                    // they may have changed after compare passed.
                    if(!rs.next() || rs.getString(1) != null || hasAdministrator(c)) {
                        throw new IllegalStateException("Administrator wurde bereits eingerichtet");
                    }
                }
                HmiPersonnel.ensureMapping(c, person);
                try(PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix
                        + "HMI_APP_PERSON_ROLE(PERS_ID,ROLE_KEY) VALUES (?,'hmi-admin')")) {
                    ps.setString(1, persId); ps.executeUpdate();
                }
                try(PreparedStatement ps = c.prepareStatement("UPDATE " + prefix + "HMI_APP_BOOTSTRAP "
                        + "SET CLAIMED_BY=?,CLAIMED_AT=? WHERE ID='GLOBAL' AND CLAIMED_BY IS NULL")) {
                    ps.setString(1, login); ps.setTimestamp(2, Timestamp.from(Instant.now()));
                    // The guarded update must change exactly one row, or the role insert is rolled
                    // back.
                    if(ps.executeUpdate() != 1) throw new IllegalStateException("Administrator bereits initialisiert");
                }
                try(PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix
                        + "HMI_APP_AUDIT(ID,ACTOR,ACTION_NAME,ENTITY_ID,DETAILS) VALUES (?,?,?,?,?)")) {
                    ps.setString(1, UUID.randomUUID().toString()); ps.setString(2, login);
                    ps.setString(3, "INITIAL_ADMIN_ASSIGNED"); ps.setString(4, persId);
                    ps.setString(5, "First administrator enrollment via authenticated IMSAPI session");
                    ps.executeUpdate();
                }
                c.commit();
                // The digest is cleared only after commit, so a failed claim leaves the code
                // usable.
                codeDigest = null;
                LOG.info("HMI initial administrator enrolled; first-run setup permanently disabled");
            } catch(SQLException | RuntimeException e) { c.rollback(); throw e; }
        }
    }
}
