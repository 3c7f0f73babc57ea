/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * What a rule sees of the installer.
 */
public class RuleProxy extends VariableStore {
	public RuleProxy(VariableStore shared) {
		super(shared);
	}
}
