/*
 * Integration tests that run the installer end to end and check the files it lays down, its exit
 * status and its printed messages. setUp fills the static fixture and installation fields once
 * before any test runs. Most tests install the project "demo" with a track and build into fresh
 * temporary folders, so the shared installation stays as the first test expects it. The cases
 * cover a repeated install, resolving the latest build, excluding a module, usage errors, handing
 * over to another installer version and upgrading the installer itself.
 */
package hcss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerIT {
	/**
	 * As a ClassRule the folder is created before the first test and deleted after the last, so
	 * each newFolder call gives a distinct folder that lives for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Fixture fixture;
	static File installation;

	@BeforeClass
	public static void setUp() throws Exception {
		fixture = Fixture.shared();
		installation = Fixture.installation();
	}

	@Test
	public void installsProjectWithIncludedProjectsModulesAndLaunchScripts() throws Exception {
		String libraries = Fixture.read(new File(installation, "installed.userlibraries"));
		// The trailing quote makes the match end at the attribute's closing quote, so a longer
		// path such as app.jar.bak would not pass.
		assertTrue(libraries, libraries.contains("modules/demo/app/1.0/app.jar\""));
		assertTrue(libraries, libraries.contains("modules/ext/extlib/2.0/unpacked/lib\""));
		assertTrue(libraries, libraries.contains("key=\"EXT_HOME\""));
		assertTrue(new File(fixture.root, "cache/modules/ext/extlib/2.0/unpacked/lib/readme.txt").exists());
		assertTrue(new File(installation, "doc/index.html").exists());
		// The generated launch script passes the program name and main class, each quoted, on to
		// the shared bin/_launch.sh.
		assertTrue(Fixture.read(new File(installation, "bin/hello")).contains("\"hello\" \"alvolio.demo.Hello\""));
		assertTrue(new File(installation, "bin/_launch.sh").canExecute());
		assertTrue(new File(installation, "bin/launcher.jar").exists());
		// 2.0.3 is the same value as Version.CURRENT in VersionTest, so this installation carries
		// the running installer's version.
		assertTrue(Fixture.read(new File(installation, "project.xml")).contains("installer-version=\"2.0.3\""));
		assertTrue(Fixture.read(new File(installation, "installed.properties")).contains("java.vm.memory.max="));

		// Installing the same track 1 build 5 again into the parent folder of the existing
		// installation must report it as already installed.
		Fixture.Result again = fixture.install("demo", "1", "5", "--dir=" + installation.getParent());
		assertTrue(again.output, again.output.contains("Already installed"));
	}

	@Test
	public void latestBuildComesFromTheBuildServer() throws Exception {
		// "latest" as the build resolves to build 5 of track 1, as the "demo-1.5" message shows.
		Fixture.Result result = fixture.install("demo", "1", "latest", "--dir=" + tmp.newFolder(), "--src");
		assertEquals(result.output, 0, result.status);
		assertTrue(result.output, result.output.contains("Installed: demo-1.5"));

		// With no build argument the installer also fetches the latest build information; track 9
		// has none, so the run ends with status 1.
		result = fixture.install("demo", "9", "--dir=" + tmp.newFolder());
		assertEquals(1, result.status);
		assertTrue(result.output, result.output.contains("ERROR: Could not download latest build information for track=9"));
	}

	@Test
	public void excludedModuleIsLeftOut() throws Exception {
		File dir = tmp.newFolder();
		Fixture.Result result = fixture.install("demo", "1", "5", "--dir=" + dir, "--exclude-module=app", "--name=lean");
		assertEquals(result.output, 0, result.status);
		assertFalse(Fixture.read(new File(dir, "lean/installed.userlibraries")).contains("app.jar"));
		assertFalse(new File(dir, "lean/bin/hello").exists());
	}

	@Test
	public void usageErrorsExitWithOne() throws Exception {
		// Only the project id is given, which is too few arguments.
		Fixture.Result result = fixture.install("demo");
		assertEquals(1, result.status);
		assertTrue(result.output, result.output.contains("Usage:"));
		assertTrue(result.output, result.output.contains("ERROR: wrong number of arguments!"));

		// Unknown options are reported by name without their leading dashes.
		result = fixture.install("demo", "1", "5", "--bogus");
		assertEquals(1, result.status);
		assertTrue(result.output, result.output.contains("ERROR: unknown options: [bogus]"));

		// The fixture now serves a build 7 of track 2 that needs JDK 99; "99" is printed as 99.0.0
		// because missing version fields count as zero.
		fixture.write("projects/demo/2/7/project.xml", "<project id='demo' track='2' build='7'><jdk version='99'/></project>");
		result = fixture.install("demo", "2", "7", "--dir=" + tmp.newFolder());
		assertEquals(1, result.status);
		assertTrue(result.output, result.output.contains("ERROR: project requires java 99.0.0"));
	}

	@Test
	public void projectOfAnotherInstallerVersionIsRelaunchedWithThatVersion() throws Exception {
		// This project asks for installer 2.0.1, older than the running 2.0.3.
		fixture.write("projects/demo/3/6/project.xml", "<project id='demo' track='3' build='6' installer-version='2.0.1'/>");
		fixture.copy(fixture.compileJar("hcss.Installer", "package hcss; public class Installer {"
				+ " public static void main(String[] a) { System.out.println(\"old installer \" + String.join(\" \", a)); } }"),
				".index/installer/hcss.installer-2.0.1.jar");
		Fixture.Result result = fixture.install("demo", "3", "6");
		assertEquals(result.output, 0, result.status);
		assertTrue(result.output, result.output.contains("old installer demo 3 6 "));
		assertTrue(result.output, result.output.contains(" --sync-installer=no"));
	}

	@Test
	public void newerInstallerIsUnpackedBesideTheJarAndTheRunStops() throws Exception {
		// A second fixture with its own root and port announces installer 2.0.4, newer than the
		// running 2.0.3.
		Fixture update = new Fixture(tmp.newFolder());
		update.write(".index/latest", "hcss.installer.version=2.0.4\n");
		update.zip(".index/installer/hcss.installer-2.0.4.zip", "hcss.installer-2.0.4.jar", "new");
		File dir = tmp.newFolder();
		// The jar is copied into a fresh folder so the upgrade can be checked in that folder,
		// beside the copy, rather than beside Fixture.JAR.
		File jar = new File(dir, Fixture.JAR.getName());
		java.nio.file.Files.copy(Fixture.JAR.toPath(), jar.toPath());
		// The proxy options send the installer's HTTP requests to the update fixture's port, and
		// its cache points into that fixture.
		Fixture.Result result = Fixture.run(java.util.Arrays.asList("java", "-jar", jar.getPath(), "demo", "1", "5",
				"--cache=" + new File(update.root, "cache"), "--http.proxyHost=127.0.0.1",
				"--http.proxyPort=" + update.port), null, null);
		// Status 2 ends the run after the upgrade; the installation itself is not done.
		assertEquals(result.output, 2, result.status);
		assertTrue(result.output, result.output.contains("Upgraded installer 2.0.3->2.0.4"));
		assertTrue(new File(dir, "hcss.installer-2.0.4.jar").exists());
	}
}
