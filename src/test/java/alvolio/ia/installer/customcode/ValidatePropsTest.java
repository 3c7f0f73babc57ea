/*
 * Tests ValidateProps, which finds a previous installation, proposes the new install directory,
 * copies its settings into the store, edits the user's .hcss property files and checks the Java
 * version. ZGStandardDialog.chooseButton preselects the answer to any dialog, which fixes the
 * outcome of each prompt per test.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.VariableStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidatePropsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final VariableStore store = new VariableStore();
	private File hcss;

	@Before
	public void setUp() throws Exception {
		File home = tmp.newFolder("home");
		hcss = new File(home, ".hcss");
		hcss.mkdirs();
		store.setVariable("USER_HOME", home.getPath());
		store.setVariable("/", File.separator);
		store.setVariable("USER_RELEASE_BUILD_NR_NO_SPACE", "14.0.3");
		store.setVariable("JAVA_VM_VERSION", "1.6.0_20");
		ZGStandardDialog.chooseButton(2); // Quit, wherever a dialog asks
	}

	@After
	public void tearDown() {
		// Restores button 1 so the Quit answer does not carry over into other tests.
		ZGStandardDialog.chooseButton(1);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void proposesDirectoryBesidePreviousInstallationAndCarriesSettingsOver() throws Exception {
		// Answer button 1 here, so prompts are accepted instead of quitting.
		ZGStandardDialog.chooseButton(1);
		File old = new File(tmp.getRoot(), "hcss/hipe_v13.0");
		write(new File(old, "installed.properties"), "ia_installer.cacheDir=/data/cache\n"
				+ "hcss.ia.pal.pool.lstore.dir=/data/store\njava.vm.memory.max=2048m\nproxyHost=proxy.local\nproxyPort=3128\n");
		write(new File(hcss, "hipe.props"), "java.vm.memory.max=3072m\nvar.hcss.dir=/x\n");
		write(new File(hcss, "user.props"), "java.vm.memory.min=1g\nfoo=bar\n");
		// The previous installation is found through a component location inside it, and the new
		// directory is proposed beside it as hipe_v14.0.3.
		store.setVariable("HIFI_COMPONENT_LOCATIONS", new File(old, "hifi").getPath());

		new ValidateProps().install(new InstallerProxy(store));

		assertEquals(new File(tmp.getRoot(), "hcss/hipe_v14.0.3").getPath(), store.substitute("$USER_INSTALL_DIR$"));
		assertEquals("/data/cache", store.substitute("$ia_installer.cacheDir$"));
		assertEquals("/data/store", store.substitute("$hcss.ia.pal.pool.lstore.dir$"));
		// The 3072m in hipe.props wins over the 2048m in installed.properties, and the m suffix is
		// dropped in the store.
		assertEquals("3072", store.substitute("$java.vm.memory.max$"));
		assertEquals("proxy.local:3128", store.substitute("$proxyHost$:$proxyPort$"));

		String user = new String(Files.readAllBytes(new File(hcss, "user.props").toPath()));
		assertFalse(user, user.contains("java.vm.memory.min"));
		assertTrue(user, user.contains("foo=bar"));
		assertFalse(new String(Files.readAllBytes(new File(hcss, "hipe.props").toPath())).contains("var.hcss.dir"));
		// Four files in all: the two property files and one backup of each.
		assertEquals(3, hcss.list().length - 1); // user.props, hipe.props and a backup of each
	}

	@Test
	public void smallHeapFromPreviousInstallationIsRaisedTo512() throws Exception {
		File old = new File(tmp.getRoot(), "hipe_v13.0");
		write(new File(old, "installed.properties"), "java.vm.memory.max=256m\n");
		// Here the previous installation is found through COMMON_COMPONENT_LOCATIONS instead.
		store.setVariable("COMMON_COMPONENT_LOCATIONS", new File(old, "common").getPath());
		new ValidateProps().install(new InstallerProxy(store));
		assertEquals("512", store.substitute("$java.vm.memory.max$"));
	}

	@Test
	public void olderJavaThanTheSupportedOneAsksToQuit() throws Exception {
		String running = System.getProperty("java.version");
		// Supported versions at or below the running JVM must pass without a dialog, since any
		// dialog would be answered with Quit and abort.
		for (String supported : new String[] { "1.6.0_20", "1.8", running }) {
			store.setVariable("JAVA_VM_VERSION", supported);
			new ValidateProps().install(new InstallerProxy(store));
		}
		// Cuts from the first non-digit on: "17.0.2" gives "17", so 17.0.999 and 17.99 are both
		// newer than the running JVM.
		String major = running.replaceAll("\\D.*", "");
		for (String supported : new String[] { "99.0.1", major + ".0.999", major + ".99" }) {
			store.setVariable("JAVA_VM_VERSION", supported);
			try {
				new ValidateProps().install(new InstallerProxy(store));
				fail("no warning for " + running + " against " + supported);
			} catch (InstallerProxy.Abort e) {
				// Quitting through the preselected button aborts with exit code 0.
				assertEquals(0, e.code);
			}
		}
	}
}
