package com.mimevex.cheerpj;

import java.lang.reflect.Field;

/**
 * Fills a {@code com.sun.security.auth.module.UnixSystem} whose native constructor did not run
 * with the synthetic identity of the CheerpJ client.
 *
 * <p>The protected fields of {@code UnixSystem} must be open to this class: run with
 * {@code --add-opens jdk.security.auth/com.sun.security.auth.module=ALL-UNNAMED}.
 */
public final class JaasIdentityBridge {
    static final String USER_NAME = "cheerpj-client";
    static final long NOBODY_ID = 65534L;

    private JaasIdentityBridge() {
    }

    /** Sets user name, uid, gid and groups of the given UnixSystem and returns the user name. */
    public static String populate(final Object unixSystem) throws ReflectiveOperationException {
        final Class<?> unixClass = unixSystem.getClass();
        set(unixClass, unixSystem, "username", USER_NAME);
        set(unixClass, unixSystem, "uid", NOBODY_ID);
        set(unixClass, unixSystem, "gid", NOBODY_ID);
        set(unixClass, unixSystem, "groups", new long[0]);
        return (String) unixClass.getMethod("getUsername").invoke(unixSystem);
    }

    private static void set(final Class<?> type, final Object target, final String name, final Object value)
            throws ReflectiveOperationException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
