/*
 * Exercises three installer panels as Swing components: it clicks buttons and picks combo entries
 * found by walking the component tree, then checks the store variables the panels write and the
 * Next-button state that the GUIAccess stub records. The store and panels are static, so state one
 * test sets stays visible to the others.
 */
package alvolio.ia.installer.customcode.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.VariableStore;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The panels build their UI once per JVM, so one instance of each serves all tests. */
public class PanelsTest {
	private static final VariableStore store = new VariableStore();
	/**
	 * Last value passed to setNextButtonEnabled; null until a panel calls it.
	 */
	private static Boolean next;
	private static CustomSelectionPanel selection = new CustomSelectionPanel();
	private static AdvancedConfigurationPanel advanced = new AdvancedConfigurationPanel();
	private static ProxySettingsPanel proxy = new ProxySettingsPanel();

	@BeforeClass
	public static void setUp() {
		store.setVariable("USER_HOME", "/home/u");
		store.setVariable("/", File.separator);
		store.setVariable("TRACK_NR", "14");
		store.setVariable("BUILD_NR", "3");
		store.setVariable("proxyHost", "proxy.local");
		store.setVariable("proxyPort", "3128");
		store.setVariable("proxyUser", "u");
		store.setVariable("proxyPassword", "p");
		store.setService(GUIAccess.class, new GUIAccess() {
			public void setNextButtonEnabled(boolean enabled) {
				next = enabled;
			}

			public void setExitButtonEnabled(boolean enabled) {
			}
		});
		// Each setupUI must return true; running them here writes the panels' defaults before any
		// test reads the store.
		assertTrue(selection.setupUI(new CustomCodePanelProxy(store)));
		assertTrue(advanced.setupUI(new CustomCodePanelProxy(store)));
		assertTrue(proxy.setupUI(new CustomCodePanelProxy(store)));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// With a text given, the component is cast to AbstractButton, so text searches are
			// only for button types; JComboBox lookups pass null.
			if (type.isInstance(c) && (text == null || ((AbstractButton) c).getText().contains(text))) {
				return (T) c;
			}
			// Depth-first: a match inside a nested container is returned before later siblings are
			// checked.
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void flushEvents() throws Exception {
		// An empty task run through invokeAndWait returns only after every event queued before it
		// has been handled.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void iccFeatureNeedsItsDpFeature() throws Exception {
		// By default every DP feature is selected and no ICC feature is.
		assertEquals("COMMON,HIFI,PACS,SPIRE", store.substitute("$CHOSEN_INSTALL_FEATURE_LIST$"));
		AbstractButton dpPacs = find(selection, AbstractButton.class, "PACS (DP)");
		AbstractButton iccPacs = find(selection, AbstractButton.class, "PACS (ICC)");
		iccPacs.doClick();
		assertEquals("COMMON,HIFI,PACS,PACS_ICC,SPIRE", store.substitute("$CHOSEN_INSTALL_FEATURE_LIST$"));
		// Unticking PACS (DP) also unticks PACS (ICC), dropping both names from the list.
		dpPacs.doClick();
		assertFalse(iccPacs.isSelected());
		assertEquals("COMMON,HIFI,SPIRE", store.substitute("$CHOSEN_INSTALL_FEATURE_LIST$"));

		int components = selection.getComponentCount();
		assertTrue(selection.setupUI(new CustomCodePanelProxy(store)));
		// A second setupUI keeps the component count, so the UI is not built twice.
		assertEquals(components, selection.getComponentCount());
	}

	@Test
	public void advancedSettingsDefaultsAndHeapCheck() throws Exception {
		assertEquals("/home/u/.hcss.d/repository", store.substitute("$ia_installer.cacheDir$"));
		assertEquals("/home/u/.hcss/lstore", store.substitute("$hcss.ia.pal.pool.lstore.dir$"));
		assertEquals("true", store.substitute("$installSource$"));

		JComboBox<?> heap = find(advanced, JComboBox.class, null);
		heap.setSelectedIndex(1);
		assertEquals(Boolean.TRUE, next);
		assertEquals("512", store.substitute("$java.vm.memory.max$"));
		heap.setSelectedIndex(0); // Custom Size, nothing typed yet
		assertEquals(Boolean.FALSE, next);

		// next is forced to true so the check below can see the re-shown panel disable it again
		// once its queued events have run.
		next = true;
		assertTrue(advanced.setupUI(new CustomCodePanelProxy(store))); // shown again
		flushEvents();
		assertEquals(Boolean.FALSE, next);
	}

	@Test
	public void untickingTheProxyBoxResetsTheProxyToNull() throws Exception {
		AbstractButton box = find(proxy, AbstractButton.class, "Define proxy properties");
		assertTrue(box.isSelected());
		box.doClick();
		// Unticking writes the text NULL into all four proxy variables and enables Next.
		assertEquals("NULL NULL NULL NULL", store.substitute("$proxyHost$ $proxyPort$ $proxyUser$ $proxyPassword$"));
		assertEquals(Boolean.TRUE, next);
		box.doClick();
		assertEquals(Boolean.FALSE, next);
	}
}
