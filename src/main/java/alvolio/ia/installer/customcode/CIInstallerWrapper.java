/*
 * Runs the HCSS download and installation from inside an installer custom action, and also acts as
 * its progress monitor. install(InstallerProxy) copies installer variables into fields and runs
 * the install with a filter built from them. It then appends settings to installed.properties and
 * to hipe.props if that file exists, and renames bin to apps before recreating an empty bin. The
 * first failing step logs a custom error, sets CI_INSTALLER_WRAPPER_ERROR to 1 and stops; success
 * sets it to 0. Progress calls drive the installer's bar and status text with a time estimate,
 * using the GUI handle that DisableCancelButton.setupUI must already have stored.
 */
package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import hcss.Installer;
import hcss.common.InstallFilter;
import hcss.common.Installation;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.filter.CmdLineReportFilter;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallProjects;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.CmdLineDownloadProgressMonitor;
import hcss.installer.InstallationImpl;
import hcss.installer.RepositoryImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Custom code action that runs the HCSS installer, patches the resulting
 * property files and reports the installation progress to the installer.
 */
public class CIInstallerWrapper extends CustomCodeAction implements ProgressMonitor {
    /**
     * Fixed estimate in milliseconds returned by getEstimatedTimeToInstall; it does not depend on
     * the real download size.
     */
    private final long TOTAL_TIME_NEEDED = 6000L;

    private final String permSize = "256m";

    /**
     * Settings copied from installer variables by readPropsFromInstallerProxy; install(), the
     * patch builders and setProjectName read them, so that method has to run first.
     */
    private String userReleaseBuildNr;
    private String installDirFullPath;
    private String installParentDir;
    private String installDir;
    private String trackNr;
    private String buildNr;
    private String hipeVersion;
    private String projectName;
    private String javaHeapSize;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private boolean installSrc;
    /**
     * Becomes true only when a usable proxy host was given; it then also adds the proxy keys to
     * installed.properties.
     */
    private boolean setProxy = false;
    private String cacheDir = null;
    private String localStoreDir = null;
    /**
     * Projects left out of the installation; setProjectName fills it and install() passes it to
     * InstallProjects.
     */
    Set<String> excludedProjectsSet = new HashSet<String>();
    private InstallerProxy ip;
    private UninstallerProxy up;
	private InstallerVariables installerVariables;


    @Override
    public void install(InstallerProxy ip)
	throws InstallException {

	// Kept in a field because the progress callbacks later need it to update the bar and status
	// text.
	this.ip = ip;
	installerVariables = new InstallerVariables(ip);
	
	// Must come before install(), which reads the paths, project name and exclusions set here.
	readPropsFromInstallerProxy();
	
	try {
	    install();
	} catch (Exception e) {
	    createErrorReport(ip, "ERROR installing HIPE - CIB installer threw an exception", e );
	    return;
	}	
	
	// Runs only after a successful install; each later step also returns early on its own failure.
	ArrayList<String> propsToPatch = createInstalledPropsPatchStr();	
	File propFile = new File(installDirFullPath, "installed.properties");
	try {
		patchPropFile(propFile, propsToPatch);
	} catch (Throwable e) {
	    createErrorReport(ip, "ERROR installing HIPE - Error patching '" + propFile + "'", e );
	    return;
	}
	
	// Points at hipe.props in the .hcss folder of the user's home directory.
	File hipePropsfile = new File(ip.substitute("$USER_HOME$$/$.hcss") + File.separatorChar + "hipe.props");
	
	try {
		// Hipe.props won't exist for a fresh install
	    if(isPatchingOfPropsFileNeeded(hipePropsfile)) {
	    	patchPropFile(hipePropsfile, createHipePropsPatchStr());
	    }
	} catch (Throwable e) {
	    createErrorReport(ip, "ERROR installing HIPE - Error patching '" + hipePropsfile + "'", e );
	    return;
	}
	
	// The bin contents end up under apps, and an empty bin is left in place.
	try {
		// move bin dir to apps dir
		moveBinDirectory(new File(installDirFullPath, "bin"), new File(installDirFullPath, "apps"));
	} catch (Exception e) {
	    createErrorReport(ip, "ERROR installing HIPE - Error moving bin directory", e );
	    return;
	}
	
	// Reached only when every step succeeded; each failure path sets the same variable to 1
	// instead.
	ip.setVariable("CI_INSTALLER_WRAPPER_ERROR", "0");
    }


