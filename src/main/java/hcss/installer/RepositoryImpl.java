/*
 * Keeps a local mirror of items fetched from remote repositories listed in repository.xml. The
 * local root comes from the constructor argument, then the HCSS_REPOSITORY environment variable,
 * then the hcss.repository system property, then a folder under the user's home. getItem returns
 * the cached file unless forced; otherwise it tries each remote URL in order, downloading into a
 * part file that is renamed over the target. Not-found failures from download are gathered in a
 * shared list and joined into one exception when no repository has the item. Projects and modules
 * are built on getItem and kept per path, and the sync methods force fresh downloads.
 */
package hcss.installer;

import hcss.common.ItemNotFoundException;
import hcss.common.Module;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepositoryImpl implements Repository {
	/**
	 * Used both as the file name inside the local root and as the classpath resource copied there
	 * when that file is missing.
	 */
	private final String REPOSITORY_CONFIG = "repository.xml";
	private File _local;
	private File _modules;
	private File _projects;
	/**
	 * Filled by init in the order of the repository elements; getItem returns after the first
	 * repository that delivers the item.
	 */
	private List<URL> _repositories = new LinkedList<URL>();
	private Map<String, Module> _moduleMap;
	private Map<String, Project> _projectMap;
	private ProgressMonitor _monitor;
	/**
	 * Cleared at the start of each uncached fetch and appended to by download on every not-found
	 * failure.
	 */
	private ArrayList<ItemNotFoundException> _itemNotFoundExceptionList = new ArrayList<ItemNotFoundException>();

	public RepositoryImpl(String repository) throws IOException {

		char separator = File.separatorChar;
		if (repository == null) {
			repository = System.getenv("HCSS_REPOSITORY");
		}
		if (repository == null) {
			repository = System.getProperty("hcss.repository");
		}
		if (repository == null) {
			repository = new StringBuilder(String.valueOf(System.getProperty("user.home"))).append(separator).append(".hcss.d").append(separator).append("repository").toString();
		}
		_local = new File(repository);
		_local.mkdirs();
		File xml = new File(_local, REPOSITORY_CONFIG);
		if (!xml.exists()) {
			// A copy that fails is removed, so a truncated configuration is not taken up next time.
			try (FileOutputStream output = new FileOutputStream(xml);
					InputStream input = this.getClass().getResourceAsStream(REPOSITORY_CONFIG)) {
				Util.copy(input, output, NullProgressMonitor.getInstance());
			} catch (IOException | RuntimeException e) {
				xml.delete();
				throw e;
			}
		}
		// init must run before any fetch, because it fills the repository list that getItem walks.
		init(xml);
		_moduleMap = new HashMap<String, Module>();
		_projectMap = new HashMap<String, Project>();
		_modules = new File(_local, "modules");
		_modules.mkdirs();
		_projects = new File(_local, "projects");
		_projects.mkdirs();
		_monitor = NullProgressMonitor.getInstance();
	}

	@Override
	public File getItem(String path) throws IOException {
		return getItem(path, _monitor);
	}

	@Override
	public File getItem(String path, ProgressMonitor monitor) throws IOException {
		boolean forced = false;
		return getItem(path, monitor, forced);
	}
	
	/**
	 * With forced set, an existing cached file is ignored and fetched again, replacing the old
	 * copy.
	 */
	private File getItem(String path, ProgressMonitor monitor, boolean forced) throws ItemNotFoundException,IOException {
		File local = resolveItem(path);
		if (local.exists() && !forced) {
			monitor.setLabel("Download " + path + " (cached)");
			monitor.worked(local.length());
			return local;
		}
		monitor.setLabel("Download " + path);
		_itemNotFoundExceptionList.clear();
		for (URL base : _repositories) {
			try {
				boolean downloaded = download(base, path, local, monitor);
				if (!downloaded) {
					continue;
				}
				return local;
			} catch (IOException ex) {
				// Any failure other than not-found stops the search here instead of trying the
				// next repository.
				throw new IOException("Problem downloading file '" + path + "' from '" + base + "' to '" + local + "'", ex);
			}
		}
		// The combined trace joins the not-found failures of this item, one per repository.
		ItemNotFoundException notFound = new ItemNotFoundException("Could not find '"+path+"' in any repository");
		// Carry the stack traces of all collected not-found failures
		ArrayList<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
		// With two repositories that both lack the item, the thrown trace is the first failure's
		// frames followed by the second's.
		for (ItemNotFoundException exc : _itemNotFoundExceptionList) {
			Collections.addAll(stackTrace, exc.getStackTrace());
		}
		StackTraceElement[] errorArray = new StackTraceElement[stackTrace.size()];
		stackTrace.toArray(errorArray);
		notFound.setStackTrace(errorArray);
		throw notFound;
	}

	private File resolveItem(String path) throws IOException {
		File local = new File(_local, path);
		String base = _local.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/repo2 from passing as inside
		// /data/repo; a path like ../x resolves outside and is rejected.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!local.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Item path '" + path + "' lies outside the repository '" + _local + "'");
		}
		return local;
	}

	public File getProjectsDir() {
		return _projects;
	}

	public File getModulesDir() {
		return _modules;
	}

	@Override
	public String project2item(String name, String track, String build) {
		// For name a, track t and build 7 this gives projects/a/t/7/project.xml.
		return _projects.getName()+"/"+name+"/"+track+"/"+build+"/project.xml";
	}

	@Override
	public Project getProject(String name, String track, String build) throws IOException {
		String path=project2item(name,  track,  build);
		if (!_projectMap.containsKey(path)) {
			_projectMap.put(path, new ProjectImpl(this, getItem(path)));
		}
		return _projectMap.get(path);
	}

	@Override
	public Module getModule(String name, String group, String version) throws IOException {
		// The group comes before the name in the path, unlike the argument order.
		String path=_modules.getName()+"/"+group+"/"+name+"/"+version+"/bundle.xml";
		if (!_moduleMap.containsKey(path)) {
			_moduleMap.put(path, new ModuleImpl(this, getItem(path)));
		}
		return _moduleMap.get(path);
	}

	private void init(File file) throws IOException {
		Document doc = Util.loadXml(file);
		Element repositories = doc.getDocumentElement();
		for (Element e : Util.elements(repositories)) {
			if ("repository".equals(e.getNodeName())) {
				_repositories.add(new URL(e.getAttribute("url")));
			}
		}
	}

	private boolean download(URL base, String path, File local, ProgressMonitor monitor) throws IOException {
		File tmp = null;
		try {
			File parent = local.getParentFile();
			parent.mkdirs();
			// The part file sits in the target's own directory, so the final rename stays in one
			// directory.
			tmp = File.createTempFile(local.getName(), ".part", parent);
			URL url = new URL(base.toString() + "/" + path);
			Util.copy(url, tmp, monitor);
			// The old file is deleted first because File.renameTo may not overwrite an existing
			// target on some platforms.
			if (local.exists()) {
				if (!local.delete()) {
					throw new IOException("Could not replace file:" + local);
				}
			}
			if (!tmp.renameTo(local)) {
				throw new IOException("Could not complete download:" + local);
			}
			return true;
		}
		catch (ItemNotFoundException e) {
			_itemNotFoundExceptionList.add(e);
			return false;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally {
			// After a completed download the part file has been renamed away, and this does nothing.
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	@Override
	public boolean isLocal(String path) {
		// Tests only for a cached file; nothing is downloaded.
		File local = new File(_local, path);
		return local.exists();
	}

	@Override
	public void setProgressMonitor(ProgressMonitor monitor) {
		_monitor = monitor;
		// A null monitor becomes the no-op monitor, so getItem can call the monitor without
		// checks.
		if (_monitor == null) {
			_monitor = NullProgressMonitor.getInstance();
		}
	}
	
	@Override
	public void sync() {
		syncInstaller();
	}
	
	@Override
	public void syncInstaller() {
		 boolean forced = true;
		 try {
			getItem(".index/latest", _monitor, forced);
		} catch (IOException e) {
			// Failures are printed rather than thrown, so sync never fails its caller.
			e.printStackTrace(System.err);
		}
	}

	public void syncModules(File directory, String prefix) {
		 boolean forced = true;
		for (File child: directory.listFiles()) {
			if (child.isDirectory()) {
				syncModules(child,prefix+"/"+child.getName());
			}
			else if (child.getName().equals("bundle.xml")) {
				String path=prefix+"/"+child.getName();
					try {
						getItem(path, _monitor, forced);
					} catch (IOException e) {
						// A failed module is reported and skipped, and the walk carries on with
						// the remaining files.
						System.out.println(path+" not available!");
						e.printStackTrace(System.err);
					}

				}
			}
	}

}
