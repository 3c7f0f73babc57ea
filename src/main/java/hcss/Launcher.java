/*
 * Starts a Java main class in a child JVM and relays its standard streams until it exits, taking
 * settings from layered property files and libraries from an XML configuration. main finds the
 * launcher's JAR, takes the directory two levels above it as the installation directory, and calls
 * launch. launch first collects the arguments and loads the properties. It then builds the java
 * command in a UniqueList, so later memory or -XX options replace earlier ones with the same key,
 * and fills the child environment through EnvBuilder. After starting the process, Output threads
 * copy stdout and stderr line by line and Input forwards stdin, and the launcher exits with the
 * child's status.
 */
package hcss;

import hcss.common.Spec;
import hcss.common.Util;
import hcss.common.Version;
import hcss.installer.NullProgressMonitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class to start a Java main class with the correct environment.
 */
public class Launcher {

   /** Property naming the working directory of the launched process. */
   private static final String WORK_DIR = "var.hcss.workdir";

   /** If defined, will be added to the property path. */
   private static final String HCSS_PROPS = "HCSS_PROPS";

   /**
    * Command list in which an option matching -Xmx, -Xms, -Xss or -XX:name replaces the earlier
    * entry with the same key, in its position, instead of being appended; for example adding
    * "-Xmx1g" after "-Xmx256m" leaves one entry "-Xmx1g" where "-Xmx256m" was.
    */
   private static class UniqueList extends LinkedList<String> {
      private static final long serialVersionUID = 1L;

      /**
       * One matcher is reused through reset for every test; group(1) is the key, such as "mx" for
       * "-Xmx256m" or "X:PermSize" for "-XX:PermSize=32m", since the last branch stops before '='.
       */
      @SuppressWarnings("nls")
      private Matcher _m = Pattern.compile("^-X(mx|ms|ss|X:[^=]+).*$").matcher("");

      public UniqueList() {
         super();
      }

      @Override
      public boolean add(String item) {
         // The new item's key is copied out before the loop, because resetting the matcher on each
         // existing element overwrites its groups.
         if (_m.reset(item).matches()) {
            String key = _m.group(1);
            for (ListIterator<String> it = listIterator(); it.hasNext();) {
               String o = it.next();
               if (_m.reset(o).matches() && key.equals(_m.group(1))) {
                  it.set(item);
                  return true;
               }
            }
         }
         // Items that are not memory or -XX options, and keys not yet present, are appended at the
         // end.
         return super.add(item);
      }

      /**
       * Each element goes through add so that replacement applies; add returns true in both of its
       * branches, so the loop does not stop early.
       */
      @Override
      public boolean addAll(Collection<? extends String> c) {
         for (Iterator<? extends String> i = c.iterator(); i.hasNext();) {
            String o = i.next();
            if (!add(o)) {
               return false;
            }
         }
         return true;
      }
   }

   /**
    * Creates a launcher for the given installation directory.
    */
   private Launcher(File hcssdir) {
      // The properties and the property path are created lazily by loadProperties; only the list
      // of loaded files exists from the start.
      _hcssdir = hcssdir;
      _workdir = null;
      _properties = null;
      _propertyPath = null;
      _propertyFiles = new LinkedList<File>();
   }

   /*
    * Simple utility class to build environment from union of existing
    * environment and provided archive(s) and variable(s).
    */
   private static class EnvBuilder {
      /**
       * Class path entries, beginning with any value already in the environment.
       */
      private final StringBuilder _cp;
      private final StringBuilder _ld;
      private final Map<String, String> _env;

      private final String CP; 
      private final String LD;

      /**
       * The builders are seeded with the inherited values so that archives from the configuration
       * are appended after them; on Windows the native library path goes into "Path", elsewhere
       * into LD_LIBRARY_PATH.
       */
      public EnvBuilder(Map<String, String> env) {
         boolean isWindows = Spec.getInstance().getOs().equals(Spec.OS.windows);
         CP = "CLASSPATH";
         LD = isWindows ? "Path" : "LD_LIBRARY_PATH";
         _env = env;
         _cp = new StringBuilder();
         _ld = new StringBuilder();

         String value = null;

         if ((value = env.get(CP)) != null) {
            _cp.append(value);
         }

         if ((value = env.get(LD)) != null) {
            _ld.append(value);
         }
      }

