/*
 * Holds a one-time recovery secret that is created after a failed schema start and must be
 * presented before a retry is allowed. enableAfterFailure logs the secret and keeps only its
 * SHA-256 hash. authorize compares submitted codes against that hash and counts misses, and clear
 * drops it after a successful start.
 */
package com.prilerix.hmi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Logger;

/** One-time deployment recovery only after automatic schema setup failed. */
final class HmiSchemaRecovery {
    private static final Logger LOG = Logger.getLogger(HmiSchemaRecovery.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A null hash means recovery is off. The hash and the counter are only touched inside
     * synchronized methods, which share the class lock.
     */
    private static byte[] secretHash;
    private static int failedAttempts;
    private HmiSchemaRecovery() { }

    static synchronized void enableAfterFailure() {
        if (secretHash != null) return;
        // 32 random bytes become a 43-character unpadded URL-safe Base64 code. Only its hash is
        // kept, so the log line is the one place the code itself appears.
        byte[] bytes = new byte[32]; RANDOM.nextBytes(bytes);
        String printable = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        secretHash = sha256(printable); failedAttempts = 0;
        LOG.warning("HMI SCHEMA RECOVERY CODE (deployment-only; keep confidential): " + printable);
        LOG.warning("HMI schema bootstrap failed. Configure/ping dsCustNJTA first; an authenticated operator can retry via hmi-diagnose.html using the recovery code. This does NOT grant roles.");
    }
    /**
     * After eight misses this returns false until clear resets the counter. Another failed start
     * does not reset it, because enableAfterFailure returns early while a secret exists.
     */
    static synchronized boolean available() { return secretHash != null && failedAttempts < 8; }
    static synchronized boolean authorize(String code) {
        if (!available()) return false;
        // Null input, or input over 150 characters, counts as a miss without hashing.
        // MessageDigest.isEqual compares the digests without stopping at the first differing byte.
        if (code == null || code.length() > 150) { failedAttempts++; return false; }
        boolean ok = MessageDigest.isEqual(secretHash, sha256(code));
        if (!ok) failedAttempts++;
        return ok;
    }
    static synchronized void clear() { secretHash = null; failedAttempts = 0; }
    private static byte[] sha256(String value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException ex) { throw new IllegalStateException(ex); }
    }
}