    /**
     * Prints the message and trace to stderr. It then builds a log text from the message, the
     * exception's message and frames, and a Caused by block for each nested cause, and records
     * that text as a custom error with code 97.
     */
    private void createErrorReport(InstallerProxy ip, String msg, Throwable e) {
	System.err.println("\n" + msg);
    e.printStackTrace(System.err);
    
	String logDescription = msg + "\n\n";
    logDescription += e.getMessage() + "\n";
    
    for( StackTraceElement ste : e.getStackTrace()) { 
    	logDescription += "\t" + ste.toString()  + "\n";
    }
     
    // Walks the whole cause chain; reassigning e makes each pass handle the next deeper cause.
    while(e.getCause() != null) {
    	logDescription += "Caused by: " + e.getCause().getMessage() + "\n";
        for( StackTraceElement ste : e.getCause().getStackTrace()) { 
        	logDescription += "\t" + ste.toString()  + "\n";
        }
    	e = e.getCause();
    }

    CustomError ce = (CustomError)ip.getService(CustomError.class);
    ce.appendError("ERROR installing HIPE", 97);
    ce.setLogDescription(logDescription);
    ce.log();
    ip.setVariable("CI_INSTALLER_WRAPPER_ERROR", "1");
    
    }

    /**
     * Fetches project information for projectName, trackNr and buildNr through a repository at
     * cacheDir. It then installs the project as installDir under installParentDir, with this
     * object receiving the progress calls.
     */
    private void install() throws IOException,
	    URISyntaxException {

	String javaHome = ip.substitute("$JAVA_HOME$");
	// The install libraries run in this JVM, so java.home is pointed at the Java home the
	// installer resolved.
	System.setProperty("java.home", javaHome);
	System.out.println("java.home=" + javaHome);

	System.setProperty("hcss.installer.clean", "false");

	// The current jar
	URL url = Installer.class.getProtectionDomain().getCodeSource()
		.getLocation();
	// The jar that holds the Installer class is handed to InstallationImpl below.
	File cibExe = new File(url.toURI());

	// Documentation is always included, main sources and their unpacking follow installSrc, test
	// sources and tests stay off, and projects in excludedProjectsSet are dropped.
	InstallFilter filter = new CmdLineReportFilter();

	// Docs are always installed
	InstallDocItem doc = new InstallDocItem(true);

	// Source code?
	InstallSourceItem src = new InstallSourceItem(installSrc, Installation.Dist.MAIN);
	InstallSourceItem test = new InstallSourceItem(false, Installation.Dist.TEST);

	InstallTestItem installTest = new InstallTestItem(false);

	UnpackSourceItem unpack = new UnpackSourceItem(installSrc,
		Installation.Dist.MAIN);
	UnpackSourceItem unpacktest = new UnpackSourceItem(false,
		Installation.Dist.TEST);
	InstallProjects projects = new InstallProjects(
		new ArrayList<String>(excludedProjectsSet), false);
	filter.setInstallItemFilters(doc, installTest, src, test, unpack,
		unpacktest, projects);

	Repository repository = new RepositoryImpl(cacheDir);
	// A separate console monitor covers only the project-information download; it is detached from
	// the repository once the project is fetched.
	ProgressMonitor monitor = new CmdLineDownloadProgressMonitor(
		"Connect repositories",
		CmdLineDownloadProgressMonitor.Unit.KB);
	repository.setProgressMonitor(monitor);
	monitor.setLabel("Downloading project information");

	Project project = repository.getProject(projectName, trackNr, buildNr);	
	
	monitor.setLabel("Downloaded all project information");
	monitor.done();
	repository.setProgressMonitor(null);

	// From here on, progress calls land in this class, which forwards them to the installer UI.
	ProgressMonitor installMonitor = this;		
	InstallationImpl install = new InstallationImpl(cibExe);	
    install.setProgressMonitor(installMonitor);
    install.setInstallFilter(filter);
    install.install(project, new File(installParentDir), installDir);    
    installMonitor.setLabel("Installation complete");
    installMonitor.done();
    
    }
    