      /**
       * Null or empty paths are skipped, and a separator is added only between entries; on Unix,
       * "a.jar" then "b.jar" gives "a.jar:b.jar".
       */
      public void addArchive(String classPath, String libraryPath) {
         if ((classPath != null) && (classPath.length() > 0)) {
            if (_cp.length() > 0) {
               _cp.append(File.pathSeparatorChar);
            }
            _cp.append(classPath);
         }

         if ((libraryPath != null) && (libraryPath.length() > 0)) {
            if (_ld.length() > 0) {
               _ld.append(File.pathSeparatorChar);
            }
            _ld.append(libraryPath);
         }
      }

      public void addVariable(String key, String value) {
         _env.put(key, value);
      }

      /**
       * Without override, a variable the user already set keeps its value and only a warning is
       * printed.
       */
      public void addVariable(String key, String value, boolean override) {
         String current = _env.get(key);
         if (override || (current == null)) {
            addVariable(key, value);
         } else {
            warning(new StringBuilder("Environment variable [")
               .append(key).append("] already set by you to [")
               .append(current).append("]. Trust you know what you are doing!")
               .toString());
         }   
      }

      /**
       * Must run after the last addArchive call, because the paths are written into the
       * environment only here; an empty path leaves the variable as it was.
       */
      public void complete() {
         if (_cp.length() > 0) {
            _env.put(CP, _cp.toString());
         }

         if (_ld.length() > 0) {
            _env.put(LD, _ld.toString());
         }
      }
   }

   /**
    * Replaces an argument naming an existing file with its canonical path. Option strings such as
    * "-Dk=v" pass unchanged unless a file of exactly that name exists. Null is returned as is, and
    * a failed conversion warns and keeps the original text.
    */
   private String rework(String name) {
      if(name == null){
         return name;
      }
      
      File file = new File(name);
      if (file.exists()) {
         try {
            name = file.getCanonicalPath();
         } catch (IOException e) {
            warning(String.format("Could not convert argument '%s' into an absolute path. Reason: %s",
               name, e.getMessage()));
         }
      }
      return name;
   }

   private File _hcssdir;
   private File _workdir;
   private Properties _properties;
   private StringBuilder _propertyPath;
   /**
    * Files that loaded, newest first, so a search of this list meets first the file whose value
    * won.
    */
   private LinkedList<File> _propertyFiles;

   @SuppressWarnings("nls")
   private String getPropertyPath() {
      return _propertyPath.toString();
   }

   /**
    * Lookup order is the loaded property files, then the launcher's own system properties, then
    * the given default.
    */
   private String getProperty(String key, String defaults) {
      return _properties.getProperty(key, System.getProperty(key, defaults));
   }

   @SuppressWarnings("nls")
   private List<String> loadProperties(String[] args) throws IOException {
      List<String> newargs = new LinkedList<String>();
      String appName = args[0];
      String appClass = args[1];

      String workPrefix = "-D" + WORK_DIR + "=";
      for (int i = 1; i < args.length; i++) {
         String item = args[i];
         if (item.startsWith("-X") || (item.startsWith("-D") && (item.length() > 2))) {
            newargs.add(0, rework(item));
            // A work directory given on the command line is kept here and later takes precedence
            // over one from the properties.
            if (item.startsWith(workPrefix)) {
               _workdir = new File(item.substring(workPrefix.length()));
            }
         } else {
            newargs.add(rework(item));
         }
      }

      // Files load in this order, and Properties.load overwrites existing keys, so per-application
      // user settings override per-class ones, which override user.props, /etc and the
      // installation. Only the two installed.properties files join the property path.
      if (_properties == null) {
         _properties = new Properties();
         _propertyPath = new StringBuilder();

         loadPropertyFile(new File(_hcssdir, "installed.properties"), true);
         loadPropertyFile(new File("/etc/hcss/", "installed.properties"), true);
         loadPropertyFile(new File(System.getProperty("user.home"),  ".hcss/user.props"), false);
         loadPropertyFile(new File(System.getProperty("user.home"), new StringBuilder(".hcss/").append(appClass).append(".props").toString()), false);
         loadPropertyFile(new File(System.getProperty("user.home"), new StringBuilder(".hcss/").append(appName).append(".props").toString()), false);
      }

      return newargs;
   }

   /**
    * A missing file is skipped without notice. The file is pushed to the front of _propertyFiles,
    * which keeps that list newest first.
    */
   private void loadPropertyFile(File file, boolean addPath) throws IOException {
      if (file.exists()) {
         FileInputStream in = new FileInputStream(file);
         try {
            _properties.load(in);
         } finally {
            in.close();
         }

         _propertyFiles.addFirst(file);

         if (addPath) {
            if (_propertyPath.length() > 0) {
               _propertyPath.append(File.pathSeparatorChar);
            }
            _propertyPath.append(file.getCanonicalPath());
         }
      }
   }

