/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.installshield.wizard.service.file;

public class FileService {
	/** @return the size as readable text, such as "512 B" or "1.5 GB" */
	public String formatSizeAsBytes(long bytes) {
		String[] units = { "B", "kB", "MB", "GB" };
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, units[unit]);
	}
}
