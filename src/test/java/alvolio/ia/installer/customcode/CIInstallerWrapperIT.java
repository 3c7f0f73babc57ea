/*
 * Integration test of the installer custom code against the shared Fixture repository. The HTTP
 * proxy properties send every download to the fixture's server; install fills a VariableStore the
 * way the host installer would, runs the cancel-button panel and action, then CIInstallerWrapper.
 * The tests then inspect the install directory, both property files and the
 * CI_INSTALLER_WRAPPER_ERROR variable.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.api.pub.VariableStore;

import hcss.Fixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CIInstallerWrapperIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Fixture fixture;
	private final VariableStore store = new VariableStore();
	/**
	 * Null until the GUIAccess stub is called, so the FALSE check proves the exit button really
	 * was disabled.
	 */
	private Boolean exitEnabled;

	@BeforeClass
	public static void layOut() throws Exception {
		fixture = Fixture.shared();
		fixture.layoutHcss("14", "3", 1000, 1000, 1000, 1000, 1000, 1000);
		// Project hcss 16.1 names module gone/hcss/9, which nothing in the repository provides, so
		// installing that build must fail.
		fixture.write("projects/hcss/16/1/project.xml",
				"<project id='hcss' track='16' build='1'><modules><module id='gone' group='hcss' version='9'/></modules></project>");
		// JVM-wide proxy settings that are never cleared here, so every HTTP request in these
		// tests reaches the fixture port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(fixture.port));
	}

	/** The variables that the installer project and the panels set, as the host joins them. */
	private File install(String track, String build, String features) throws Exception {
		File home = tmp.newFolder("home");
		new File(home, ".hcss").mkdirs();
		// A 700m heap in hipe.props, so the test can see it replaced by the heap chosen in the
		// store.
		Files.write(new File(home, ".hcss/hipe.props").toPath(), "java.vm.memory.max=700m\n".getBytes());
		File dir = new File(tmp.getRoot(), "hipe_v14.0.3");
		store.setVariable("TRACK_NR", track);
		store.setVariable("BUILD_NR", build);
		store.setVariable("HIPE_VERSION", "14.0");
		store.setVariable("USER_RELEASE_BUILD_NR_NO_SPACE", "14.0.3");
		store.setVariable("USER_INSTALL_DIR", dir.getPath());
		store.setVariable("USER_HOME", home.getPath());
		store.setVariable("JAVA_HOME", System.getProperty("java.home"));
		store.setVariable("/", File.separator);
		store.setVariable("$CHOSEN_INSTALL_FEATURE_LIST$", features);
		// Separators in the cache path are written as $/$, and the "/" variable set above
		// substitutes back to File.separator.
		store.setVariable("$ia_installer.cacheDir$", new File(tmp.getRoot(), "cache").getPath().replace("/", "$/$"));
		store.setVariable("$hcss.ia.pal.pool.lstore.dir$", "lstore");
		// Given as an Integer; the property files are expected to read 1024m, so the unit is added
		// by the code under test.
		store.setVariable("$java.vm.memory.max$", 1024);
		store.setVariable("$installSource$", false);
		store.setVariable("$proxyHost$", "NULL");
		store.setService(GUIAccess.class, new GUIAccess() {
			public void setNextButtonEnabled(boolean enabled) {
			}

			public void setExitButtonEnabled(boolean enabled) {
				exitEnabled = enabled;
			}
		});
		new DisableCancelButton().setupUI(new CustomCodePanelProxy(store));
		new DisableCancelButtonAction().install(new InstallerProxy(store));
		// The cancel-button custom code must have disabled the exit button before the install
		// starts.
		assertEquals(Boolean.FALSE, exitEnabled);
		new CIInstallerWrapper().install(new InstallerProxy(store));
		return dir;
	}

	@Test
	public void installsTheChosenFeaturesAndPatchesTheProperties() throws Exception {
		File dir = install("14", "3", "COMMON,PACS,SPIRE,SPIRE_ICC");
		// 0 here, against 1 in the failing test, marks a completed install.
		assertEquals("0", store.substitute("$CI_INSTALLER_WRAPPER_ERROR$"));
		String[] installed = new File(dir, "features").list();
		java.util.Arrays.sort(installed);
		// Each feature's resources.zip adds one features/NAME.txt, so the four chosen features
		// yield exactly these four files.
		assertArrayEquals(new String[] { "hcss.dp.core.txt", "hcss.dp.pacs.txt", "hcss.dp.spire.txt",
				"hcss.icc.spire.txt" }, installed);
		String properties = Fixture.read(new File(dir, "installed.properties"));
		assertTrue(properties, properties.contains("java.vm.memory.max=1024m\n"));
		assertTrue(properties, properties.contains("hcss.release.user=14.0\n"));
		assertTrue(properties, properties.contains("hcss.release.check=true\n"));
		String hipe = Fixture.read(new File(store.substitute("$USER_HOME$"), ".hcss/hipe.props"));
		// The user's hipe.props must hold the new heap followed directly by the lstore directory.
		assertTrue(hipe, hipe.contains("java.vm.memory.max=1024m\nhcss.ia.pal.pool.lstore.dir=lstore\n"));
		assertTrue(new File(dir, "apps/launcher.jar").exists());
		assertEquals(0, new File(dir, "bin").list().length);
	}

	@Test
	public void failureGoesToTheErrorLog() throws Exception {
		// Build 16.1 cannot resolve its module; the wrapper records error 1 rather than throwing
		// out of install.
		install("16", "1", "COMMON");
		assertEquals("1", store.substitute("$CI_INSTALLER_WRAPPER_ERROR$"));
	}

	@Test
	public void uninstallRemovesAllButTheJre() throws Exception {
		File dir = tmp.newFolder("hipe");
		new File(dir, "jre/bin").mkdirs();
		new File(dir, "apps/x").mkdirs();
		Files.write(new File(dir, "installed.properties").toPath(), "a=b".getBytes());
		store.setVariable("USER_INSTALL_DIR", dir.getPath());
		new CIInstallerWrapper().uninstall(new UninstallerProxy(store));
		// Everything except the jre directory and its contents is removed.
		assertArrayEquals(new String[] { "jre" }, dir.list());
		assertTrue(new File(dir, "jre/bin").isDirectory());
		assertFalse(new File(dir, "apps").exists());
	}
}
