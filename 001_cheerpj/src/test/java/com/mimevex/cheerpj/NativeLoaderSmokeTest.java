/*
 * Runs the native-loader probe in a child JVM once per mode, with the command line the README
 * gives for that mode, and checks the exit code and the PASS or FAIL line in the output.
 * readmeCommand finds and splits that line. start runs it under the current JVM from the project
 * root, with stderr merged into stdout.
 */
package com.mimevex.cheerpj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/** Starts the probe in a child JVM with the README's command for each mode. */
class NativeLoaderSmokeTest {
    /**
     * Tests run from the module folder, so ".." is the project root, which holds README.md and the
     * paths the commands use.
     */
    private static final Path ROOT = Path.of("..").toAbsolutePath().normalize();

    private static List<String> readmeCommand(final String mode) throws Exception {
        for (final String line : Files.readAllLines(ROOT.resolve("README.md"))) {
            // Only a trimmed line that starts with "java " and ends in "NativeLoaderSmoke <mode>"
            // matches, so the mode is always the last token; the first match wins.
            if (line.trim().startsWith("java ") && line.trim().endsWith("NativeLoaderSmoke " + mode)) {
                return new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
            }
        }
        throw new AssertionError("README has no command for mode " + mode);
    }

    private static Process start(final List<String> command) throws Exception {
        // Token 0 becomes the running JDK's own java launcher instead of whatever is on the PATH.
        command.set(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        return new ProcessBuilder(command).directory(ROOT.toFile()).redirectErrorStream(true).start();
    }

    @ParameterizedTest
    @CsvSource({"environment, ENVIRONMENT", "sysprop, SYSTEM_PROPERTIES", "wwprobe, MODULE_LOADER_wwprobe",
        "jaas, MODULE_LOADER_jaas", "direct, DIRECT_NATIVES", "unix, UNIX_CONSTRUCTOR",
        "bridge, BRIDGE_WITHOUT_CONSTRUCTOR"})
    void modePassesWithReadmeCommand(final String mode, final String name) throws Exception {
        final Process process = start(readmeCommand(mode));
        // All output is read before waitFor so a full pipe cannot stall the child.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("[NATIVE-LOADER] PASS " + name + "\n"), output);
    }

    @Test
    void unknownModeFailsWith31() throws Exception {
        final List<String> command = readmeCommand("environment");
        // Swapping the last token for an unknown mode must make the probe exit with 31.
        command.set(command.size() - 1, "teleport");
        final Process process = start(command);
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(31, process.waitFor(), output);
        assertTrue(output.contains("[NATIVE-LOADER] FAIL teleport"), output);
    }
}
