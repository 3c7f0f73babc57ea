package hcss.installer;

import hcss.common.ClassPathEntry;
import hcss.common.InstallFilter;
import hcss.common.InstallItem;
import hcss.common.Installation;
import hcss.common.Module;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Spec;
import hcss.common.Util;
import hcss.common.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Installs a project: runs the install items of its modules, records the classpath and environment
 * of each project in a user library description and a source script, and writes launcher scripts.
 */
public class InstallationImpl implements Installation {

    /** optional filter applied to the collected install items */
    private InstallFilter _filter;

    /** state of the installation in progress */
    private transient File _main;
    private transient File _test;
    private transient Document _libraries;
    private transient Element _entry;

    private transient PrintStream _sh;
    private transient PrintStream _props;

    private ProgressMonitor _monitor;
    private File _jar;

    public InstallationImpl(File jar) {
        _jar = jar;
        setProgressMonitor(null);
    }

    /**
     * @return Progress monitor
     */
    @Override
    public ProgressMonitor getProgressMonitor() {
        return _monitor;
    }

    /**
     * The install operations can take a significant time to complete. This
     * interface allows the process to report its progress to an external
     * source, like a user interface.
     *
     * @param monitor Progress monitor, or null for none
     */
    @Override
    public void setProgressMonitor(ProgressMonitor monitor) {
        _monitor = monitor;

        // Replacing null with a no-op monitor means later code can call _monitor without checking
        // it.
        if (_monitor == null) {
            _monitor = NullProgressMonitor.getInstance();
        }
    }

    /**
     * Unpack the archive into the directory of the given distribution.
     *
     * @param zip zip file to extract
     * @param dist distribution to install the file into
     * @exception IOException on error
     */
    @Override
    public void unpack(File zip, Installation.Dist dist) throws IOException {
        unpack(zip, dist, null);
    }

    /**
     * Unpack the archive into the directory of the given distribution,
     * optionally into a subdirectory of it.
     *
     * @param zip zip file to extract
     * @param dist distribution to install the file into
     * @param subdir subdirectory into which to unpack the file, or null
     * @exception IOException on error
     */
    @Override
    public void unpack(File zip, Installation.Dist dist, String subdir) throws IOException {
        File directory = null;
        // Only MAIN and TEST have a directory. Any other distribution is rejected before anything
        // is written.
        if (dist.equals(Dist.MAIN))
            directory = _main;
        else if (dist.equals(Dist.TEST))
            directory = _test;
        else throw new IOException("not allowed to unpack '" + zip + "' of distribution " + dist);

        if (subdir != null) {
            directory = new File(directory, subdir);
        }

        // mkdirs also creates missing parents, for example _main when unpacking into TEST/subdir.
        if (!directory.exists()) directory.mkdirs();

        _monitor.setLabel("Installing[" + dist + "] " + zip.getName());
        Util.unpack(zip, directory, _monitor);
    }

    /**
     * Set a filter that is applied to the collected install items before they are installed.
     * @param filter The filter
     */
    @Override
    public void setInstallFilter(InstallFilter filter) {
    	_filter = filter;
    }

    /**
     * Install a specific project into the installation environment.
     * @param project The Project object instantiated by the project spec
     * @param parent Parent location
     * @param name Name of the project directory; if null, name-track.build
     *             of the project is used
     * @throws IOException Throws exceptions on error
     */
    @Override
    public void install(Project project, File parent, String name) throws IOException {
        // For example, name "core", track "2" and build "15" give "core-2.15", which is the same
        // form addReferences uses.
        String idCurrent = project.getName() + "-" + project.getTrack() + "." + project.getBuild();
        if (name == null) name = idCurrent;
        _main = new File(parent, name);
        _test = new File(_main, Dist.TEST.toString());

        _monitor.setLabel("Installing: " + idCurrent);
        _monitor.setLabel("Location:   " + _main);

        // An installation is skipped only when project.xml exists and matches the name, track and
        // build. A different build in the same directory gets reinstalled.
        if (isInstalled(project)) {
            _monitor.setTotalWork(100);
            _monitor.setLabel("Already installed");
            _monitor.done();
            return;
        }

        try {
            start();
            installItems(project);
            addReferences(project);

            for (Project pc : project.getProjects()) {
                addReferences(pc);
            }

            // This runs after all items are installed, so bin holds the executables they unpacked.
            repairBindir();

            finish(project);
        } catch (IOException e) {
            // Both failure kinds are reported as one IOException that keeps the original as its
            // cause.
            IOException t = new IOException("Could not install project: " + project);
            t.initCause(e);
            throw t;
        } catch (ParserConfigurationException e) {
            IOException t = new IOException("Could not install project: " + project);
            t.initCause(e);
            throw t;
        } finally {
            // finish closes them too; this also closes them when an install step fails.
            if (_sh != null) _sh.close();
            if (_props != null) _props.close();
        }

        _monitor.setLabel("Installed: " + idCurrent);
    }

