/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * What a custom panel sees of the installer.
 */
public class CustomCodePanelProxy extends VariableStore {
	public CustomCodePanelProxy(VariableStore shared) {
		super(shared);
	}
}
