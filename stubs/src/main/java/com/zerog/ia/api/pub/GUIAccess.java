/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * The buttons of the installer window; the host implements it.
 */
public interface GUIAccess {
	void setNextButtonEnabled(boolean enabled);

	void setExitButtonEnabled(boolean enabled);
}
