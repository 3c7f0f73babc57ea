/*
 * Command-line installer that fetches a project from a repository and installs it into a
 * directory. main first checks that the running jar's file name matches its own version. It then
 * parses positional arguments and "--" options and resolves a "latest" build. With syncing on, it
 * may replace itself with a newer installer and stop, or re-run itself as the installer version
 * the project asks for. Otherwise it downloads the project description, checks the Java version
 * and installs through a chain of item filters. Failures print the help text and exit with 1, a
 * self-upgrade exits with 2, and "--help" exits with 0.
 */
package hcss;

import hcss.common.InstallFilter;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Spec;
import hcss.common.Util;
import hcss.common.Version;
import hcss.filter.CmdLineReportFilter;
import hcss.filter.InstallDocItem;
import hcss.filter.InstallModules;
import hcss.filter.InstallProjects;
import hcss.filter.InstallSourceItem;
import hcss.filter.InstallTestItem;
import hcss.filter.UnpackSourceItem;
import hcss.installer.ClientProgressMonitor;
import hcss.installer.CmdLineDownloadProgressMonitor;
import hcss.installer.CmdLinePercentProgressMonitor;
import hcss.installer.InstallationImpl;
import hcss.installer.NullProgressMonitor;
import hcss.installer.RepositoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Installer {
	/**
	 * Directory holding the running jar; checkIntegrity sets it, and update unpacks a newer
	 * installer into it, so checkIntegrity must run first.
	 */
	private static File INSTALLER_PATH = null;
	/**
	 * Base address shared by fetchLatest, which adds a track query, and exchange, which adds
	 * project and platform parameters.
	 */
	private static String LATEST = "http://installer.example/latest.php";


	/**
	 * Exit with given status.
	 * 
	 * @param status exit status (0=ok, 1=error, 2=stopped)
	 */
	private static void exit( int status ) {
		System.exit( status );
	}


	/**
	 * Show usage and exit with error message.
	 * 
	 * @param msg error message
	 * @throws IOException cannot read help message
	 */
	private static void error( String msg ) throws IOException {
		error( msg, null );
	}


	/**
	 * Does not return, since it always ends in exit(1); callers may rely on execution stopping
	 * here.
	 */
	private static void error( String msg, Exception ex ) throws IOException {
		help();
		System.err.println();
		System.err.println( "ERROR: "+msg );
		if( ex != null ) {
			// e.g., download/repository problem
			System.err.println();
			ex.printStackTrace(System.err);
		}
		System.err.println();
		exit( 1 );
	}


	/**
	 * Show usage.
	 * 
	 * @throws IOException could not read help message
	 */
	private static void help() throws IOException {
		String resource = Installer.class.getSimpleName()+".help";
		// The usage text is a classpath resource next to this class named after it, i.e.
		// "Installer.help".
		Util.copy( Installer.class.getResourceAsStream(resource), System.err, NullProgressMonitor.getInstance() );
		System.err.println();
	}



	/**
	 * Show warning.
	 * 
	 * @param msg   warning text
	 * @throws IOException 
	 */
	private static void warning( String msg ) throws IOException {
		System.err.println( "WARNING: "+msg );
	}


	/**
	 * Stop with a message.
	 * 
	 * @param msg reason why
	 */
	private static void bailOut( String msg )  throws IOException{
		System.err.println();
		System.err.println( "STOPPED: "+msg );
		System.err.println();
		exit( 2 );
	}

	/**
	 * Install software module from repository.
	 * 
	 * @param args command-line arguments
	 */
	public static void main( String[] args ) throws Exception {
		// remember path to installer jar file
		ProtectionDomain domain = Installer.class.getProtectionDomain();
		// The code source location is the jar the class was loaded from, or a directory when run
		// from unpacked classes, which the check below rejects.
		URL             url     = domain.getCodeSource().getLocation();
		File            jar     = null;
		try {
			jar = new File( url.toURI() );
		}
		catch( URISyntaxException e ) {
			error( "malformed URI? "+url, e );
		}
		if( ! jar.exists() || jar.isDirectory() ) {
			error( "installer is not a JAR file? "+url );
		}
		// Checked before any argument parsing so a misnamed installer stops even when only
		// "--help" was given.
		checkIntegrity( jar );

		// split command-line arguments into options and other arguments
		List<String> options   = new LinkedList<String>();
		List<String> arguments = new LinkedList<String>();
		// A leading "--" marks an option and is stripped; everything else is positional, so
		// "--dir=/opt a b" gives option "dir=/opt" and arguments "a" and "b".
		for( String arg : args ) {
			if( arg.startsWith("--") ) {
				options.add( arg.substring(2) );
			}
			else {
				arguments.add( arg );
			}
		}
		// Exactly name and track are required; a third positional argument is an explicit build,
		// otherwise the build is resolved as "latest".
		if( arguments.size() < 2  ||  arguments.size() > 3 ) {
			// incorrect number of arguments
			error( "wrong number of arguments!" );
		}
		// distinguish between required arguments
		String name  = arguments.get( 0 );
		String track = arguments.get( 1 );
		String build = "latest";

		if( arguments.size() == 3 ) {
			build = arguments.get( 2 );
		}

		InstallFilter filter = new CmdLineReportFilter();
		boolean withSrc    = false;
		boolean withTest   = false;
		boolean withUnpack = false;
		boolean withDoc    = true;

		boolean sync = true; // unless requested not to, sync installer directly

		boolean isChildProcess = false;

		List<String> excludedModulesList  = new LinkedList<String>();
		List<String> excludedProjectsList = new LinkedList<String>();
		List<String> ignoredOptionsList   = new LinkedList<String>();

		// for installation, directory is current directory by default
		String rename      = null;
		String cache       = null;
		File   directory = new File( "." );
		// Options apply in order, so a preset such as "developer" followed by "doc" leaves doc on,
		// while "doc" followed by "developer" turns it off.
		for( String arg : options ) {
			if (arg.equals("user"))
			{
				withTest   = false;
				withSrc    = false;
				withUnpack = false;
				withDoc    = true;
			}
			else if (arg.equals("developer"))
			{
				withTest   = true;
				withSrc    = true;
				withUnpack = false;
				withDoc    = false;
			}
			else if( arg.equals("child") ) {
				isChildProcess = true;
			} 
			else if( arg.startsWith("dir=") ) {
				directory = new File(arg.substring(4) );
			}
			else if( (arg.indexOf("proxyPort=") > -1) ) {
				int eq = arg.indexOf('=');
				System.getProperties().put(arg.substring(0, eq), arg.substring(eq+1));				
			}
			else if( (arg.indexOf("proxyHost=") > -1) ) {
				int eq = arg.indexOf('=');
				System.getProperties().put(arg.substring(0, eq), arg.substring(eq+1));				
			}
			else if( (arg.indexOf("proxyPassword=") > -1) ) {
				int eq = arg.indexOf('=');
				System.getProperties().put(arg.substring(0, eq), arg.substring(eq+1));				
			}
			else if ( (arg.indexOf("proxyUser=") > -1) ) {
				int eq = arg.indexOf('=');
				System.getProperties().put(arg.substring(0, eq), arg.substring(eq+1));				
			}
			else if ( arg.indexOf("name=") == 0 ) {
				int eq = arg.indexOf('=');
				rename = arg.substring(eq+1);
			}
			else if ( arg.indexOf("cache=") == 0 ) {
				int eq = arg.indexOf('=');
				cache = arg.substring( eq+1 );
			}
			else if ( arg.indexOf("exclude-project=") == 0 ) {
				int eq = arg.indexOf('=');
				excludedProjectsList.add(arg.substring( eq+1 ));
			}
			else if ( arg.indexOf("exclude-module=") == 0 ) {
				int eq = arg.indexOf('=');
				excludedModulesList.add(arg.substring( eq+1 ));
			}
			else if( arg.equals("sync-installer=yes") || arg.equals("sync-installer") ) {
				sync = true;
			}
			else if( arg.equals("sync-installer=no") ) {
				sync = false;
			}
			else if( arg.equals("src=yes") || arg.equals("src") ) {
				withSrc = true;
			}
			else if( arg.equals("src=no") ) {
				withSrc = false;
			}
			else if( arg.equals("doc=yes") || arg.equals("doc") ) {
				withDoc = true;
			}
			else if( arg.equals("doc=no") ) {
				withDoc = false;
			}
			else if( arg.equals("test=yes") || arg.equals("test") ) {
				withTest = true;
			}
			else if( arg.equals("test=no") ) {
				withTest = false;
			}
			else if( arg.equals("unpack=yes") || arg.equals("unpack") ) {
				withUnpack = true;
				withSrc = true;
			}
			else if( arg.equals("unpack=no") ) {
				withUnpack = false;
			}
			else if( arg.equals("help") ) {
				help();
				exit( 0 );
			} else {
				ignoredOptionsList.add(arg);
			}
		}
		// Applied again after the loop, so "--unpack --src=no" still ends with sources on.
		if( withUnpack ) {
			withSrc = true;
		}

		if( build.equals("latest") ) {
			// Asks the server for the build number of the track; if that fails, error exits before
			// a repository is created.
			build = fetchLatest( track );
		}
		// The cache option may be null when not given.
		Repository repository = new RepositoryImpl( cache );

		if( sync ) {
			// update at least installer
			repository.syncInstaller();
			// May not return: if the repository offers a newer installer, it is unpacked and the
			// process exits with 2.
			updateInstaller( repository, name, track, build );
		}

		// ###################### SWITCH - INSTALLER SYNCED TO CORRECT VERSION

		if (sync)
		{
			// Get the requested installer version
			Document document = Util.loadXml(repository.getItem(repository.project2item(name,track,build)));
			// DOM getAttribute returns an empty string for a missing attribute, which is why
			// length 0 falls back to the default version.
			final String installerVersionKey = "installer-version";
			Element top = document.getDocumentElement();
			String pVersion =  top.getAttribute(installerVersionKey);
			if (pVersion.length() == 0) {
				pVersion = "2.0.3";
			}
			final Version requested = Version.parse(pVersion);
			
			// Any mismatch, older or newer, triggers a re-launch; e.g. a project asking for 2.0.3
			// under installer 2.1.0 loads the 2.0.3 jar.
			if ( requested.compareTo(Version.CURRENT) != 0)
			{
				System.out.println("This project requires hcss.installer-"+requested+" to be used.");
				File f = repository.getItem(".index/installer/hcss.installer-"+requested+".jar");
				final URL u = f.toURI().toURL();
				// A null parent keeps the loader from delegating to this installer's classes, so
				// Installer and its helpers come from the requested jar.
				ClassLoader loader = new URLClassLoader(new URL[]{u},null);
				
				Class installer = loader.loadClass(Installer.class.getName());
				System.out.println("Re-launching as hcss.installer-"+requested);
				Method m = installer.getMethod("main", String[].class);
				// The appended "--sync-installer=no" stops the loaded installer from syncing and
				// re-launching again; this instance returns once it finishes.
				m.invoke(null,toReloadedArgs(args));
				return;
			}
		}

		// #################### Unrecognised command line arguments ###################
		if( !ignoredOptionsList.isEmpty() ) {
			error("unknown options: "+ignoredOptionsList);
		}

		ProgressMonitor monitor = null;
		// A child process reports progress to standard output through one monitor for the whole
		// run; otherwise a download monitor in KB covers fetching project information.
		if( isChildProcess ){
			monitor = new ClientProgressMonitor(System.out);
		} else {
			monitor = new CmdLineDownloadProgressMonitor("Connect repositories",
					CmdLineDownloadProgressMonitor.Unit.KB);
		}
		// use local or remote repository
		repository.setProgressMonitor( monitor );

		// retrieve project information
		monitor.setLabel( "Downloading project information" );
		Project project = repository.getProject( name, track, build );
		// Exits with an error before anything is installed if the project needs a newer Java than
		// the one running.
		checkVersion( project );
		monitor.setLabel( "Downloaded all project information" );
		if( ! isChildProcess ) {
			monitor.done();
		}
		// Detaches the monitor from the repository so the install phase reports only through the
		// installation's monitor.
		repository.setProgressMonitor( null );
		if( ! isChildProcess ) {
			monitor = new CmdLinePercentProgressMonitor( "Download and install modules" );
		}
		// install project information
		InstallItemFilter itemDoc      = new InstallDocItem(withDoc);
		InstallItemFilter itemMainSrc   = new InstallSourceItem(withSrc, Installation.Dist.MAIN);

		// Test sources need both src and test; the unpack filters below also need unpack, so
		// "--test --unpack" without sources is impossible given the forced src above.
		InstallItemFilter itemTestSrc   = new InstallSourceItem(withSrc && withTest, Installation.Dist.TEST);
		InstallItemFilter itemTest      = new InstallTestItem(withTest);
		InstallItemFilter itemUnpackMain = new UnpackSourceItem(withSrc && withUnpack, Installation.Dist.MAIN);
		InstallItemFilter itemUnpackTest = new UnpackSourceItem(withSrc && withTest && withUnpack, Installation.Dist.TEST);
		// The excluded names come from repeated exclude-module and exclude-project options; empty
		// lists are passed when none were given.
		InstallItemFilter itemExcludeModules = new InstallModules(excludedModulesList, false);
		InstallItemFilter itemExcludeProjects = new InstallProjects(excludedProjectsList, false);
		// unpack filters follow the source filters
		filter.setInstallItemFilters(itemDoc, itemTest, itemMainSrc,
				 itemTestSrc, itemUnpackMain,itemUnpackTest,
				 itemExcludeModules, itemExcludeProjects);
		// The installer jar is handed to the installation, which receives the chosen monitor and
		// filter before install runs.
		Installation installation = new InstallationImpl( jar );
		installation.setProgressMonitor( monitor );
		installation.setInstallFilter( filter );
		installation.install( project, directory, rename );
		monitor.setLabel( "Installation complete" );
		monitor.done();
	}
	
	private static Object toReloadedArgs(String[] args) {
		// Copies the original arguments unchanged and adds one option at the end, e.g.
		// ["core","stable"] becomes ["core","stable","--sync-installer=no"].
		final String[] newArgs = new String[args.length+1];
		for (int i = 0 ; i < args.length ; ++i) newArgs[i] = args[i];
		newArgs[args.length] = "--sync-installer=no";
		return newArgs;
	}

	private static String fetchLatest( String track ) throws IOException {
		String build = "UNKNOWN";
		try {
			URL url = new URL(LATEST+"?track="+track);
			System.out.println(url.toString());
			LineNumberReader in = new LineNumberReader( new InputStreamReader( url.openStream() ) );
			// Only the first line of the response is used as the build name.
			build = in.readLine();
			in.close();
		}
		catch( IOException e ) {
			error( "Could not download latest build information for track="+track+". Reason: "+e.getMessage(), e );
		}
		return build;
	}


	/**
	 * Check that requested java version is supported by currently running version.
	 * 
	 * @param project installation information
	 * @throws IOException 
	 */
	private static void checkVersion( Project project ) throws IOException {
		Version required = project.getJavaVersion();
		Version provided = Spec.getInstance().getSpecVersion();
		// E.g. a project requiring 1.8 under a running 1.7 compares greater than zero and exits
		// with an error; equal versions pass.
		if( required.compareTo(provided) > 0 ) {
			error( "project requires java "+required+" but you are running java "+provided );
		}
	}


	/**
	 * Check integrity of installer.
	 * 
	 * @param jar       installer file
	 * 
	 * @throws IOException      problem with installer file
	 */
	private static void checkIntegrity( File jar ) throws IOException {

		// does version match jar name?
		String name = jar.getName();
		// For "hcss.installer-2.1.0.jar" this gives "hcss.installer-2.1.0", and the text after the
		// last '-' is "2.1.0", which must equal the compiled-in current version.
		name        = name.replace( ".jar", "" );
		Version version      = Version.parse( name.substring(name.lastIndexOf('-')+1) );
		if( ! Version.CURRENT.equals(version) ) {
			error( "jar:"+jar+" is not version "+Version.CURRENT );
		}

		// check some other information
		Spec spec  = Spec.getInstance();
		INSTALLER_PATH = jar.getParentFile();
		System.out.println( "Running installer version ["+Version.CURRENT+"]" );
		System.out.println( "Install specification "+spec );
		// An unknown architecture or OS only warns; installation continues.
		if( spec.getArch().equals(Spec.ARCH.other ) )
			warning( "unrecognised architecture" );
		if( spec.getOs().equals(Spec.OS.other ) ) 
			warning( "unrecognised operating system" );
		System.out.println();
	}


	/**
	 * Report the requested project, platform and installer version to the server.
	 */
	private static void exchange( String name, String track, String build ) {
		StringBuilder url = new StringBuilder( LATEST );
		Spec          spec = Spec.getInstance();
		// E.g. name "core", track "stable" and build "12" give "?project=core-stable.12".
		url.append( "?project=" ).append( name ).append( '-' ).append( track ).append( '.' ).append( build );
		url.append( "&os=" ).append( spec.getOs() );
		url.append( "&arch=" ).append( spec.getArch() );
		url.append( "&installer=" ).append( Version.CURRENT );
		
		// read and discard the response; failures are ignored
		InputStream in = null;
		try {
			URL target = new URL( url.toString() );
		
			in  = target.openStream();
			if( in != null ) {
				byte[] buffer = new byte[1024];
				// Reads the whole response into a reusable buffer and drops it; read returns -1 at
				// the end.
				while( in != null  &&  in.read(buffer) >= 0 ) {
					// void
				}
			}
		}
		catch( IOException e ) {
		}
		finally {
			// ensure connection closed in all cases
			try {
				if( in != null )  in.close();
			}
			catch( IOException e2 ) {
			}
		}
	}


	/**
	 * Check the repository for a newer installer and unpack it next to this one.
	 * 
	 * @throws IOException   could not update
	 */
	private static Properties updateInstaller( Repository repository,
			                                   String name, String track, String build )
	throws IOException {
		// report installation request
		exchange( name, track, build );

		// read latest properties from repository
		File latest = repository.getItem(".index/latest");
		Properties p = new Properties();
		// A missing or unreadable index file throws IOException out of main instead of going
		// through error.
		FileInputStream in = new FileInputStream( latest );
		p.load( in );
		in.close();

		// check for updated installer version
		String version = p.getProperty("hcss.installer.version");
		if( version != null ) {
			Version v = Version.parse( version );
			// Only a strictly newer version upgrades; an equal or older advertised version is
			// ignored, and a missing property skips the check.
			if( v.compareTo(Version.CURRENT) > 0 ) {
				update( repository, v );
			}
		}
		return p;
	}


	private static void update( Repository repository, Version v ) throws IOException {
		// The new installer comes as a zip under the repository's installer index, named with its
		// version.
		File zip = repository.getItem(".index/installer/hcss.installer-"+v.toString()+".zip");
		// unpack new installer into the installer's directory
		Util.unpack( zip, INSTALLER_PATH, NullProgressMonitor.getInstance() );
		// instruct user to restart
		bailOut( "Upgraded installer "+Version.CURRENT+"->"+v+": Please start again!" );
	}

}
