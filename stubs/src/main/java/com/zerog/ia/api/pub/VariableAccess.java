/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * Reads and writes installer variables.
 */
public interface VariableAccess {
	/** @return the text with each $NAME$ replaced by the variable's value */
	String substitute(String text);

	/** @return the variable's previous value, or null */
	Object setVariable(String name, Object value);
}
