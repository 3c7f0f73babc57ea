/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

import java.io.File;

/**
 * Disk space and install directory of the installer.
 */
public class InstallerResources {
	private final VariableAccess variables;
	private final long required;

	/**
	 * @param required bytes that the installer lays down itself
	 */
	public InstallerResources(VariableAccess variables, long required) {
		this.variables = variables;
		this.required = required;
	}

	/** @return free bytes on the file system that holds the install directory */
	public long getAvailableDiskSpace() {
		File dir = new File(variables.substitute("$USER_INSTALL_DIR$")).getAbsoluteFile();
		while (!dir.exists() && dir.getParentFile() != null) {
			dir = dir.getParentFile();
		}
		return dir.getUsableSpace();
	}

	public long getRequiredDiskSpace() {
		return required;
	}

	public void setInstallDirectory(String directory) {
		variables.setVariable("USER_INSTALL_DIR", directory);
	}
}