    private void readPropsFromInstallerProxy() {    
		System.out.println("Configuring the installer wrapper");
	      
		userReleaseBuildNr = installerVariables.getUserReleaseBuildNrNoSpace();
		System.out.println("User Release: " + userReleaseBuildNr);
	
		installDirFullPath = installerVariables.getUserInstallDir();
		System.out.println("Installation Directory: " + installDirFullPath);
		// Splits at the last separator, e.g. /opt/apps/hipe gives parent /opt/apps and directory
		// name hipe, because install() takes them separately.
		installParentDir = installDirFullPath.substring(0, installDirFullPath.lastIndexOf(File.separatorChar));
		installDir =  installDirFullPath.substring(installDirFullPath.lastIndexOf(File.separatorChar) + 1);
		 
		trackNr = installerVariables.getTrackNr();
		System.out.println("Track: " + trackNr);
		
		buildNr = installerVariables.getBuildNr();
		System.out.println("Build: " + buildNr);	

		hipeVersion = installerVariables.getHipeVersion();
		System.out.println("Hipe Version: " + hipeVersion);
		
		// These values can arrive wrapped in double quotes, so the quotes are removed before the
		// values are used as paths.
		cacheDir = stripQuotes(installerVariables.getRepositoryCacheDir());
		System.out.println("Repository directory: " + cacheDir);

		localStoreDir = stripQuotes(installerVariables.getLocalStoreDir());
		System.out.println("Repository directory: " + localStoreDir);
		
		// Sets projectName and the exclusion set from the chosen features.
		setProjectName(installerVariables.getChosenInstallFeatureList());
		
		installSrc = Boolean.valueOf(installerVariables.getInstallSource());
		System.out.println("Install Source Code: " + installSrc);
		
		// The maximum memory value is read as megabytes, e.g. "1024" becomes 1024m.
		javaHeapSize = stripQuotes(installerVariables.getJavaVmMemoryMax()) + "m";
		System.out.println("Java Heap Size: " + javaHeapSize);
		
		proxyHost = installerVariables.getProxyHost();
		proxyPort = installerVariables.getProxyPort();
		proxyUser = installerVariables.getProxyUser();
		proxyPassword = installerVariables.getProxyPassword();
		
		System.out.println();
		
		// If we have got a proxy host, patch system props
	    if (proxyHost != null && !proxyHost.equals("") && !proxyHost.equals("NULL")) {
	    	 setProxy = true;
	    	 setProxySettings();
	    }	  
	}


	/**
	 * Stores the proxy values as JVM system properties under the names InstallerVariables
	 * supplies, so the downloads in install() see them; the password is masked only in the console
	 * output.
	 */
	private void setProxySettings() {
		  // Configure the proxy to use on this machine
		  System.getProperties().put(installerVariables.getProxyHostVariableName(), proxyHost);
		  System.getProperties().put(installerVariables.getProxyPortVariableName(), proxyPort);
		  System.getProperties().put(installerVariables.getProxyUserVariableName(), proxyUser);
		  System.getProperties().put(installerVariables.getProxyPasswordVariableName() , proxyPassword);

		  System.out.println("Setting the proxy server");
		  System.out.println("proxyHost = " + proxyHost);
		  System.out.println("proxyPort = " + proxyPort);
		  System.out.println("proxyUser = " + proxyUser);
		  System.out.println("proxyPassword = ********");
		  System.out.println();
	  }
		
