package hcss;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import stubs.RepositoryServer;

/**
 * A repository laid out on disk, served by the stand-in server, and a way to run the packaged
 * installer jar against it, the way the README does.
 */
public class Fixture {
	/**
	 * The version in the name has to follow Version.CURRENT; the jar must be packaged before the
	 * tests run.
	 */
	public static final File JAR = new File("target/hcss.installer-2.0.3.jar").getAbsoluteFile();

	/**
	 * Set together, under the lock of shared().
	 */
	private static Fixture shared;
	private static File installation;

	public final File root;
	public final File repository;
	public final int port;

	/** Output and exit status of a finished process. */
	public static class Result {
		public final String output;
		public final int status;

		Result(String output, int status) {
			this.output = output;
			this.status = status;
		}
	}

	/**
	 * Lays out project demo 1.5 (module demo/app with a program, its resources and docs; includes
	 * demo.sub 1.5 with library ext/extlib) and starts the server on it.
	 */
	public Fixture(File root) throws Exception {
		this.root = root;
		repository = new File(root, "repo");
		// Names the same installer version as Version.CURRENT.
		write(".index/latest", "hcss.installer.version=2.0.3\n");
		// Prints its arguments, property x, EXT_HOME and maximum heap in MB; the first argument is
		// the exit status, and "read" as second argument echoes stdin. readAllBytes needs Java 9
		// or later.
		File app = compileJar("alvolio.demo.Hello", "package alvolio.demo; public class Hello {"
				+ " public static void main(String[] a) throws Exception {"
				+ " System.out.println(\"args=\" + String.join(\",\", a) + \" x=\" + System.getProperty(\"x\")"
				+ " + \" EXT_HOME=\" + System.getenv(\"EXT_HOME\") + \" maxmem=\" + Runtime.getRuntime().maxMemory() / 1048576);"
				+ " if (a.length > 1 && a[1].equals(\"read\")) System.out.println(\"stdin=\""
				+ " + java.util.Arrays.toString(System.in.readAllBytes()));"
				+ " System.exit(a.length > 0 ? Integer.parseInt(a[0]) : 0); } }");
		String m = "modules/demo/app/1.0/";
		copy(app, m + "app.jar");
		zip(m + "resources.zip", "bin/hello", "#!/bin/sh\nexec java alvolio.demo.Hello \"$@\"\n");
		zip(m + "doc.zip", "doc/index.html", "<h1>demo</h1>\n");
		zip(m + "app-src.zip", "alvolio/demo/Hello.java", "class Hello {}\n");
		// The sizes come from the files' lengths, so each file must be written before the bundle
		// that names it.
		write(m + "bundle.xml", "<bundle><description id='app' group='demo' version='1.0'/>"
				+ jar(m, "app.jar", "bin") + jar(m, "app-src.zip", "src") + jar(m, "resources.zip", "resources")
				+ jar(m, "doc.zip", "doc") + "</bundle>");
		String e = "modules/ext/extlib/2.0/";
		zip(e + "extlib.zip", "lib/readme.txt", "ext\n");
		// Unpacked into %plugindir%/unpacked, which EXT_HOME points at.
		write(e + "bundle.xml", "<bundle><description id='extlib' group='ext' version='2.0'/>"
				+ "<jar name='extlib.zip' type='bin' dist='lib' unpack='%plugindir%/unpacked' size='"
				+ new File(repository, e + "extlib.zip").length() + "'/>"
				+ "<archive path='%plugindir%/unpacked/lib'/>"
				+ "<environment key='EXT_HOME' value='%plugindir%/unpacked'/></bundle>");
		write("projects/demo/1/5/project.xml", "<project id='demo' track='1' build='5'><jdk version='1.6'/>"
				+ "<modules><module id='app' group='demo' version='1.0'/></modules>"
				+ "<includes><project id='demo.sub' track='1' build='5'/></includes></project>");
		write("projects/demo.sub/1/5/project.xml", "<project id='demo.sub' track='1' build='5'>"
				+ "<modules><library id='extlib' group='ext' version='2.0'/></modules></project>");
		// Port 0 lets the system choose a free port, read back here.
		port = RepositoryServer.start(0, repository).getAddress().getPort();
	}

	/** The fixture in target/it that the test classes share, with demo 1.5 installed once. */
	public static synchronized Fixture shared() throws Exception {
		if (shared == null) {
			// Removed first, so each JVM starts with a new repository, cache and installation.
			File root = new File("target/it").getAbsoluteFile();
			hcss.common.Util.remove(root);
			shared = new Fixture(root);
			File dir = new File(root, "inst");
			// The install runs once per JVM; a failure throws with the installer's output.
			Result result = shared.install("demo", "1", "5", "--dir=" + dir);
			if (result.status != 0) {
				throw new IllegalStateException(result.output);
			}
			// The installer puts demo 1.5 in a folder named demo-1.5 under --dir.
			installation = new File(dir, "demo-1.5");
		}
		return shared;
	}

	public static File installation() throws Exception {
		shared();
		return installation;
	}