    /**
     * Checks to see if the project is already installed.
     *
     * @param project Project to check
     * @return true if it is already installed, false otherwise
     */
    private boolean isInstalled(Project project) throws IOException {
        File xml = new File(_main, "project.xml");
        if (!xml.exists()) return false;

        boolean result;
        Element element = Util.loadXml(xml).getDocumentElement();
        result = project.getName().equals(element.getAttribute("id"));
        result = result && project.getTrack().equals(element.getAttribute("track"));
        result = result && project.getBuild().equals(element.getAttribute("build"));

        return result;
    }

    /**
     * Install the items.
     *
     * @param project Project to install
     * @throws IOException on error
     */
    private void installItems(Project project) throws IOException {
        // Build the list of install items, run it through the filter
        // and budget out the total amount of work involved
        List<InstallItem> items = new LinkedList<InstallItem>();
        // Child projects' items are collected before the parent's, so they are installed first.
        for (Project child : project.getProjects()) {
            collectItems(items, child);
        }
        collectItems(items, project);

        // run the filter on this
        if (_filter != null) {
        	_filter.filter(items);
        }

        // Only enabled items count toward the total work, while every item still has install
        // called on it below. The total is taken after filtering so that it matches the items that
        // remain.
        long work = 0;
        for (InstallItem item : items) {
        	if (item.getEnabled()) {
        		work += item.workInvolved();
        	}
        }

        _monitor.setTotalWork(work);

        for (InstallItem item : items) {
            // Items call back into this installation, for example through unpack, so _main and
            // _test must already be set by install.
            item.install(this);
        }
    }

    /**
     * Replaces the executables in the bin/ directory with small wrappers
     * that call a private launch script, and places a copy of the launcher
     * jar beside them.
     *
     * @throws IOException In case of error
     */
    private void repairBindir() throws IOException {
        System.out.println();
        System.out.println("Preparing executables");

        File bindir = new File(_main, "bin");
        File olddir = new File(_main, "old");
        // The old bin directory is moved aside so that new wrappers can be written to a fresh bin.
        // The wrapper methods then read the original executables from olddir. If bin does not
        // exist, the rename does nothing and olddir.exists() guards the scan.
        bindir.renameTo(olddir);
        bindir.mkdirs();

        // Copy over the jar file
        InputStream iss = new FileInputStream(_jar);
        OutputStream oss = new FileOutputStream(new File(bindir, "launcher.jar"));
        Util.copy(iss, oss, NullProgressMonitor.getInstance());
        iss.close();
        oss.close();

        // Now use private launch script and add one program at a time
        if (Spec.getInstance().getOs().equals(Spec.OS.windows)) {
            repairBindirWindows(olddir, bindir);
        } else {
            repairBindirUnix(olddir, bindir);
        }

        // ... and finally, clean up after ourselves
        Util.remove(olddir);
    }

    /**
     * Do the job for windows systems
     *
     * @param olddir Directory holding the original executables
     * @param bindir Directory to write the new executables to
     * @throws IOException In case of error
     */
    private void repairBindirWindows(File olddir, File bindir) throws IOException {
        // First create a wrapper for each batch file
        if (olddir.exists()) {
            for (File child : olddir.listFiles()) {
                if (!child.isDirectory() && child.getName().endsWith(".bat")) {
                    createWinExecutable(child, bindir);
                }
            }
        }

        // Finally write the launch script they call
        resource2exe("hcss/installer/windows.bat", new File(bindir, "_launch.bat"));
    }

