/*
 * Runs during installation to check the running Java version against a required one, propose an
 * install directory beside an earlier installation, carry that installation's settings into
 * installer variables, and remove forbidden keys from property files in the user's hcss home.
 * install calls these steps in a fixed order. setProposedInstallDir fills the oldInstallDir field,
 * which readPropsFromPreviousInstallation needs, and installerVariables is created first because
 * every step reads or writes through it. Each of the two warning dialogs lets the user accept or
 * abort the installation.
 */
package alvolio.ia.installer.customcode;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateProps extends CustomCodeAction {

	// Constants
	private static final String VAR_HCSS_DIR = "var.hcss.dir";
	/**
	 * patchInvalidProps removes these keys from the user's property files. HIPE_PROPS, JIDE_PROPS
	 * and USER_PROPS name those files, and INSTALLED_PROPERTIES names the file read from the old
	 * install directory.
	 */
	private static final String VAR_HIFI_DIR = "var.hifi.dir";
	private static final String SPIRE_BUILD = "spire.build";
	private static final String VAR_PCSS_DIR = "var.pcss.dir";
	private static final String HIPE_PROPS = "hipe.props";
	private static final String JIDE_PROPS = "jide.props";
	private static final String USER_PROPS = "user.props";
	private static final String INSTALLED_PROPERTIES = "installed.properties";
	private static final String HCSS_INTERPRETER_PYTHON_HOME = "hcss.interpreter.python.home";
	private static final String HCSS_INTERPRETER_PYTHON_PATH = "hcss.interpreter.python.path";
	private static final String JAVA_VM_MEMORY_MIN = "java.vm.memory.min";
	/**
	 * setProposedInstallDir sets this to the directory above the chosen component location. It
	 * stays null when no location is usable, and then readPropsFromPreviousInstallation returns at
	 * once.
	 */
	private String oldInstallDir = null;
	/**
	 * Wraps the installer proxy for reading and writing installer variables; it is only assigned
	 * at the start of install, so no private method may run before that.
	 */
	private InstallerVariables installerVariables;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zerog.ia.api.pub.CustomCodeAction#install(com.zerog.ia.api.pub.InstallerProxy
	 * )
	 */
	@Override
	public void install(InstallerProxy ip) throws InstallException {

		installerVariables = new InstallerVariables(ip);

		// This check may abort the installation before any directory or property file is looked
		// at.
		checkVmVersion(ip);
		setProposedInstallDir((InstallerResources) ip.getService(InstallerResources.class));
		// This depends on oldInstallDir from the previous call; if no earlier location was found,
		// it returns without reading even hipe.props.
		readPropsFromPreviousInstallation();
		// This does not depend on oldInstallDir, so the property files are checked on fresh
		// installs too.
		patchInvalidProps(ip);
	}

	/**
	 * Checks if the installing java virtual machine version is older than the supported one
	 * 
	 * @param ip
	 */
	private void checkVmVersion( InstallerProxy ip) {
		String installedVersion = System.getProperty("java.version");
		String suggestedVersion = installerVariables.getJavaVmVersion();
		// Both version strings are itemized by their runs of digits. For example "1.6.0_20" gives
		// "1", "6", "0", "20" and "17.0.21" gives "17", "0", "21", "0".
		String[] itemizedInstalledVersionValues = itemize(installedVersion);
		String[] itemizedSupportedVersionValues = itemize(suggestedVersion);

		boolean requestImprovement = false;
		// The four fields are compared like a dictionary order: a field only counts when every
		// earlier field is equal. For example, 1.8.0_20 against 1.8.0_151 has 1, 8 and 0 equal and
		// 20 < 151, so a warning is shown; 11.0.2 against 1.8.0 matches no branch because 11 > 1.
		if (Integer.parseInt(itemizedInstalledVersionValues[0]) < Integer
				.parseInt(itemizedSupportedVersionValues[0])) {
			requestImprovement = true;
		} else if ((Integer.parseInt(itemizedInstalledVersionValues[0]) == Integer
				.parseInt(itemizedSupportedVersionValues[0]))
				&& (Integer.parseInt(itemizedInstalledVersionValues[1]) < Integer
						.parseInt(itemizedSupportedVersionValues[1]))) {
			requestImprovement = true;
		} else if ((Integer.parseInt(itemizedInstalledVersionValues[0]) == Integer
				.parseInt(itemizedSupportedVersionValues[0]))
				&& (Integer.parseInt(itemizedInstalledVersionValues[1]) == Integer
						.parseInt(itemizedSupportedVersionValues[1]))
				&& (Integer.parseInt(itemizedInstalledVersionValues[2]) < Integer
						.parseInt(itemizedSupportedVersionValues[2]))) {
			requestImprovement = true;
		} else if ((Integer.parseInt(itemizedInstalledVersionValues[0]) == Integer
				.parseInt(itemizedSupportedVersionValues[0]))
				&& (Integer.parseInt(itemizedInstalledVersionValues[1]) == Integer
						.parseInt(itemizedSupportedVersionValues[1]))
				&& (Integer.parseInt(itemizedInstalledVersionValues[2]) == Integer
						.parseInt(itemizedSupportedVersionValues[2]))
				&& (Integer.parseInt(itemizedInstalledVersionValues[3]) < Integer
						.parseInt(itemizedSupportedVersionValues[3]))) {
			requestImprovement = true;
		}
		if (requestImprovement) {
			ZGStandardDialog diag = new ZGStandardDialog("Wrong Java Version",
					"The version of java installed is not supported",
					"The installed version of the installed java virtual machine is: " + installedVersion
					+ ". The official supported version is " + suggestedVersion + "."
					+ "You can proceed with the installation but may experience errors. It is advised that you upgrade the java installation. "
					+ "If you decide not to upgrade, from experience we suggest not to use more than 1536 MBs of java memory.");
			diag.setAlertLevel(1);
			diag.setDefaultButtonLabel("Accept");
			diag.setCancelButtonLabel("Quit");
			diag.setCancelButtonVisible(true);
			diag.setModal(true);
			diag.setVisible(true);
			int response = diag.getLastButtonPressed();
			// Any result other than 1 aborts the installation; patchInvalidProps reads the button
			// in the same way.
			if (response != 1) {
				ip.abortInstallation(0);
			}
		}
	}

	/**
	 * @return the first four runs of digits of the version; missing fields count as "0"
	 */
	private static String[] itemize(String version) {
		String[] values = { "0", "0", "0", "0" };
		Matcher digits = Pattern.compile("\\d+").matcher(version);
		// Non-digit text such as "_" or "-ea" only separates fields and is never stored; a string
		// with no digits leaves all four fields at "0".
		for (int i = 0; i < values.length && digits.find(); i++) {
			values[i] = digits.group();
		}
		return values;
	}

	/**
	 * Patch invalid properties in property files
	 * 
	 * @param ip
	 */
	private void patchInvalidProps(InstallerProxy ip) {
		// The three property files are looked up by name directly inside this directory.
		String propsFilesPath = installerVariables.getUserHomeHcss();
		// Maps each property file to the keys it must not contain. user.props forbids two more
		// keys than the others: the minimum memory key and the maximum memory key.
		HashMap<File, String[]> invalidPropsByFile = new HashMap<File, String[]>();
		String[] userProps = { VAR_HCSS_DIR, HCSS_INTERPRETER_PYTHON_PATH,
				HCSS_INTERPRETER_PYTHON_HOME, VAR_PCSS_DIR, SPIRE_BUILD,
				VAR_HIFI_DIR, JAVA_VM_MEMORY_MIN, installerVariables.getJavaVmMemoryMaxVariableName() };
		invalidPropsByFile.put(new File(propsFilesPath + File.separatorChar + USER_PROPS),
				userProps);
		String[] jideProps = { VAR_HCSS_DIR, HCSS_INTERPRETER_PYTHON_PATH,
				HCSS_INTERPRETER_PYTHON_HOME, VAR_PCSS_DIR, SPIRE_BUILD, VAR_HIFI_DIR };
		invalidPropsByFile.put(new File(propsFilesPath + File.separatorChar + JIDE_PROPS),
				jideProps);
		String[] hipeProps = { VAR_HCSS_DIR, HCSS_INTERPRETER_PYTHON_PATH,
				HCSS_INTERPRETER_PYTHON_HOME, VAR_PCSS_DIR, SPIRE_BUILD, VAR_HIFI_DIR };
		invalidPropsByFile.put(new File(propsFilesPath + File.separatorChar + HIPE_PROPS),
				hipeProps);

		// HashMap gives no fixed order, so the files, and their dialogs, may come in any order.
		// Each file is handled on its own: an IOException on one is printed and the loop moves on
		// to the next.
		for (File propsFile : invalidPropsByFile.keySet()) {
			try {
				Properties props = new Properties();
				// A file that does not exist is skipped without any message.
				if (propsFile.exists()) {
					try (FileInputStream in = new FileInputStream(propsFile)) {
						props.load(in);
					}
					boolean invalidPropFound = false;
					String invalidPropsAlertMessage = "";
					String backupFileName = "";
					for (String invalidProp : invalidPropsByFile.get(propsFile)) {
						// Each key that is found is recorded for the message and removed from the
						// in-memory copy, and that copy is what gets stored later.
						if (props.get(invalidProp) != null) {
							invalidPropFound = true;
							invalidPropsAlertMessage = invalidPropsAlertMessage
									   		+ invalidProp + ", ";
							props.remove(invalidProp);
						}
					}
					if (invalidPropFound) {
						// This drops the trailing ", " left by the loop, so "var.hcss.dir,
						// spire.build, " becomes "var.hcss.dir, spire.build". invalidPropFound
						// guarantees at least one entry, so the string holds at least two
						// characters.
						invalidPropsAlertMessage = invalidPropsAlertMessage
								.substring(0, invalidPropsAlertMessage.length() - 2);
						String propertyFileName = propsFile.getAbsolutePath().substring(
								propsFile.getAbsolutePath().lastIndexOf(File.separatorChar) + 1);
						// Appending the current time in milliseconds gives repeated runs distinct
						// backup names next to the original file.
						backupFileName = propsFile.getAbsolutePath() + ".back."
								+ (new Date()).getTime();
						ZGStandardDialog diag = new ZGStandardDialog("Error in configuration: "
								+ propertyFileName, "An error in the configuration file "
								+ propertyFileName + " has been found!",
								"In the file: " + propsFile.getAbsolutePath()
										+ " the folowing invalid properties were found: "
										+ invalidPropsAlertMessage + ". "
								+ "You should not specify these properties in this file. You can choose to take backup of this file with the name: "
								+ backupFileName + " and rewrite the original file omitting the invalid properties or quit the installation");
						diag.setAlertLevel(1);
						diag.setDefaultButtonLabel("Accept");
						diag.setCancelButtonLabel("Quit");
						diag.setCancelButtonVisible(true);
						diag.setModal(true);
						diag.setVisible(true);
						int response = diag.getLastButtonPressed();
						if (response != 1) {
							ip.abortInstallation(0);
						}
						// Backup
						File backupFile = new File(backupFileName);
						FileInputStream fis = new FileInputStream(propsFile);
						FileOutputStream fos = new FileOutputStream(backupFile);

						byte[] bytes = new byte[4096];
						int data;

						while ((data = fis.read(bytes)) != -1) {
							fos.write(bytes, 0, data);
						}
						fis.close();
						fos.close();

						// Patch
						try (FileOutputStream out = new FileOutputStream(propsFile)) {
							props.store(out, "property file was written by the hipe installer");
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.out);
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Proposes the installation dir for the distribution of hipe, next to the directory of the
	 * previous installation: .../hipe_vX.Y.Z/
	 * 
	 * @param irs
	 */
	private void setProposedInstallDir(InstallerResources irs) {
		try {
			String hipeVersionNrNoSpace = installerVariables.getUserReleaseBuildNrNoSpace();

			String commonCompLoc = installerVariables.getCommonComponentLocations();
			String hifiCompLoc = installerVariables.getHifiComponentLocations();
			String pacsCompLoc = installerVariables.getPacsComponentLocations();
			String spireCompLoc = installerVariables.getSpireComponentLocations();

			// Locations are tried in a fixed priority: HIFI, then PACS, SPIRE and common. The
			// first one that is non-null, non-empty and not the text "NULL" in any case wins.
			if ( hifiCompLoc != null && !hifiCompLoc.equals("")
					&& !hifiCompLoc.equalsIgnoreCase("NULL")) {
				oldInstallDir = hifiCompLoc;
			} else if ( pacsCompLoc != null && !pacsCompLoc.equals("")
					&& !pacsCompLoc.equalsIgnoreCase("NULL")) {
				oldInstallDir = pacsCompLoc;
			} else if ( spireCompLoc != null && !spireCompLoc.equals("")
					&& !spireCompLoc.equalsIgnoreCase("NULL")) {
				oldInstallDir = spireCompLoc;
			} else if ( commonCompLoc != null && !commonCompLoc.equals("")
					&& !commonCompLoc.equalsIgnoreCase("NULL")) {
				oldInstallDir = commonCompLoc;
			}

			if ((oldInstallDir != null) && (!oldInstallDir.equals(""))
					&& (!oldInstallDir.equalsIgnoreCase("NULL"))) {
				// Two levels are cut off. For example, the location /opt/hcss/hipe_v10/hifi gives
				// /opt/hcss/hipe_v10 as oldInstallDir, and its parent /opt/hcss receives the
				// proposed hipe_v directory.
				oldInstallDir = oldInstallDir.substring(0,
						oldInstallDir.lastIndexOf(File.separatorChar));

				String hipeDir = oldInstallDir.substring(0, oldInstallDir.lastIndexOf(File.separatorChar));
				irs.setInstallDirectory(hipeDir + File.separatorChar
						+ "hipe_v" + hipeVersionNrNoSpace);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Read installed.properties file from the previous installation. Then read the hipe.props
	 * file from the user's hcss home and extract the java heap size from it.
	 */
	private void readPropsFromPreviousInstallation( ) {
		if (oldInstallDir == null) {
			return;
		}

		Properties installProps = null;
		File installedPropsFile = null;
		try {
			// installed.properties is looked up directly inside oldInstallDir.
			installedPropsFile = new File(oldInstallDir, INSTALLED_PROPERTIES);

			if (installedPropsFile.exists()) {
				installProps = new Properties();
				try (FileInputStream in = new FileInputStream(installedPropsFile)) {
					installProps.load(in);
				}

				String key = null;
				String value = null;
				// Properties loaded from a file hold only String keys and values, so the cast
				// below holds.
				Enumeration<?> keys = installProps.keys();
				while (keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					value = installProps.getProperty(key);

					// Keys are compared with names supplied by installerVariables; keys that match
					// none of them are ignored.
					if (key.equals(installerVariables.getRepositoryCacheDirVariableName())) {
						String formatedCacheDir;
						// On Windows, every backslash is replaced by the token "$/$"; elsewhere,
						// every forward slash is. For example, C:\data\cache becomes
						// C:$/$data$/$cache.
						if (System.getProperty("os.name").toLowerCase().contains("windows")) {
							formatedCacheDir = value.replace("\\", "$/$");
						} else {
							formatedCacheDir = value.replace("/", "$/$");
						}
						installerVariables.setRepositoryCacheDir(formatedCacheDir);
					} else if (key.equals(installerVariables.getLocalStoreDirVariableName())) {
						String formatedLocalStoreDir;
						if (System.getProperty("os.name").toLowerCase().contains("windows")) {
							formatedLocalStoreDir = value.replace("\\", "$/$");
						} else {
							formatedLocalStoreDir = value.replace("/", "$/$");
						}
						installerVariables.setLocalStoreDir(formatedLocalStoreDir);
					} else if (key.equals(installerVariables.getJavaVmMemoryMaxVariableName())) {
						setJavaHeapSize(value);
					} else if (key.equals(installerVariables.getProxyHostVariableName())) {
						// proxy related properties
						installerVariables.setProxyHost(value);
					} else if (key.equals(installerVariables.getProxyPortVariableName())) {
						installerVariables.setProxyPort(value);
					} else if (key.equals(installerVariables.getProxyUserVariableName())) {
						installerVariables.setProxyUser(value);
					} else if (key.equals(installerVariables.getProxyPasswordVariableName())) {
						installerVariables.setProxyPassword(value);
					}
				}
			}
			// search for the java heap size in the previous hipe.props file.
			// This read runs even when the previous installation has no installed.properties.
			File hipePropsFile = new File(installerVariables.getUserHomeHcss() + File.separatorChar + HIPE_PROPS);
			if (hipePropsFile.exists()) {
				installProps = new Properties();
				try (FileInputStream in = new FileInputStream(hipePropsFile)) {
					installProps.load(in);
				}
				// hipe.props is read after installed.properties, so a maximum memory value found
				// here overrides one taken from installed.properties above.
				if (installProps.containsKey(installerVariables.getJavaVmMemoryMaxVariableName())) {
					setJavaHeapSize(installProps.getProperty(installerVariables.getJavaVmMemoryMaxVariableName()));
				}
			}
		} catch (FileNotFoundException e) {
			// Both files are read inside one try, so an error on installed.properties also skips
			// the hipe.props read.
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}

	}

	/**
	 * Sets the install variable to the calculated value, after discarding characters other than
	 * digits from the given string. If the given string has an integer value of at most 512, the java
	 * heap size is set to 512 MBs.
	 * 
	 * @param stringToClean
	 *            the string from which all other characters other than digits will be parsed.
	 */
	private void setJavaHeapSize(final String stringToClean) {
		// remove whitespace
		String cleanedString = stringToClean.trim();
		// remove all non digits
		cleanedString = cleanedString.replaceAll("[^0-9]", "");

		// heap size is the set to be at least 512 MBs
		int heapSize;
		try {
			heapSize = Integer.valueOf(cleanedString).intValue();
		} catch (NumberFormatException e) {
			// A value with no digits, or one too large for an int, is not carried over.
			return;
		}
		if (heapSize <= 512) {
			// Only the digits are kept, so "-Xmx1024m" becomes 1024 and "256m" is raised to 512.
			cleanedString = "512";
		}
		// The stored value is the digit string, not the parsed int, so "01024" is passed on as
		// "01024" because 1024 exceeds 512.
		installerVariables.setJavaVmMemoryMax(cleanedString);
	}

	/**
	 * This action does nothing on uninstall, so backups and rewritten property files made during
	 * install are left in place.
	 */
	@Override
	public void uninstall( UninstallerProxy up) throws InstallException {
	}

	@Override
	public String getUninstallStatusMessage() {
	  	return "ValidateProps";
	}

	@Override
	public String getInstallStatusMessage() {
	  	return "ValidateProps";
	}
}
