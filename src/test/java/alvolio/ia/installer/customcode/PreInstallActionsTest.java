/*
 * Tests two pre-install actions: ProjectSizes, which publishes per-feature download sizes in
 * static strings, and FormatDiskSpaceUsage, which writes required and free disk space into store
 * variables as text.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.VariableStore;

import hcss.Fixture;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreInstallActionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final VariableStore store = new VariableStore();

	/**
	 * proxy() sets JVM-wide properties, so each test clears them to keep later tests off a dead or
	 * foreign port.
	 */
	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@Test
	public void projectSizesAreNetOfTheCoreAndZeroWithoutServer() throws Exception {
		store.setVariable("TRACK_NR", "14");
		store.setVariable("BUILD_NR", "3");
		store.setVariable("ia_installer.cacheDir", "\"" + tmp.newFolder("cache").getPath() + "\"");
		// Binding to port 0 and closing at once yields a port with nothing listening, so the
		// repository cannot be reached.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		new ProjectSizes().install(new InstallerProxy(store));
		assertEquals("0.00 MBs", ProjectSizes.DOWNLOAD_SIZE_COMMON_MBs);

		Fixture fixture = new Fixture(tmp.newFolder("repo"));
		int mb = 1024 * 1024;
		// Sizes in bytes, in FEATURES order: core 100 MB, DP features 30, 40 and 50 MB, ICC
		// features 5 and 6 MB.
		fixture.layoutHcss("14", "3", 100 * mb, 30 * mb, 40 * mb, 50 * mb, 5 * mb, 6 * mb);
		proxy(fixture.port);
		new ProjectSizes().install(new InstallerProxy(store));
		// The static fields keep the latest run's values, so these reflect the second ProjectSizes
		// run.
		assertEquals("100.00 MBs", ProjectSizes.DOWNLOAD_SIZE_COMMON_MBs);
		assertEquals("30.00 MBs", ProjectSizes.DOWNLOAD_SIZE_HIFI_DP_MBs);
		assertEquals("40.00 MBs", ProjectSizes.DOWNLOAD_SIZE_PACS_DP_MBs);
		assertEquals("50.00 MBs", ProjectSizes.DOWNLOAD_SIZE_SPIRE_DP_MBs);
		// an ICC figure keeps the core: only the net DP figure is taken off
		assertEquals("105.00 MBs", ProjectSizes.DOWNLOAD_SIZE_PACS_ICC_MBs);
		assertEquals("106.00 MBs", ProjectSizes.DOWNLOAD_SIZE_SPIRE_ICC_MBs);
	}

	@Test
	public void diskSpaceIsFormattedAsText() throws Exception {
		store.setVariable("USER_INSTALL_DIR", tmp.getRoot().getPath() + "/not/yet/there");
		// 3 * 1024 * 1024 / 2 = 1572864 bytes, which formats as 1.5 MB.
		store.setService(InstallerResources.class, new InstallerResources(store, 3 * 1024 * 1024 / 2));
		new FormatDiskSpaceUsage().install(new InstallerProxy(store));
		assertEquals("1.5 MB", store.substitute("$REQUIRED_DISK_SPACE$"));
		assertTrue(store.substitute("$FREE_DISK_SPACE$"), store.substitute("$FREE_DISK_SPACE$").matches("[0-9.,]+ [kMG]?B"));
	}
}
