/*
 * Stand-in for the InstallAnywhere host program, which is not rebuilt here: one short example that
 * does the host's part for the custom code. It fills the variable store, evaluates the rules, runs
 * the pre-install actions, shows the custom panels in one window under Previous, Next and Exit, and
 * then runs the install actions with the progress in the window. With "uninstall" it runs the
 * uninstall action alone.
 *
 * Usage: java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 *             -cp stubs/target/classes:target/hcss.installer-2.0.3.jar
 *             stubs.InstallerHost VARIABLES.properties [uninstall]
 */
package stubs;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.RuleProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.api.pub.VariableStore;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class InstallerHost implements GUIAccess {
	private static final String CODE = "alvolio.ia.installer.customcode.";
	private static final String[] RULES = { "rules.AdminRule", "rules.EvaluateInstallationDirectoryIsFile",
			"rules.EvaluateInstallationDirectoryHasFiles", "rules.EvaluateInstallationDirectoryDoesNotContainVersion" };
	private static final String[] ACTIONS = { "ValidateProps", "ProjectSizes", "FormatDiskSpaceUsage" };
	private static final String[] PANELS = { "panels.CustomSelectionPanel", "panels.ProxySettingsPanel",
			"panels.AdvancedConfigurationPanel", "DisableCancelButton" };
	private static final String[] RESULTS = { "CHOSEN_INSTALL_FEATURE_LIST", "USER_INSTALL_DIR", "FREE_DISK_SPACE",
			"REQUIRED_DISK_SPACE", "ia_installer.cacheDir", "hcss.ia.pal.pool.lstore.dir", "java.vm.memory.max",
			"installSource", "proxyHost", "proxyPort", "proxyUser", "CI_INSTALLER_WRAPPER_ERROR" };

	private final VariableStore store = new VariableStore();
	private final List<CustomCodePanel> panels = new ArrayList<CustomCodePanel>();
	private JFrame frame;
	private final JPanel center = new JPanel(new BorderLayout());
	private final JLabel title = new JLabel();
	private final JProgressBar progress = new JProgressBar(0, 100);
	private final JLabel status = new JLabel(" ");
	private final JButton previous = new JButton("Previous");
	private final JButton next = new JButton("Next");
	private final JButton exit = new JButton("Exit");
	private int current = -1;

	public static void main(String[] args) throws Exception {
		final InstallerHost host = new InstallerHost(new File(args[0]));
		try {
			if (args.length > 1 && args[1].equals("uninstall")) {
				((CustomCodeAction) load("CIInstallerWrapper")).uninstall(new UninstallerProxy(host.store));
				System.out.println("Uninstalled " + host.store.substitute("$USER_INSTALL_DIR$"));
				return;
			}
			host.preInstall();
		} catch (InstallerProxy.Abort e) {
			System.out.println(e.getMessage());
			System.exit(e.code);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				host.showWindow();
			}
		});
	}

	private static Object load(String name) throws Exception {
		return Class.forName(CODE + name).newInstance();
	}

	InstallerHost(File variables) throws Exception {
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(variables);
		properties.load(in);
		in.close();
		for (String name : properties.stringPropertyNames()) {
			store.setVariable(name, properties.getProperty(name));
		}
		store.setVariable("USER_HOME", System.getProperty("user.home"));
		store.setVariable("JAVA_HOME", System.getProperty("java.home"));
		store.setVariable("/", File.separator);
		File code = new File(Class.forName(CODE + "CIInstallerWrapper").getProtectionDomain().getCodeSource()
				.getLocation().toURI());
		store.setService(InstallerResources.class, new InstallerResources(store, code.length()));
		store.setService(GUIAccess.class, this);
	}

	/** The rules and the actions that run before the panels. */
	void preInstall() throws Exception {
		for (String name : RULES) {
			CustomCodeRule rule = (CustomCodeRule) load(name);
			rule.setRuleProxy(new RuleProxy(store));
			System.out.println(name + " = " + rule.evaluateRule());
		}
		for (String name : ACTIONS) {
			System.out.println("Running " + name);
			((CustomCodeAction) load(name)).install(new InstallerProxy(store));
		}
		for (String name : PANELS) {
			panels.add((CustomCodePanel) load(name));
		}
	}

	void showWindow() {
		frame = new JFrame("Installer");
		JPanel buttons = new JPanel();
		buttons.add(previous);
		buttons.add(next);
		buttons.add(exit);
		JPanel south = new JPanel(new BorderLayout());
		south.add(status, BorderLayout.NORTH);
		south.add(progress, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		frame.getContentPane().add(title, BorderLayout.NORTH);
		frame.getContentPane().add(center, BorderLayout.CENTER);
		frame.getContentPane().add(south, BorderLayout.SOUTH);
		previous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (panels.get(current).okToGoPrevious()) {
					show(current - 1, -1);
				}
			}
		});
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (panels.get(current).okToContinue()) {
					show(current + 1, 1);
				}
			}
		});
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Installation cancelled");
				System.exit(1);
			}
		});
		frame.setSize(1000, 600);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		show(0, 1);
		frame.setVisible(true);
	}

	/** Shows panel index, or the next one in the direction that wants to be shown. */
	private void show(int index, int direction) {
		for (; index >= 0 && index < panels.size(); index += direction) {
			CustomCodePanel panel = panels.get(index);
			if (panel.setupUI(new CustomCodePanelProxy(store))) {
				current = index;
				center.removeAll();
				center.add(new JScrollPane(panel), BorderLayout.CENTER);
				title.setText(panel.getTitle());
				previous.setEnabled(index > 0);
				frame.validate();
				frame.repaint();
				panel.panelIsDisplayed();
				return;
			}
		}
		if (index >= panels.size()) {
			install();
		}
	}

	/** The install actions, in a worker thread so the window shows their progress. */
	private void install() {
		previous.setEnabled(false);
		next.setEnabled(false);
		center.removeAll();
		title.setText("Installing...");
		frame.repaint();
		final InstallerProxy proxy = new InstallerProxy(store) {
			@Override
			public void setProgressPercentage(final float percent) {
				progress.setValue((int) percent);
			}

			@Override
			public void setProgressStatusText(String text) {
				status.setText(text);
			}
		};
		new Thread() {
			@Override
			public void run() {
				int code = 0;
				try {
					((CustomCodeAction) load("DisableCancelButtonAction")).install(proxy);
					((CustomCodeAction) load("CIInstallerWrapper")).install(proxy);
				} catch (InstallerProxy.Abort e) {
					code = e.code;
				} catch (Exception e) {
					e.printStackTrace();
					code = 1;
				}
				for (String name : RESULTS) {
					System.out.println(name + "=" + store.substitute("$" + name + "$"));
				}
				System.exit(code);
			}
		}.start();
	}

	public void setNextButtonEnabled(boolean enabled) {
		next.setEnabled(enabled);
	}

	public void setExitButtonEnabled(boolean enabled) {
		exit.setEnabled(enabled);
	}
}