	/**
	 * Reads the file's length now, so the file must already be in the repository.
	 */
	private String jar(String module, String name, String type) {
		return "<jar name='" + name + "' type='" + type + "' dist='main' size='"
				+ new File(repository, module + name).length() + "'/>";
	}

	/** The InstallAnywhere features: each project holds a module with features/NAME.txt. */
	public static final String[] FEATURES = { "hcss.dp.core", "hcss.dp.hifi", "hcss.dp.pacs", "hcss.dp.spire",
			"hcss.icc.pacs", "hcss.icc.spire" };

	/**
	 * Lays out project hcss TRACK.BUILD, which includes the feature projects; a feature's module
	 * has a resources zip that its bundle gives the size of.
	 */
	public void layoutHcss(String track, String build, int... sizes) throws IOException {
		StringBuilder includes = new StringBuilder();
		for (int i = 0; i < FEATURES.length; i++) {
			String f = FEATURES[i];
			String m = "modules/hcss/" + f + "/1.0/";
			zip(m + "resources.zip", "features/" + f + ".txt", f);
			write(m + "bundle.xml", "<bundle><description id='" + f + "' group='hcss' version='1.0'/>"
					+ "<jar name='resources.zip' type='resources' dist='main' size='" + sizes[i] + "'/></bundle>");
			// as in a real build, a feature includes the core, and an ICC feature its DP feature too
			String uses = i == 0 ? "" : "<project id='hcss.dp.core' track='" + track + "' build='" + build + "'/>";
			if (f.startsWith("hcss.icc.")) {
				// hcss.icc.pacs includes hcss.dp.pacs.
				uses += "<project id='" + f.replace("icc", "dp") + "' track='" + track + "' build='" + build + "'/>";
			}
			write("projects/" + f + "/" + track + "/" + build + "/project.xml", "<project id='" + f + "' track='"
					+ track + "' build='" + build + "'><modules><module id='" + f
					+ "' group='hcss' version='1.0'/></modules><includes>" + uses + "</includes></project>");
			includes.append("<project id='" + f + "' track='" + track + "' build='" + build + "'/>");
		}
		// The top project has no modules of its own, only the feature projects.
		write("projects/hcss/" + track + "/" + build + "/project.xml", "<project id='hcss' track='" + track
				+ "' build='" + build + "'><includes>" + includes + "</includes></project>");
	}

	/** Writes a file into the repository. */
	public File write(String item, String text) throws IOException {
		File file = new File(repository, item);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	public void copy(File from, String item) throws IOException {
		new File(repository, item).getParentFile().mkdirs();
		// Files.copy fails if the target exists, so this works only once per item in a root.
		Files.copy(from.toPath(), new File(repository, item).toPath());
	}

	/** Writes a zip with one entry into the repository. */
	public void zip(String item, String entry, String text) throws IOException {
		File file = new File(repository, item);
		file.getParentFile().mkdirs();
		zip(file, entry, text.getBytes("UTF-8"));
	}

	private static void zip(File file, String entry, byte[] content) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(content);
		// Closing finishes the entry and writes the zip directory; without it the file cannot be
		// read.
		zip.close();
	}

	/** Compiles one class into a jar. */
	public File compileJar(String className, String source) throws IOException {
		// Under root, so the sources go when root is removed.
		File dir = Files.createTempDirectory(root.toPath(), "src").toFile();
		File java = new File(dir, className.substring(className.lastIndexOf('.') + 1) + ".java");
		Files.write(java.toPath(), source.getBytes("UTF-8"));
		// Needs a JDK; on a runtime with no compiler getSystemJavaCompiler returns null.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), java.getPath()) != 0) {
			throw new IOException("cannot compile " + className);
		}
		// A jar holding only the class file, without a manifest.
		File jar = new File(dir, "program.jar");
		String entry = className.replace('.', '/') + ".class";
		zip(jar, entry, Files.readAllBytes(new File(dir, entry).toPath()));
		return jar;
	}

	/** Runs the installer jar through the stand-in server, with its own cache. */
	public Result install(String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", JAR.getPath()));
		cmd.addAll(Arrays.asList(args));
		// A cache per root, and the proxy sends every download to the fixture server.
		cmd.add("--cache=" + new File(root, "cache"));
		cmd.add("--proxyHost=127.0.0.1");
		cmd.add("--proxyPort=" + port);
		return run(cmd, null, null);
	}

	/** Runs a command, feeding it the input, with extra environment variables. */
	public static Result run(List<String> cmd, String input, Map<String, String> env)
			throws IOException, InterruptedException {
		// Standard error is merged, so the output holds both streams in order.
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (env != null) {
			builder.environment().putAll(env);
		}
		Process process = builder.start();
		OutputStream stdin = process.getOutputStream();
		if (input != null) {
			stdin.write(input.getBytes("UTF-8"));
		}
		// Closed even with no input, so a program that reads stdin sees its end instead of
		// waiting.
		stdin.close();
		InputStream out = process.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// All output is read before waitFor, so the child cannot stall on a full pipe.
		while ((n = out.read(buffer)) >= 0) {
			text.write(buffer, 0, n);
		}
		return new Result(text.toString("UTF-8"), process.waitFor());
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
