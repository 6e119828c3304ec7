/*
 * Checks SysParameter in two ways: through the README's SysParameterExample command in a child
 * JVM, whose output must hold a line for each expected figure, and through direct calls for the
 * batch size, the user name and the build resources. Property changes in the batch-size test are
 * undone in finally, so later tests see the property unset.
 */
package com.peldato.util.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SysParameterTest {
	private static final String BATCH_SIZE = "com.peldato.appserver.messdatupload.batchsize";
	private static final Path ROOT = Path.of("..").toAbsolutePath().normalize();

	@Test
	void exampleFromReadmePrintsEveryFigure() throws Exception {
		List<String> command = null;
		for (String line : Files.readAllLines(ROOT.resolve("README.md"))) {
			// The loop does not stop at a match, so the last matching README line is used.
			if (line.trim().startsWith("java ") && line.trim().endsWith("SysParameterExample.java")) {
				command = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
			}
		}
		// The child uses the running JDK and starts in the project root, where the command's
		// relative paths resolve.
		command.set(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		Process process = new ProcessBuilder(command).directory(ROOT.toFile()).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		for (String figure : new String[] {"totalPhysicalMemory: \\d+", "javaMaxMemory: \\d+",
				"javaVersion: 17\\S*", "javaOSMainType: 1", "javaOSSubType: 1", "architectureWidth: 64",
				"javaHostName: \\S+", "javaIPAddress: [0-9a-f.:]+", "javaDomainName: \\S+",
				"javaCanonicalHostName: \\S+", "javaUserName: " + System.getProperty("user.name"),
				"pid: " + "\\d+", "mainClassName: SysParameterExample", "itacBuildVersion: \\d+\\.\\d+\\.\\d+",
				"itacBuildTimeStamp: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d", "itacTempDir: \\S+\\.itac",
				"javaStartingType: 1", "messDatBatchSize: \\d+", "messDatBatchInsert: true"}) {
			// Each figure is a regular expression that must match an entire output line, so any
			// trailing text after a value makes it fail.
			assertTrue(output.lines().anyMatch(line -> line.matches(figure)), figure + " in\n" + output);
		}
	}

	@Test
	void messDatBatchSizeSetUnsetAndNotANumber() {
		// One instance serves all three settings, so the getters must read the property on each
		// call, not at construction.
		SysParameter sys = new SysParameter();
		try {
			System.setProperty(BATCH_SIZE, "250");
			assertEquals(250, sys.getMessDatBatchSize());
			assertTrue(sys.isMessDatBatchInsert());
			System.clearProperty(BATCH_SIZE);
			assertEquals(-1, sys.getMessDatBatchSize());
			assertFalse(sys.isMessDatBatchInsert());
			// A value that does not parse as a number counts like an unset one: -1 and no batch
			// insert.
			System.setProperty(BATCH_SIZE, "viele");
			assertEquals(-1, sys.getMessDatBatchSize());
			assertFalse(sys.isMessDatBatchInsert());
		} finally {
			System.clearProperty(BATCH_SIZE);
		}
	}

	@Test
	void userNameComesFromJaasOnLinux() {
		assertEquals(System.getProperty("user.name"), new SysParameter().getJavaUserName());
	}

	@Test
	void buildResourcesAreReadFromTheirFirstLine() throws Exception {
		SysParameter sys = new SysParameter();
		assertEquals(firstLine("META-INF/itacversion.txt"), sys.getItacBuildVersion());
		assertEquals(firstLine("META-INF/itacbuilddate.txt"), sys.getItacBuildTimeStamp());
		// The format is day.month.year hour:minute:second with a four-digit year, as the example's
		// output also requires.
		assertTrue(sys.getItacBuildTimeStamp().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	private static String firstLine(String resource) throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				SysParameter.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			// Only the resource's first line is compared.
			return reader.readLine();
		}
	}
}
