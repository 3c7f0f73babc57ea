/*
 * Integration tests that start the installed hello launch script and the launcher jar as separate
 * processes and check output and exit status. hello() builds the command from the script path and
 * the given arguments and sets user.home through JAVA_TOOL_OPTIONS, so each test picks the home
 * folder whose .hcss/user.props the launcher reads. The demo program prints its arguments, a
 * system property, EXT_HOME, its maximum memory and the bytes it read from stdin.
 */
package hcss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * input is fed to the process's stdin; JAVA_TOOL_OPTIONS is read by every JVM at startup, so
	 * the user.home setting reaches the JVMs the script starts.
	 */
	private static Fixture.Result hello(String input, String home, String... args) throws Exception {
		File installation = Fixture.installation();
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(installation, "bin/hello").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		return Fixture.run(Arrays.asList(cmd), input,
				Collections.singletonMap("JAVA_TOOL_OPTIONS", "-Duser.home=" + home));
	}

	/**
	 * The timeout fails the test after 60 seconds instead of letting a waiting child process hang
	 * the build.
	 */
	@Test(timeout = 60000)
	public void installedProgramRunsWithItsEnvironmentInputAndExitStatus() throws Exception {
		// "3" is also the expected exit status, -Dx=y becomes the property x=y and leaves the
		// argument list, and "a b" stays one argument despite its space.
		Fixture.Result result = hello("typ\u00e9\n", tmp.newFolder().getPath(), "3", "read", "-Dx=y", "a b");
		assertEquals(result.output, 3, result.status);
		assertTrue(result.output, result.output.contains("args=3,read,a b x=y EXT_HOME="));
		assertTrue(result.output, result.output.contains("modules/ext/extlib/2.0/unpacked maxmem="));
		// "typé\n" in UTF-8 is t=116, y=121, p=112, é as 0xC3 0xA9 printed as the signed bytes -61
		// and -87, and newline 10, so stdin reaches the program byte for byte.
		assertTrue(result.output, result.output.contains("stdin=[116, 121, 112, -61, -87, 10]"));
	}

	@Test
	public void memoryComesFromArgumentsThenUserPropsThenInstalledProperties() throws Exception {
		File home = tmp.newFolder();
		// With no -Xmx argument and no user.props in this fresh home, the installed default of 512
		// applies.
		assertTrue(hello("", home.getPath()).output.contains("maxmem=512"));
		// An -Xmx argument takes precedence.
		assertTrue(hello("", home.getPath(), "-Xmx300m").output.contains("maxmem=300"));

		new File(home, ".hcss").mkdirs();
		// A user.props value overrides the installed one when no -Xmx argument is given.
		Files.write(new File(home, ".hcss/user.props").toPath(), "java.vm.memory.max=200m\n".getBytes());
		assertTrue(hello("", home.getPath()).output.contains("maxmem=200"));
	}

	@Test
	public void missingArgumentsOrLibraryFileShowUsage() throws Exception {
		File launcher = new File(Fixture.installation(), "bin/launcher.jar");
		// The launcher is given only the program name, without a main class.
		Fixture.Result result = Fixture.run(Arrays.asList("java", "-cp", launcher.getPath(), "hcss.Launcher", "hello"), null, null);
		assertEquals(1, result.status);
		assertTrue(result.output, result.output.contains("ERROR: Missing arguments!"));
		assertTrue(result.output, result.output.contains("Usage:"));

		// A copy of the launcher in a bin folder with no installation around it finds no library
		// configuration.
		File bin = tmp.newFolder("empty", "bin");
		Files.copy(launcher.toPath(), new File(bin, "launcher.jar").toPath());
		result = Fixture.run(Arrays.asList("java", "-cp", new File(bin, "launcher.jar").getPath(), "hcss.Launcher",
				"hello", "alvolio.demo.Hello"), null, null);
		assertEquals(1, result.status);
		assertTrue(result.output, result.output.contains("ERROR: Cannot find library configuration"));
		assertTrue(result.output, result.output.contains("Usage:"));
	}
}