    /**
     * Removes one leading and one trailing double quote independently, so "C:\data" becomes
     * C:\data, and a value with only a trailing quote loses just that quote. Strings of two
     * characters or fewer, including a bare pair of quotes, come back unchanged.
     */
    private String stripQuotes(String str) {
	    	
	    	// this is needed due to the fact that installshield/zerog creates a string..
	    	// "\"path....\""
	    	// Remove quotes start & end
			if (str.length() <= 2) {
				return str;
			}
						
			if (str.charAt(0) == '"') {
				str = str.substring(1);
			}
			
			if (str.charAt(str.length()-1) == '"') {
				str = str.substring(0, str.length() - 1);
			}
				
			return str;
		}
	
	/**
	 * Builds the lines appended to installed.properties: fixed paths and titles, the release and
	 * heap settings, the repository paths when set, the proxy keys when setProxy is true, and the
	 * release-check settings.
	 */
	private ArrayList<String> createInstalledPropsPatchStr() {
		ArrayList<String> ret = new ArrayList<String>();
		
		ret.add( "hcss.interpreter.python.path={${var.hcss.dir}/data/,${var.hcss.dir}/scripts/}");
		ret.add( "var.pcss.dir=${var.hcss.dir}");
		ret.add( "spire.build=file:${var.hcss.dir}");
		ret.add( "var.hifi.dir=${var.hcss.dir}");
		ret.add( "hcss.hipe.windowTitle=HIPE");
		ret.add( "hcss.hipe.welcomeSubtitle=<font color='#ff0000' size='+1'>HIPE Version: " + userReleaseBuildNr + "</font>");
		ret.add( "hcss.release.user=" + hipeVersion);
		ret.add( installerVariables.getJavaVmMemoryMaxVariableName() + "=" + javaHeapSize);
		
		
		// Paths go through createPathString so that Windows backslashes survive properties-file
		// escaping.
		if(cacheDir != null)
			ret.add(installerVariables.getRepositoryCacheDirVariableName() + "=" + createPathString(cacheDir));
		
		if(localStoreDir != null)
			ret.add(installerVariables.getLocalStoreDirVariableName() + "=" + createPathString(localStoreDir));

		if(setProxy) {
			ret.add(installerVariables.getProxyHostVariableName() + "=" + proxyHost);
			ret.add(installerVariables.getProxyPortVariableName() + "=" + proxyPort);
			ret.add(installerVariables.getProxyUserVariableName() + "=" + proxyUser);
			ret.add(installerVariables.getProxyPasswordVariableName() + "=" + proxyPassword);			
		}

		// Patch in the release update scripts.
		if(userReleaseBuildNr.indexOf("RC") < 0) {
			ret.add("hcss.release.check=true");

			String baseURL = "http://updates.example/hipe/installers/";
			// The data model, 32 or 64, picks the Windows or Linux installer folder; the Mac entry
			// has no such suffix.
			String arch = System.getProperty("sun.arch.data.model"); // 32/64

			// An OS whose name matches none of windows, linux or mac gets hcss.release.check=true
			// with no installer entries.
			if (System.getProperty("os.name").toLowerCase()
					.contains("windows")) {
				// %VER_D%, %VER_U% and %PATH% are written literally, for whatever reads these keys
				// to fill in.
				ret.add("hcss.release.installer=" + baseURL + "v%VER_D%/Windows"
						+ arch + "/VM/HIPE_%VER_U%_INSTALLER.exe");
				// Four backslashes in source become two in the file, which a properties reader
				// turns into one separator.
				ret.add("hcss.release.install=%PATH%\\\\"
						+ "HIPE_%VER_U%_INSTALLER.exe");
			} else if (System.getProperty("os.name").toLowerCase()
					.contains("linux")) {
				ret.add("hcss.release.installer=" + baseURL + "v%VER_D%/Linux"
						+ arch + "/VM/HIPE_%VER_U%_INSTALLER.bin");
				ret.add("hcss.release.install=%PATH%/"
						+ "HIPE_%VER_U%_INSTALLER.bin");
			} else if (System.getProperty("os.name").toLowerCase()
					.contains("mac")) {
				ret.add("hcss.release.installer=" + baseURL
						+ "v%VER_D%/MacOSX/HIPE_%VER_U%_INSTALLER.zip");
				ret.add("hcss.release.install=unzip -o -d %PATH%"
						+ " %PATH%/HIPE_%VER_U%_INSTALLER.zip "
						+ ";"
						+ " chmod a+x %PATH%/HIPE_%VER_U%_INSTALLER.app/Contents/MacOS/HIPE_%VER_U%_INSTALLER"
						+ " ; %PATH%/HIPE_%VER_U%_INSTALLER.app/Contents/MacOS/HIPE_%VER_U%_INSTALLER");
			}
		} else {
			// Turn off release checking when installing an RC build. 
			ret.add("hcss.release.check=false");
		}
			
		return ret;
	}
	
