package hcss.common;

import java.io.File;
import java.io.IOException;

/**
 * Installs a project into a directory.
 */
public interface Installation {
	/**
	 * Where an install item goes: the main installation, its test folder, or a library.
	 */
	enum Dist {
		MAIN, TEST, LIB;

		/**
		 * @return the distribution named by the text, or null for an empty or unknown text
		 */
		public static Dist parse(String text) {
			// Compares with toString, so "main", "MAIN" and "Main" all match; a null text matches
			// nothing and gives null.
			for (Dist dist : values()) {
				if (dist.toString().equalsIgnoreCase(text)) {
					return dist;
				}
			}
			return null;
		}

		/**
		 * Lower-case, which parse accepts, so a written name parses back to the same value.
		 */
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}

	ProgressMonitor getProgressMonitor();

	void setProgressMonitor(ProgressMonitor monitor);

	void setInstallFilter(InstallFilter filter);

	void unpack(File zip, Dist dist) throws IOException;

	void unpack(File zip, Dist dist, String subdir) throws IOException;

	void install(Project project, File parent, String name) throws IOException;
}
