/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * A condition that the installer evaluates.
 */
public abstract class CustomCodeRule {
	protected RuleProxy ruleProxy;

	/** Called by the host before evaluateRule. */
	public void setRuleProxy(RuleProxy proxy) {
		ruleProxy = proxy;
	}

	public abstract boolean evaluateRule();
}