    /**
     * Do the job for unix systems (e.g. not windows)
     *
     * @param olddir Directory holding the original executables
     * @param bindir Directory to write the new executables to
     * @throws IOException In case of error
     */
    private void repairBindirUnix(File olddir, File bindir) throws IOException {
        if (olddir.exists()) {
            for (File child : olddir.listFiles()) {
                if (!child.isDirectory() && !child.getName().endsWith(".bat")) {
                    createUnixExecutable(child, bindir);
                }
            }
        }

        resource2exe("hcss/installer/unix.sh", new File(bindir, "_launch.sh"));
        chmod(bindir);
    }

    private boolean isJava7AndEarlier() {
        // The launcher jar in bin is the file given to the constructor. Versions below 1.8.0 count
        // as Java 7 or earlier and get PermGen settings.
        if (Spec.getInstance().getSpecVersion().compareTo(new Version(1, 8, 0)) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Write a launch script from a resource, replacing the ${java.home}
     * and ${java.extra} placeholders.
     *
     * @param resource Java resource to load via the class loader
     * @param file This is the file we produce
     * @throws IOException In case of error
     */
    private void resource2exe(String resource, File file) throws IOException {
        String javaHome = System.getProperty("java.home");
        String javaExtra = "";
        if (isJava7AndEarlier()) {
            javaExtra = "-XX:MaxPermSize=16m";
        }

        InputStream iss = getClass().getClassLoader().getResourceAsStream(resource);
        // A missing resource fails before the target file is created or truncated.
        if (iss == null) throw new IOException("resource not found: " + resource);

        PrintStream oss = new PrintStream(file);

        LineNumberReader lines = new LineNumberReader(new InputStreamReader(iss));
        String line = lines.readLine();
        while (line != null) {
            // The placeholders are replaced on every line. On 1.8 and later ${java.extra} becomes
            // empty.
            line = line.replace("${java.home}", javaHome).replace("${java.extra}", javaExtra);
            oss.println(line);
            line = lines.readLine();
        }

        iss.close();
        oss.close();
    }

    /**
     * Write a shell wrapper that calls the launch script with the title and
     * main class of the original executable. Nothing is written if no main
     * class is found.
     *
     * @param from The original executable
     * @param bindir Directory to write the wrapper to
     * @throws IOException In case of error
     */
    private void createUnixExecutable(File from, File bindir) throws IOException {
        String title = from.getName();
        String clazz = extractClass(from);

        if (clazz == null) {
            System.out.println("  ... removing not useful binary: " + title);
            return;
        }

        File to = new File(bindir, title);
        PrintStream oss = new PrintStream(to);
        oss.println("#!/bin/sh");
        oss.println("appdir=`dirname \"$0\"`");
        // "$@" forwards the caller's arguments unchanged after the title and class.
        oss.println("exec \"${appdir}/_launch.sh\" \"" + title + "\" \"" + clazz + "\" \"$@\""); // title, class, arguments
        oss.close();
    }

    /**
     * Write a batch wrapper that calls the launch script with the title and
     * main class of the original executable. Nothing is written if no main
     * class is found.
     *
     * @param from The original executable
     * @param bindir Directory to write the wrapper to
     * @throws IOException In case of error
     */
    private void createWinExecutable(File from, File bindir) throws IOException {
        String title = from.getName();
        String clazz = extractClass(from);

        if (clazz == null) {
            System.out.println("  ... removing not useful binary: " + title);
            return;
        }

        File to = new File(bindir, title);
        // The wrapper file keeps the ".bat" name, but the window title and the title argument
        // passed to the launch script drop it.
        title = title.replace(".bat", "");
        PrintStream oss = new PrintStream(to);
        oss.println("@echo off");
        oss.println("title " + title);
        // %~dp0 is the directory of this wrapper, so the launch script is found next to it
        // wherever it is called from.
        oss.println("call \"%~dp0_launch.bat\" \"" + title + "\" \"" + clazz + "\" %*"); // title, class, arguments
        oss.close();
    }

    /**
     * Find the main class named in an executable.
     *
     * @param from The executable to scan
     * @throws IOException In case of error
     * @return the first "alvolio." class name found past the start of a line, or null
     */
    private String extractClass(File from) throws IOException {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(from));
        LineNumberReader lines = new LineNumberReader(reader);
        String clazz = null;

        String line = lines.readLine();
        while (line != null) {
            int begin = line.lastIndexOf("alvolio.");
            // A match at column 0 is skipped because begin must be positive, so only a name that
            // comes after other text on its line is taken. The last occurrence on a line wins.
            if (begin > 0) {
                int end = line.indexOf(" ", begin);
                // lastIndexOf returns -1 when no space follows, so end < begin sends the name to
                // the end of the line. For "java alvolio.app.Main -x", the result is
                // "alvolio.app.Main".
                if (end < begin) {
                    end = line.length();
                }
                clazz = line.substring(begin, end);
                break;
            }

            line = lines.readLine();
        }

        lines.close();
        return clazz;
    }

    /**
     * Write out the key/value pair into the library entry and the source script
     * @param key Add a key
     * @param value The value
     */
    private void addEnvironment(String key, String value) {
        Element env = _libraries.createElement("environment");
        env.setAttribute("key", key);
        env.setAttribute("value", value);
        _entry.appendChild(env);

        // The value is wrapped in double quotes without escaping, so a value that contains a
        // double quote changes the script.
        _sh.println(key + "=\"" + value + "\"");
        _sh.println("export " + key);
    }

    /**
     * Add a classpath entry to the library entry and the source script.
     *
     * @param entry The entry in question
     */
    private void addClassPath(ClassPathEntry entry) {
        Element archive = _libraries.createElement("archive");
        archive.setAttribute("path", entry.getPath());

        // Each path is appended after what is already there, so entries keep the order of the
        // modules and their classpath lists.
        _sh.println("CLASSPATH=\"${CLASSPATH}:" + entry.getPath() + "\"");

        if (entry.getNative() != null) {
            archive.setAttribute("nativelibpaths", entry.getNative());
            _sh.println("LD_LIBRARY_PATH=\"${LD_LIBRARY_PATH}:" + entry.getNative() + "\"");
        }

        if (entry.getJavadoc() != null) {
            archive.setAttribute("javadoc", entry.getJavadoc());
        }

        if (entry.getSources() != null) {
            archive.setAttribute("source", entry.getSources());
        }

        _entry.appendChild(archive);
    }

    /**
     * Start the installation process.
     *
     * The following files are created:
     *
     * installed.properties -- default settings for the launcher
     * source.sh            -- load the classpath and source this for testing
     *
     * @throws IOException Throws exceptions on error
     */
    private void start() throws ParserConfigurationException, IOException {
        if (_main.exists()) {
            // Cleaning is on unless the system property is set to something other than "true".
            // Only then is the existing directory removed before it is recreated below.
            if (System.getProperty("hcss.installer.clean", "true").equals("true")) {
                _monitor.setLabel("Cleaning directory: " + (_main.getName()));
                Util.remove(_main);
                _monitor.setLabel("Re-using directory: " + (_main.getName()));
            } else {
                _monitor.setLabel("Overwriting directory: " + (_main.getName()));
            }
        }

        _main.mkdirs();

        File properties = new File(_main, "installed.properties");
        _props = new PrintStream(properties);
        _props.println("# auto-generated by installer");

        // Default memory settings for the Java VM
        _props.println("java.vm.memory.min=64m");
        _props.println("java.vm.memory.max=512m");

        if (isJava7AndEarlier()) {
            _props.println("java.vm.memory.perm.min=32m");
            _props.println("java.vm.memory.perm.max=256m");
        }

        _libraries = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element top = _libraries.createElement("eclipse-userlibraries");
        top.setAttribute("version", "2");
        _libraries.appendChild(top);
        // An entry left by an install that failed belongs to the previous document.
        _entry = null;

        // Script used for setting the environment to use the library directly
        _sh = new PrintStream(new File(_main, "source.sh"));
        _sh.println("#!/bin/sh");
        _sh.println("# auto-generated by installer");
        _sh.println("# purely a convenience script for developers; not used in any way the launchers!");
        // Each variable is set only when it is empty, so a value already exported by the caller
        // wins.
        _sh.println("test -z \"${HCSS_PROPS}\" && HCSS_PROPS=\"" + properties.getCanonicalPath() + "\" && export HCSS_PROPS");
        _sh.println("test -z \"${CLASSPATH}\" && CLASSPATH= && export CLASSPATH");
        _sh.println("test -z \"${LD_LIBRARY_PATH}\" && LD_LIBRARY_PATH= && export LD_LIBRARY_PATH");
        _sh.println();
    }

    /**
     * Wrap up the installation process.
     * The following files are written:
     *
     * installed.userlibraries -- the collected library entries
     * project.xml             -- the project bundle, tagged with the installer version
     *
     * @param project The project for this installation process
     * @throws IOException In case of error
     */
    private void finish(Project project) throws IOException {
        _main.mkdirs();
        File file = new File(_main, "installed.userlibraries");
        Util.saveXml(_libraries, file);

        Document doc = project.getBundle();

        // Append information that associates this bundle with this installer
        doc.getDocumentElement().setAttribute("installer-version", Version.CURRENT.toString());
        Util.saveXml(doc, new File(_main, "project.xml"));

        // Cut loose all the data structures
        _main = null;
        _test = null;
        _libraries = null;
        _entry = null;

        // The null checks allow finish to run even if the writers were never opened.
        if (_sh != null) _sh.close();
        if (_props != null) _props.close();
    }

    /**
     * Mark the BEGINNING of this library entry
     *
     * @param name The project name
     */
    private void startProjectClasspath(String name) {
        // _entry is created once per installation, so every project added by addReferences goes
        // into the same library element, named after the first project. Only the source script
        // gets separate BEGIN/END markers per project.
        if (_entry == null) {
            _entry = _libraries.createElement("library");
            _entry.setAttribute("name", name);
            _entry.setAttribute("systemlibrary", "false");

            _libraries.getDocumentElement().appendChild(_entry);
        }

        _sh.println("# --- BEGIN Project " + name);
    }

    /**
     * Mark the END of this library entry
     */
    private void endProjectClasspath(String name) {
        _sh.println("# --- END Project " + name);
        _sh.println();
    }

    /**
     * Collect the install items of all modules of a project.
     *
     * @param items Pass this set of collected install items in
     * @param project The project we are scanning
     * @throws IOException Something went wrong with the scan
     */
    private void collectItems(List<InstallItem> items, Project project) throws IOException {
        for (Module module : project.getModules()) {
            items.addAll(module.getInstallItems());
        }
    }

    /**
     * Add the classpath and environment information of the project's modules
     * to the library entry and the source script.
     *
     * @param project The project to add
     * @throws IOException In case of error
     */
    private void addReferences(Project project) throws IOException {
        String name = project.getName() + '-' + project.getTrack() + '.' + project.getBuild();

        startProjectClasspath(name);

        for (Module module : project.getModules()) {
            for (ClassPathEntry entry : module.getClassPath()) {
                addClassPath(entry);
            }

            for (Map.Entry<String, String> entry : module.getEnvironment().entrySet()) {
                addEnvironment(entry.getKey(), entry.getValue());
            }
        }

        endProjectClasspath(name);
    }

    /**
     * Changes the permissions of one or more files.
     * @param file
     * 		The file or directory we are changing permissions on.
     * @throws IOException
     * 		Should only be raised if we are not running in a windows
     * 		environment.
     */
    private void chmod(File file) throws IOException {
    	// On Windows the new bin files are left with their default permissions.
    	if (!Spec.getInstance().getOs().equals(Spec.OS.windows)) {
    		Util.chmod(file);
    	}
    }
}
