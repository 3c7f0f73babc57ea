package alvolio.ia.installer.customcode.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.File;

public class EvaluateInstallationDirectoryIsFile extends CustomCodeRule {

	@Override
	public boolean evaluateRule() {
		// True for any existing path that is not a directory, such as a plain file; a missing path
		// gives false.
		File installationDirectory = new File(ruleProxy.substitute("$USER_INSTALL_DIR$"));
		if (installationDirectory.exists()) {
			/* If the path already exists and is not a directory. */
			if (!installationDirectory.isDirectory()) {
				return true;
			}
		}
		return false;
	}

}
