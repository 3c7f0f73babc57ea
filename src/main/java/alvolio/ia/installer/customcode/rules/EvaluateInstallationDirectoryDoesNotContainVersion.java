package alvolio.ia.installer.customcode.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.File;

public class EvaluateInstallationDirectoryDoesNotContainVersion extends CustomCodeRule {

	@Override
	public boolean evaluateRule() {
		// Only the last path element is searched, so a version found in a parent directory does
		// not count.
		File installationDirectory = new File(ruleProxy.substitute("$USER_INSTALL_DIR$"));
		String releaseCode = ruleProxy.substitute("$USER_RELEASE_BUILD_NR_NO_SPACE$");
		// An empty release code is found at index 0 of any name, so this rule then returns false.
		if (installationDirectory.getName().indexOf(releaseCode) < 0) {
			/* If the directory name does not contain the release build number. */
			return true;
		}
		return false;
	}

}