   @SuppressWarnings("nls")
   private void launch(String[] args) throws IOException {
      List<String> arguments = loadProperties(args);

      File libraries = new File(_hcssdir, "installed.userlibraries");

      // error prints the help text and exits, so launch does not go on without a library
      // configuration.
      if (!libraries.exists()) {
         error("Cannot find library configuration: " + libraries);
      }

      // Paths from HCSS_PROPS come after the installed property files in the child's
      // property.path.
      String hcssprops = System.getenv(HCSS_PROPS);
      if (hcssprops == null) {
         hcssprops = getPropertyPath();
      } else {
         hcssprops = getPropertyPath() + File.pathSeparatorChar + hcssprops;
      }

      File javaHome = new File(System.getProperty("java.home"));
      File javaBin  = new File(javaHome, "bin");
      File javaExe  = new File(javaBin, "java");

      // Defaults are added first, then java.vm.options, then the caller's arguments, so a later
      // -Xmx or -XX option replaces its default in place rather than appearing twice.
      List<String> cmd = new UniqueList();
      cmd.add(javaExe.getAbsolutePath());
      cmd.add("-Xms" + getProperty("java.vm.memory.min", "64m"));
      cmd.add("-Xmx" + getProperty("java.vm.memory.max", "256m"));
      // PermSize options are added only when the running Java specification version is below 1.8.
      if (Spec.getInstance().getSpecVersion().compareTo(new Version(1, 8, 0)) < 0){
         cmd.add("-XX:PermSize=" + getProperty("java.vm.memory.perm.min", "32m"));
         cmd.add("-XX:MaxPermSize=" + getProperty("java.vm.memory.perm.max", "128m"));
      }
      cmd.add("-Djsse.enableSNIExtension=false");
      String userhome = System.getProperty("user.home");
      cmd.add("-Duser.home=" + userhome);
      cmd.addAll(getJvmOptions());
      cmd.add("-Dvar.hcss.dir=" + rework(_hcssdir.getCanonicalPath()));
      cmd.add("-Dproperty.path=" + rework(hcssprops));
      cmd.addAll(arguments);

      ProcessBuilder builder = new ProcessBuilder(cmd);

      // get the working dir, set it here
      if (_workdir == null && getProperty(WORK_DIR, null) != null) {
         _workdir = new File(getProperty(WORK_DIR, null));
      }

      // If the directory does not exist, the builder's directory is left unset and the child runs
      // in the launcher's current directory.
      if (_workdir != null) {
         if (_workdir.exists() && _workdir.isDirectory()) {
            builder.directory(_workdir);
         } else {
            warning(String.format("No such directory '%s=%s', using '%s' instead",
               WORK_DIR, _workdir, getProperty("user.dir", ".")));
         }
      }

      // EnvBuilder writes straight into the builder's environment map, so it has to be filled and
      // completed before start.
      EnvBuilder env = new EnvBuilder(builder.environment());
      convert(libraries, env);
      env.complete();

      final Process process = builder.start();
      // Destroys the child when the launcher itself shuts down, for example on Ctrl-C, so it is
      // not left running.
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            process.destroy();
         }
      });

      Thread out = new Output(process.getInputStream(), System.out);
      Thread err = new Output(process.getErrorStream(), System.err);

      Input inp = new Input(System.in, process.getOutputStream());

      out.start();
      err.start();
      inp.start();

      // After the child ends, the input thread is told to stop but is waited for only 200 ms,
      // since it may be blocked in a read. The output threads are joined fully, so all child
      // output is written before exit. An exit status of -1 triggers the memory hint.
      try {
         int status = process.waitFor();
         inp.setStopCondition();
         inp.join(200);
         out.join();
         err.join();
         if (status == -1) {
            reportMemoryIssue();
         }
         System.exit(status);
      } catch (InterruptedException e) {
         throw new IllegalStateException("interrupted execution!", e);
      }
   }

   /**
    * Points the user to the file that sets the effective maximum heap. If the search fails or
    * finds nothing, the installation's installed.properties is named instead.
    */
   private void reportMemoryIssue() {
      String memkey = "java.vm.memory.max";
      File file = null;
      try {
         file = findProperty(memkey);
      } catch (IOException ex) {
      }
      
      if (file == null) {
         file = new File(_hcssdir, "installed.properties");
      }
      System.out.println("If you see this and your application did not start, you may have allocated too");
      System.out.println("much memory for this application (currently set to " + getProperty(memkey, "256m") + ").");
      System.out.println();
      System.out.println("To remedy this, please try allocating less memory by changing the last occurence of");
      System.out.println("'" + memkey + "' property in file:");
      System.out.println("  " + file.getAbsolutePath());
      System.out.println();
      System.out.println("For more information, please see:");
      System.out.println("  http://docs.example/twiki/bin/view/Public/HipeKnownIssues#HIPE_cannot_start_the_JVM_cannot");
   }

   /**
    * Because _propertyFiles is newest first, the first file holding the key is the one whose value
    * was used. The accumulated properties do not matter, since the method returns at the first
    * hit.
    */
   private File findProperty(String property) throws IOException {
      Properties properties = new Properties();
      for (File file : _propertyFiles) {
         if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            properties.load(in);
            in.close();
            if (properties.containsKey(property)) {
               return file;
            }
         }
      }
      return null;
   }

   /**
    * java.vm.options is split on runs of whitespace; an empty value gives no options.
    */
   private List<String> getJvmOptions() {
      List<String> options = new LinkedList<String>();
      String o = getProperty("java.vm.options", "");
      if (o.length() > 0) {
         for (String item : o.split("\\s+")) {
            options.add(item);
         }
      }
      return options;
   }

   @SuppressWarnings("nls")
   private void convert(File file, EnvBuilder envBuilder) throws IOException {
      Document document = Util.loadXml(file);
      for (Element project : Util.elements(document.getDocumentElement())) {
         convert(project, envBuilder);
      }
   }

   /**
    * Only "archive" and "environment" children are used; others are ignored. Under DOM, an absent
    * attribute reads as an empty string, which addArchive skips.
    */
   private void convert(Element project, EnvBuilder envBuilder) throws IOException {
      for (Element e : Util.elements(project)) {
         if (e.getNodeName().equals("archive")) {
            String path = e.getAttribute("path");
            String lib = e.getAttribute("nativelibpaths");
            envBuilder.addArchive(path, lib);
         } else if (e.getNodeName().equals("environment")) {
            // Configuration variables never override one the user already set.
            boolean override = false;
            String key = e.getAttribute("key");
            String value = e.getAttribute("value");
            envBuilder.addVariable(key, value, override);
         }
      }
   }

   /**
    * Main entry point for the launcher.
    */
   public static void main(String[] args) throws IOException {
      // The JAR is found from the code source of Installer, and its parent's parent becomes the
      // installation directory; for example /opt/hcss/lib/launcher.jar gives /opt/hcss.
      ProtectionDomain domain = Installer.class.getProtectionDomain();
      URL url = domain.getCodeSource().getLocation();
      File jar = null;
      try {
         jar = new File(url.toURI());
      } catch (URISyntaxException e) {
         error(new StringBuilder("malformed URI? ").append(url).toString(), e);
      }
      if (!jar.exists() || jar.isDirectory()) {
         error(new StringBuilder("launcher is not a JAR file? ").append(url).toString());
      }

      // we need at least 2 arguments here
      if (args.length < 2) {
         error("Missing arguments!");
      }

      Launcher launcher = new Launcher(jar.getParentFile().getParentFile());
      launcher.launch(args);
   }

   @SuppressWarnings("nls")
   private static void warning(String msg) {
      System.err.println("WARNING: " + msg);
   }

   private static void error(String msg) throws IOException {
      error(msg, null);
   }

   @SuppressWarnings("nls")
   private static void error(String msg, Exception ex) throws IOException {
      System.err.println("ERROR: " + msg);
      System.err.println();
      String resource = Launcher.class.getSimpleName() + ".help";
      Util.copy(Installer.class.getResourceAsStream(resource), System.err, NullProgressMonitor.getInstance());
      if (ex != null) {
         System.err.println();
         ex.printStackTrace(System.err);
      }
      System.err.println();
      System.exit(1);
   }

   /**
    * Input thread which handles user keyboard input
    */
   private static class Input extends Thread {
      /**
       * Keyboard or redirected input read by the launcher.
       */
      protected InputStream _in;
      /**
       * The child's stdin, buffered; every byte is flushed as soon as it is written.
       */
      protected BufferedOutputStream _out;
      /**
       * Cleared by setStopCondition once the child has ended, so a polling loop can end.
       */
      protected boolean keepRunning = true;

      public Input(InputStream in, OutputStream out) {
         _in = in;
         if (out instanceof BufferedOutputStream) {
            _out = (BufferedOutputStream) out;
         }
         else {
            _out = new BufferedOutputStream(out);
         }
      }

      public void setStopCondition() {
         keepRunning = false;
      }

      /**
       * Polls available() on a console rather than blocking in read, so the stop flag is seen after
       * the child ends. Redirected input is read until its end, which closes the child's input.
       * Each byte is passed on unchanged and flushed at once so the child gets input immediately.
       */
      @Override
      public void run() {
         PrintStream out = new PrintStream(_out);
         boolean redirected = System.console() == null;
         try {
            while (true) {
               if (_in.available() > 0 || redirected) {
                  final int code = _in.read();
                  if (code == -1) {
                     out.close();
                     return;
                  }
                  out.write(code);
                  out.flush();
               } else if (!keepRunning) {
                  return;
               } else {
                  // With a console and nothing available, the loop rechecks every 200 ms, which
                  // bounds how long stopping takes.
                  Thread.sleep(200);
               }
            }
         } catch (IOException e1) {
            e1.printStackTrace(System.err);
         } catch (InterruptedException e) {
            e.printStackTrace(System.err);
         }
      }
   }

   /**
    * Thread to handle output from the sub-process.
    * <p>
    * It is necessary to run in separate thread to avoid deadlock when both out and err buffers fill up.
    */
   private static final class Output extends Thread {
      /**
       * Default capacity of both arrays, 8 KiB.
       */
      private static final int SIZE = 1024 * 8;

      private InputStream _is;
      private PrintStream _ps;
      /**
       * Bytes 0 to _off-1 hold a partial line not yet written; new data is read in after it.
       */
      private byte[] _bytes;
      /**
       * Spare array that shift copies the leftover tail into before the two arrays swap.
       */
      private byte[] _buffer;
      private int _off;

      public Output(InputStream is, PrintStream ps) {
         this(is, ps, SIZE);
      }

      public Output(InputStream is, PrintStream ps, int size) {
         _is = is;
         _ps = ps;
         _bytes = new byte[size];
         _buffer = new byte[size];
         _off = 0;
      }

      @Override
      public void run() {
         try {
            int n = 0;
            while ((n = _is.read(_bytes, _off, _bytes.length - _off)) != -1) {
               if (n == 0) {
                  continue;
               }
               int pos = (_off + n);
               int nextline = next(pos);
               writeIfNecessary(nextline, pos);
            }
            if (_off > 0) {
               write(_off);
            }
         } catch (IOException e) {
            // stop reading the stream
         }
      }

      /**
       * With no newline, a full buffer is written out anyway so that long lines still progress.
       * For example, with size 8 and 3 bytes pending, reading 5 more gives pos 8, so all 8 are
       * written and _off returns to 0. Otherwise the bytes are kept by moving _off to pos.
       */
      private void writeIfNecessary(int nextline, int pos) {
         if (nextline == -1) {
            if (pos == _bytes.length) {
               write(pos);
               pos = 0;
            }
            _off = pos;
         } else {
            write(nextline);
            shift(nextline, pos);
         }
      }

      /**
       * Searches backward from pos-1 down to _off, so only newly read bytes are checked, since the
       * pending ones hold no newline. Returns the index just past the last newline, or -1.
       */
      private int next(int pos) {
         for (int i = pos - 1; i >= _off; --i) {
            if (_bytes[i] == '\n') {
               return i + 1;
            }
         }
         return -1;
      }

      /**
       * Moves the bytes from i up to next to the start of the spare array and swaps the arrays.
       * For example, pos 10 with a newline at index 5 writes 6 bytes and keeps 4, leaving _off at
       * 4.
       */
      private void shift(int i, int next) {
         int length = next - i;
         for (int j = 0; j < length; ++j) {
            _buffer[j] = _bytes[j + i];
         }
         byte[] tmp = _bytes;
         _bytes = _buffer;
         _buffer = tmp;
         _off = length;
      }

      /**
       * Locking on the class serializes writes from both Output threads, so a chunk from stdout
       * and one from stderr never interleave.
       */
      private void write(int size) {
         synchronized (Output.class) {
            _ps.write(_bytes, 0, size);
         }
      }
   }
}
