/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * What an uninstall action sees of the uninstaller.
 */
public class UninstallerProxy extends VariableStore {
	public UninstallerProxy(VariableStore shared) {
		super(shared);
	}
}
