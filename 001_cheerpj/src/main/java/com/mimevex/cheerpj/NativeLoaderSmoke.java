/*
 * A command-line smoke test that runs one probe chosen by its first argument (default
 * "environment") and prints tagged "[NATIVE-LOADER]" lines. The probes cover runtime properties,
 * loading a native library by name, calling the native ping with and without that load, building a
 * UnixSystem through its constructor, and building one without its constructor so that
 * JaasIdentityBridge can fill it. Each successful probe ends in pass(). Any Throwable falls into
 * main's catch, which prints it and exits with status 31.
 */
package com.mimevex.cheerpj;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public final class NativeLoaderSmoke {
    private NativeLoaderSmoke() {
    }

    /**
     * Bound in two ways: in "wwprobe" mode after System.loadLibrary, and in "direct" mode with no
     * load call at all. If there is no binding, calling it throws UnsatisfiedLinkError, which main
     * reports as a failure.
     */
    private static native int ping();

    public static void main(final String[] args) {
        final String mode = args.length > 0 ? args[0] : "environment";
        System.out.println("[NATIVE-LOADER] JAVA_VERSION=" + System.getProperty("java.version"));
        System.out.println("[NATIVE-LOADER] JAVA_LIBRARY_PATH=" + System.getProperty("java.library.path"));
        System.out.println("[NATIVE-LOADER] MODE=" + mode);
        try {
            switch (mode) {
                case "environment" -> {
                    System.out.println("[NATIVE-LOADER] JAVA_VENDOR=" + System.getProperty("java.vendor"));
                    System.out.println("[NATIVE-LOADER] JAVA_HOME=" + System.getProperty("java.home"));
                    System.out.println("[NATIVE-LOADER] JAVA_CLASS_VERSION=" + System.getProperty("java.class.version"));
                    // Passing false skips the class's static initializer. forName throws instead
                    // of returning null when the class is missing, so UNIX_CLASS_PRESENT only ever
                    // prints true.
                    final Class<?> unixClass = Class.forName(
                            "com.sun.security.auth.module.UnixSystem", false,
                            ClassLoader.getSystemClassLoader());
                    System.out.println("[NATIVE-LOADER] UNIX_CLASS_PRESENT=" + (unixClass != null));
                    System.out.println("[NATIVE-LOADER] UNIX_MODULE=" + unixClass.getModule().getName());
                    System.out.println("[NATIVE-LOADER] UNIX_MODULE_EXPORTED="
                            + unixClass.getModule().isExported("com.sun.security.auth.module"));
                    pass("ENVIRONMENT");
                }
                case "sysprop" -> {
                    final String user = System.getProperty("user.name");
                    System.out.println("[NATIVE-LOADER] USER_NAME_PRESENT=" + (user != null && !user.isEmpty()));
                    System.out.println("[NATIVE-LOADER] OS_NAME_PRESENT=" + (System.getProperty("os.name") != null));
                    pass("SYSTEM_PROPERTIES");
                }
                case "wwprobe", "jaas" -> {
                    System.out.println("[NATIVE-LOADER] LOAD_ATTEMPT=" + mode);
                    // The mode string is the library name itself, so "jaas" only checks that the
                    // library loads, while "wwprobe" also calls ping.
                    System.loadLibrary(mode);
                    System.out.println("[NATIVE-LOADER] LOAD_SUCCESS=" + mode);
                    if ("wwprobe".equals(mode)) {
                        verifyPing();
                    }
                    pass("MODULE_LOADER_" + mode);
                }
                case "direct" -> {
                    System.out.println("[NATIVE-LOADER] DIRECT_NATIVES: ping WITHOUT System.loadLibrary");
                    verifyPing();
                    pass("DIRECT_NATIVES");
                }
                case "unix" -> testUnixConstructor();
                case "bridge" -> testBridgeWithoutUnixConstructor();
                // An unknown mode throws here, so it reaches the same catch and exit status as a
                // failed probe.
                default -> throw new IllegalArgumentException("Unbekannter Testmodus");
            }
        } catch (final Throwable error) {
            System.err.println("[NATIVE-LOADER] FAIL " + mode + ": " + error.getClass().getName());
            error.printStackTrace(System.err);
            // Reflective invoke and newInstance wrap what the target throws, so the wrapped cause
            // is printed separately to show the real failure.
            if (error instanceof InvocationTargetException invocationTargetException
                    && invocationTargetException.getTargetException() != null) {
                final Throwable cause = invocationTargetException.getTargetException();
                System.err.println("[NATIVE-LOADER] ROOT_CAUSE=" + cause.getClass().getName());
                cause.printStackTrace(System.err);
            }
            System.exit(31);
        }
    }

    private static void pass(final String name) {
        System.out.println("[NATIVE-LOADER] PASS " + name);
    }

    private static void verifyPing() {
        final int result = ping();
        System.out.println("[NATIVE-LOADER] NATIVE_CALL_RESULT=" + result);
        // 42 is the only value accepted; any other value fails the probe.
        if (result != 42) {
            throw new IllegalStateException("Expected 42, got " + result);
        }
    }

    private static void testUnixConstructor() throws Exception {
        // Unlike the environment probe, this forName initializes the class. The public no-arg
        // constructor then runs before getUsername is called.
        final Class<?> unixClass = Class.forName("com.sun.security.auth.module.UnixSystem");
        System.out.println("[NATIVE-LOADER] UNIX_CONSTRUCTOR_ATTEMPT");
        final Object unixSystem = unixClass.getConstructor().newInstance();
        final Object username = unixClass.getMethod("getUsername").invoke(unixSystem);
        System.out.println("[NATIVE-LOADER] UNIX_USERNAME_PRESENT=" + (username != null));
        pass("UNIX_CONSTRUCTOR");
    }

    private static void testBridgeWithoutUnixConstructor() throws Exception {
        System.out.println("[NATIVE-LOADER] BRIDGE: Unsafe.allocateInstance only for test");
        final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        final Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
        // trySetAccessible returns false instead of throwing when access is refused, so that case
        // becomes an explicit failure here.
        if (!unsafeField.trySetAccessible()) {
            throw new IllegalStateException("Unsafe unavailable");
        }
        // theUnsafe is a static field, so no receiver object is needed.
        final Object unsafe = unsafeField.get(null);
        final Class<?> unixClass = Class.forName(
                "com.sun.security.auth.module.UnixSystem", false,
                ClassLoader.getSystemClassLoader());
        // Allocate a UnixSystem without running its native constructor.
        final Object unixSystem = unsafeClass.getMethod("allocateInstance", Class.class)
                .invoke(unsafe, unixClass);
        // populate returns the username it set, and it must equal JaasIdentityBridge.USER_NAME.
        final String username = JaasIdentityBridge.populate(unixSystem);
        if (!JaasIdentityBridge.USER_NAME.equals(username)) {
            throw new IllegalStateException("Synthetic identity did not match");
        }
        // The getters are reached reflectively and their results are widened to long. Both uid and
        // gid must equal NOBODY_ID and the group array must be empty. A null array throws
        // NullPointerException, which is also reported as a failure.
        final long uid = ((Number) unixClass.getMethod("getUid").invoke(unixSystem)).longValue();
        final long gid = ((Number) unixClass.getMethod("getGid").invoke(unixSystem)).longValue();
        final long[] groups = (long[]) unixClass.getMethod("getGroups").invoke(unixSystem);
        if (uid != JaasIdentityBridge.NOBODY_ID || gid != JaasIdentityBridge.NOBODY_ID || groups.length != 0) {
            throw new IllegalStateException("Synthetic UnixSystem fields incomplete");
        }
        System.out.println("[NATIVE-LOADER] BRIDGE_IDENTITY_FIELDS_OK=true");
        pass("BRIDGE_WITHOUT_CONSTRUCTOR");
    }
}
