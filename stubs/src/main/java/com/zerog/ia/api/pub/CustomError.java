/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * The installer's error log: written to stderr.
 */
public class CustomError {
	private final StringBuilder errors = new StringBuilder();
	private String description = "";

	public void appendError(String message, int code) {
		errors.append(message).append(" (code ").append(code).append(")\n");
	}

	public void setLogDescription(String text) {
		description = text;
	}

	public void log() {
		System.err.print("ERROR LOG: " + errors);
		System.err.println(description);
		errors.setLength(0);
	}
}
