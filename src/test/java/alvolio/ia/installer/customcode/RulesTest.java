/*
 * Checks four custom rules against temporary paths; each rule is bound to a fresh RuleProxy over
 * one shared VariableStore, whose install directory and release number are set just before
 * evaluation.
 */
package alvolio.ia.installer.customcode;

import static org.junit.Assert.assertEquals;

import alvolio.ia.installer.customcode.rules.AdminRule;
import alvolio.ia.installer.customcode.rules.EvaluateInstallationDirectoryDoesNotContainVersion;
import alvolio.ia.installer.customcode.rules.EvaluateInstallationDirectoryHasFiles;
import alvolio.ia.installer.customcode.rules.EvaluateInstallationDirectoryIsFile;

import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.RuleProxy;
import com.zerog.ia.api.pub.VariableStore;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final VariableStore store = new VariableStore();

	private boolean evaluate(CustomCodeRule rule, File installDir) {
		store.setVariable("USER_INSTALL_DIR", installDir.getPath());
		store.setVariable("USER_RELEASE_BUILD_NR_NO_SPACE", "14.0.3");
		rule.setRuleProxy(new RuleProxy(store));
		return rule.evaluateRule();
	}

	@Test
	public void installDirectoryRules() throws Exception {
		// A regular file named after release 14.0.3, an empty folder, a folder holding one file,
		// and a path that does not exist.
		File file = tmp.newFile("hipe_v14.0.3");
		File empty = tmp.newFolder("hipe");
		File full = tmp.newFolder("full");
		new File(full, "x").createNewFile();
		File missing = new File(tmp.getRoot(), "new");

		assertEquals(true, evaluate(new EvaluateInstallationDirectoryIsFile(), file));
		assertEquals(false, evaluate(new EvaluateInstallationDirectoryIsFile(), empty));
		assertEquals(false, evaluate(new EvaluateInstallationDirectoryIsFile(), missing));

		assertEquals(true, evaluate(new EvaluateInstallationDirectoryHasFiles(), full));
		assertEquals(false, evaluate(new EvaluateInstallationDirectoryHasFiles(), empty));
		assertEquals(false, evaluate(new EvaluateInstallationDirectoryHasFiles(), missing));

		// The version rule is false for the path whose name holds 14.0.3 and true for one whose
		// name does not.
		assertEquals(true, evaluate(new EvaluateInstallationDirectoryDoesNotContainVersion(), empty));
		assertEquals(false, evaluate(new EvaluateInstallationDirectoryDoesNotContainVersion(), file));

		// The expected admin result depends on the account running the test: true only when
		// user.name is root.
		assertEquals("root".equals(System.getProperty("user.name")), evaluate(new AdminRule(), missing));
	}
}
