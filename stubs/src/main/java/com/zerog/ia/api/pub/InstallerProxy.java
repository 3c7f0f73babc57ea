/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

/**
 * What an install action sees of the installer. The host shows the progress by overriding the
 * progress methods.
 */
public class InstallerProxy extends VariableStore {
	/** Thrown by abortInstallation: the host ends the run with the code. */
	public static class Abort extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int code;

		public Abort(int code) {
			super("installation aborted with code " + code);
			this.code = code;
		}
	}

	public InstallerProxy() {
	}

	public InstallerProxy(VariableStore shared) {
		super(shared);
	}

	public void setProgressPercentage(float percent) {
	}

	public void setProgressStatusText(String text) {
	}

	public void abortInstallation(int code) {
		throw new Abort(code);
	}
}
