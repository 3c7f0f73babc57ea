package alvolio.ia.installer.customcode.rules;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.io.File;

public class EvaluateInstallationDirectoryHasFiles extends CustomCodeRule {

	@Override
	public boolean evaluateRule() {
		// Only a non-empty existing directory passes. A missing path, a plain file or an empty
		// directory all return false.
		File installationDirectory = new File(ruleProxy.substitute("$USER_INSTALL_DIR$"));
		if (installationDirectory.exists()) {
			/* If the path already exists and is not a file. */
			if (installationDirectory.isDirectory()) {
				/* If the path is a directory and not empty. */
				String[] entries = installationDirectory.list();
				/* The listing is null when the directory cannot be read. */
				if (entries != null && entries.length > 0) {
					return true;
				}
			}
		}
		return false;
	}

}