	/**
	 * Whether to patch depends only on existence, so a missing file, as on a fresh install, is not
	 * created.
	 */
	private boolean isPatchingOfPropsFileNeeded(File file) throws FileNotFoundException, IOException {
		return file.exists();
	}	
	 
	/**
	 * hipe.props gets only the heap size and, when set, the local store path, under the same keys
	 * used in installed.properties.
	 */
	private ArrayList<String> createHipePropsPatchStr() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(installerVariables.getJavaVmMemoryMaxVariableName() + "=" + javaHeapSize);

		if(localStoreDir != null) {
			ret.add(installerVariables.getLocalStoreDirVariableName() + "=" + createPathString(localStoreDir));
		}
		return ret;
	}
	
	/**
	 * On Windows each backslash is doubled, e.g. C:\cache becomes C:\\cache, which properties
	 * escaping reads back as C:\cache; other systems get the string unchanged.
	 */
	private String createPathString(String str) {
		String ret = str;
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			ret = ret.replace("\\", "\\\\");
		}
		
		return ret;
	}
	
	/**
	 * Feature names are matched as substrings of the list. Four projects are always excluded, and
	 * a missing HIFI, PACS or SPIRE excludes that instrument's projects. Because PACS_ICC contains
	 * PACS, listing PACS alone keeps hcss.dp.pacs but drops hcss.icc.pacs, while listing PACS_ICC
	 * keeps both. The project name ends up as hcss whatever was chosen.
	 */
	private void setProjectName(String chosenInstallFeatureList) {
		
		System.out.println("Chosen Install Feature is: " + chosenInstallFeatureList);

		excludedProjectsSet.add("hcss.apps");
		excludedProjectsSet.add("hcss.services");
		excludedProjectsSet.add("hcss.hscops");
		excludedProjectsSet.add("ext.hscops");
		
		if( chosenInstallFeatureList.indexOf("HIFI") < 0) 
			excludedProjectsSet.add("hcss.dp.hifi");
		
		if( chosenInstallFeatureList.indexOf("PACS") < 0) {
			excludedProjectsSet.add("hcss.dp.pacs");
			excludedProjectsSet.add("hcss.icc.pacs");
		} else if (chosenInstallFeatureList.indexOf("PACS_ICC") < 0) {
			excludedProjectsSet.add("hcss.icc.pacs");
		}
		
		if( chosenInstallFeatureList.indexOf("SPIRE") < 0) {
			excludedProjectsSet.add("hcss.dp.spire");
			excludedProjectsSet.add("hcss.icc.spire");
		} else if (chosenInstallFeatureList.indexOf("SPIRE_ICC") < 0) {
			excludedProjectsSet.add("hcss.icc.spire");
		}
		
		System.out.print("Excluded projects set includes: {");
		for(String str: excludedProjectsSet) {
			System.out.print(" " + str);
		}
		System.out.println( " }");
		
		projectName = "hcss";
	}
	
	/**
	 * Opens the file in append mode, creating it if it is missing, so existing content stays and
	 * the new lines follow between two marker comments, the first one stamped with the current
	 * time.
	 */
	private void patchPropFile(File propFile , ArrayList<String> propsToPatch) throws IOException {		
		BufferedWriter bw = new BufferedWriter(new FileWriter(propFile, true));
		bw.write("#### Patched by the User Installer (CIInstallerWrapper) on " + new Date() + " ####");
		bw.newLine();

		for(String prop: propsToPatch) {
			bw.write(prop);
			bw.newLine();
		}

		bw.write("#### End of patch by User Installer (CIInstallerWrapper) ####");
		bw.newLine();

		bw.flush();
		bw.close();
	}
	
	/**
	 * Empties the install directory except for a top-level jre entry; the directory itself is
	 * kept, and failed deletions are only printed by deleteDir.
	 */
	@Override
	public void uninstall(UninstallerProxy up)
		throws InstallException {

		this.up = up;
		installDirFullPath = this.up.substitute("$USER_INSTALL_DIR$");

		// Delete all folders except the jre
		File installationDir = new File(installDirFullPath);

		for (String child : installationDir.list()) {
		    if (!child.equals("jre"))
		    	deleteDir(new File(installationDir, child));
		}

    }
    
    /**
     * Deletes depth first, children before their directory, because File.delete refuses non-empty
     * directories. The first failure is printed and returned at once, leaving the remaining
     * siblings in place.
     */
    private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
		    for (String child : dir.list()) {
			File f = new File(dir, child);
			boolean res = deleteDir(f);
			if (!res) {
			    System.err.println("Failed deleting "+f.toString());
			    return res;
			}
		    }
		}

		boolean res = dir.delete();
		if (!res) {
		    System.err.println("Failed deleting "+dir.toString());
		}
		return res;
	}
	
	/**
	 * <b>Description:</b>
	 * <br>Let the installer know how much time it is expected for the whole
	 * process.
	 * 
	 * @param argInstProxy
	 *            Reference to the installer {@code InstallerProxy}
	 * @return The number of milliseconds that the installation is expected to
	 *         take.
	 */
	@Override
	public long getEstimatedTimeToInstall(InstallerProxy argInstProxy) {
	    return TOTAL_TIME_NEEDED;
	}

	/**
	 * <b>Description:</b>
	 * <br>Provide the uninstall status message.
	 * 
	 * @return The status message for uninstallation process.
	 */
	@Override
	public String getUninstallStatusMessage() {
	    return "CIInstallerWrapper";
	}

	/**
	 * <b>Description:</b>
	 * <br>Provide the install status message.
	 * 
	 * @return The status message for installation process.
	 */
	@Override
	public String getInstallStatusMessage() {
	    return "CIInstallerWrapper";
	}


	/**
	 * Backspace character printed to erase the four-character percentage on the console before it
	 * is rewritten.
	 */
	private static char DEL = '\b';
    private String progressLabel = "Downloading and installing";
    
    /**
     * Progress state for the monitor callbacks; percentDone is the whole-number percentage of
     * workDone over workTotal.
     */
    private long workDone;
    private long workTotal;
    private int percentDone;

    /**
     * Parallel histories that grow by one entry for each printed update; calculateRemainingTime
     * reads them.
     */
    private ArrayList<Long> timeStampsArray = new ArrayList<Long>();
    private ArrayList<Long> workDoneArray = new ArrayList<Long>();
    
	/**
	 * Marks all work as finished and overwrites the last printed percentage with 100% before
	 * ending the console line.
	 */
	public void done()
	{
		workDone = workTotal;
	    percentDone = 100;
	    backspace(4);
	    printWork();
	    System.out.println();
	}
	
	/**
	 * No separate child is created: work reported through the child counts directly against this
	 * monitor's totals.
	 */
	public ProgressMonitor newChild(String label, long work, long childWeight)
	{
		return this;
	}
	
	/**
	 * A label longer than 74 characters keeps its first 20 and last 51 characters around ...,
	 * exactly 74, which fits the %-74s column in printLabel; null becomes Progress.
	 */
	public void setLabel(String label)
	{
		System.out.println();
		if (label == null)
			label = "Progress";
		if (label.length() > 74)
			label = label.substring(0, 20) + "..."
					+ label.substring(label.length() - 51);
		progressLabel = label;
		printLabel();
		printWork();
	}
	
	/**
	 * Resets the counters; must be called before worked, which divides by workTotal.
	 */
	public void setTotalWork(long totalWork)
	{
	    workTotal = totalWork;
	    workDone = 0;
	    percentDone = 0;
	}
	
	/**
	 * Ignores non-positive deltas and reprints only when the integer percentage rises by at least
	 * one, e.g. with workTotal 2000 a first delta of 15 stays at 0%, and a second 15 reaches 1%.
	 */
	public void worked(long workDelta)
	{
		if (workDelta <= 0)
			return;
		workDone += workDelta;
		int newPercent = (int) ((workDone * 100) / workTotal);
		if (newPercent - percentDone < 1)
			return;
		percentDone = newPercent;
		backspace(4);
		printWork();
	}
	
	private void printLabel()
	{
	    System.out.printf("%-74s ", progressLabel);
	    showProgress();
	}
	
	private void printWork()
	{
	    // Always four characters wide, which is exactly what backspace(4) removes.
	    System.out.printf("%3d%%", percentDone);
	    showProgress();
	}

	/**
	 * Called on every console update. It records a time and work sample, pushes the percentage to
	 * the installer bar, and sets the status text to the remaining-time estimate followed by the
	 * label, with everything up to its first ] removed.
	 */
	private void showProgress() 
	{			
		// Add current tstamp and work done to their arrays
		Long now = System.currentTimeMillis();
		
		timeStampsArray.add(now);
		workDoneArray.add(workDone);
		
		ip.setProgressPercentage(percentDone);	
		String text = progressLabel;		
		
		if (text.indexOf("]") >= 0) {
			text = text.substring(text.indexOf("]")
					+ 1);
		}
							
		// The remaining work, workTotal minus workDone, is narrowed to int for the estimate.
		String remainingTime =  calculateRemainingTime((int)(workTotal - workDone), timeStampsArray, workDoneArray) + " " ;
		
		text = remainingTime + text;

		// After the status text is set, the exit button is disabled on every update through the
		// static handle; DisableCancelButton.setupUI must have set it before progress starts.
		ip.setProgressStatusText(text);

		// Disable the Cancel button
		// gui must be filled by setupUI method
		DisableCancelButton.gui.setExitButtonEnabled(false);
	}

	/**
	 * @param workRemaining Number of remaining files to be downloaded
	 * @param timeStampsArray The array of timestamps. Assumes a set and equal amount of data, 
	 * 		so size of this array is equal to workDoneArray.size()
	 * @param workDoneArray The array with the work done, as a number. The work done between 
	 * 		currentIndex and currentIndex - 1
	 * @return
	 */
	private String calculateRemainingTime(int workRemaining, ArrayList<Long> timeStampsArray, ArrayList<Long> workDoneArray) {

	    // Needs at least three samples; with fewer, the waiting message is returned.
	    if( timeStampsArray.size() <= 2 ) {
		    return "Waiting for remaining download time estimation.";
		}
	    
	    
	    // Take the last 500 records
	    final int nrOfRecords = 500;
	    
	    double timeDelta = 0; 
	    double workDelta = 0;
	    
				
	    int endIndex = timeStampsArray.size() - 1;
	    
		// Sums up to the 500 newest intervals between consecutive samples. The newest interval has
		// weight 1 and each older one 1/1000 less, so the 500th counts about 0.5 and recent speed
		// dominates.
		for(int i = endIndex; i > 0; i--){
			if( (endIndex - i) < nrOfRecords) {
				double weight = 1 - ((endIndex - i) * ( 1.0 / (2 * nrOfRecords) ) ); // the weighing factor..
				timeDelta += (timeStampsArray.get(i) - timeStampsArray.get(i-1) ) * weight;
				workDelta += (workDoneArray.get(i) - workDoneArray.get(i-1) ) * weight;
			} else {
				break;
			}
		}	
		
		String ret = "";
		
		if(timeDelta > 0) {
		    // Work units per millisecond, e.g. weighted work of 1000 over 2000 ms gives 0.5, so
		    // 3000 units left give 6000 ms, shown as 6 sec remaining.
		    double workVsTimeRatio =  workDelta / timeDelta;
		    
		    // remaining Time estimate in ms
		    long remainingTimeEstimate = (long) (workRemaining / workVsTimeRatio);
		    
		    if(remainingTimeEstimate > 0) {
		    	remainingTimeEstimate = remainingTimeEstimate / 1000;
		    	ret = formatTime((int)remainingTimeEstimate) + " remaining.";    
		    }
		}	
	    
	    return ret;
	}

	/**
	 * Joins the hrs, min and sec parts with commas and leaves out zero parts, e.g. 3725 gives 1
	 * hrs, 2 min, 5 sec and 3600 gives 1 hrs. Hours are taken modulo 24, and zero seconds give an
	 * empty string.
	 */
	private String formatTime(int timeSeconds)  {
		
	    int sec = timeSeconds % 60;
	    int min =  (timeSeconds/60) % 60;
	    int hr = (timeSeconds / 3600) % 24;
	    
	    String ret = "";
	    if( hr > 0)
	    	ret = hr + " hrs";
	    
	    if( min > 0 && hr > 0) {
	    	ret =  ret + ", " + min + " min";
	    }
	    else if( min > 0 && hr == 0) {
	    	ret = ret + min + " min";
	    }
	    
	    if( sec > 0 && (hr > 0 || min > 0) ) {
	    	ret = ret + ", " + sec + " sec";
	    }
	    else if( sec > 0 && hr == 0 && min == 0) {
	    	ret = ret + sec + " sec";
	    }
	    
	    return ret;
	}
	
	private void backspace(int num)
	{
	    for(int i = 0; i < num; i++)
	       System.out.print(DEL);
	}

    
    /**
     * Checked exception for moveBinDirectory failures; install() reports it through
     * createErrorReport.
     */
    private class InstallationException extends Exception {
	private static final long serialVersionUID = 1L;

	public InstallationException(String msg) {
	    super(msg);
	}
    }

    /**
     * Renames bin to apps and then creates a new, empty bin in its place. A missing bin, a failed
     * rename or a failed mkdir each throws; after a failed mkdir, the contents already sit in
     * apps.
     */
    private void moveBinDirectory(File binDir, File appsDir) throws InstallationException {    	
		if (!binDir.exists() || !binDir.isDirectory()) {
			System.err.println(
					"ERROR moving '" + binDir + "' to '" + appsDir + "'");			
			System.err.println(
					"Directory '" + binDir + "' does not exist");
			throw new InstallationException(
					"Directory '" + binDir + "' does not exist");
		}
		
		if (binDir.renameTo(appsDir))
			System.out.println(
					"Success renaming bin directory from: '" + binDir.toString() + "' to: '" + appsDir.toString() + "'");
		else {
			System.err.println(
					"ERROR renaming bin directory from '" + binDir.toString() + "' to '" + appsDir.toString() + "'");			
			throw new InstallationException(
					"ERROR renaming bin directory from '" + binDir.toString() + "' to '" + appsDir.toString() + "'");
		}
		
		if(binDir.mkdir())
			System.out.println(
					"Directory '" + binDir + "' recreated empty");
		else {
			System.err.println(
					"ERROR recreating directory '" + binDir + "' empty");
			throw new InstallationException(
					"ERROR recreating directory '" + binDir + "' empty");
		}
    }


}
