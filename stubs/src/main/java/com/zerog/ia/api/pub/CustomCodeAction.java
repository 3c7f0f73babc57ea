/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * An action that the installer runs during install and uninstall.
 */
public abstract class CustomCodeAction {
	public abstract void install(InstallerProxy proxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy proxy) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();

	/** @return the expected duration of install in milliseconds */
	public long getEstimatedTimeToInstall(InstallerProxy proxy) {
		return 0;
	}
}
