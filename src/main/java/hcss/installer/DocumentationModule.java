/*
 * Module built from an XML element's track, build, id and size attributes. It offers at most one
 * install item, of type "doc" in the MAIN distribution, and only when the size is positive. The
 * item is made on the first getInstallItems call and reused after that, so enabled flags set by
 * filters persist. Installing fetches the archive at projects/<project>/<track>/<build>/<id> from
 * the repository, using the installation's progress monitor, and unpacks it. The project is fixed
 * at construction, and the classpath and environment are always empty.
 */
package hcss.installer;

import hcss.common.ClassPathEntry;
import hcss.common.InstallItem;
import hcss.common.Installation;
import hcss.common.Module;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Models the modules of the HCSS documentation.
 */
class DocumentationModule implements Module {
	private final String _track;
	private final String _build;
	private final String _name;
	private final long _size;
	private final Project _project;
	private final Repository _repository;
	private InstallItem _item = null;
	
	public DocumentationModule(Repository repository, Project project, Element e) throws IOException {
		_track = e.getAttribute("track");
		_build = e.getAttribute("build");
		_name = e.getAttribute("id");
		
		String sizeAsString = e.getAttribute("size");
		// A missing attribute gives an empty string and size 0, which suppresses the install item;
		// a non-numeric value throws NumberFormatException.
		_size = sizeAsString.length() > 0 ? Long.parseLong(sizeAsString) : 0;
		
		_project = project;
		_repository = repository;
	}
	
	@Override
	public Set<ClassPathEntry> getClassPath() {
		return new LinkedHashSet<ClassPathEntry>();
	}
	
	@Override
	public Map<String, String> getEnvironment() {
		return new HashMap<String, String>();
	}

	@Override
	public String getGroup() {
		return "hcss";
	}

	@Override
	public Set<InstallItem> getInstallItems() {
		Set<InstallItem> items = new LinkedHashSet<InstallItem>();
		if (_size > 0) {
			// Reusing one instance keeps its enabled flag across calls; a fresh item would start
			// enabled again.
			if (_item == null) _item = makeItem();
			
			
			items.add(_item);
		}
		
		return items;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public Project getProject() {
		return _project;
	}

	@Override
	public String getVersion() {
		// For example, track "4" and build "12" give version "4.12".
		return _track + "." + _build;
	}

	@Override
	public void setProject(Project project) {
		// Always throws, because the project is fixed when the module is constructed.
		throw new IllegalStateException("Can not assign a different " +
				"project '" + project + "' to module '" + this +
				"' as it already has assigned project '" + _project + "'");
	}
	
	@Override
	public String toString() {
		return "module{" + getGroup() + "," + getName() + "," + getVersion() + "}";
	}
	
	// ----------------------------------------------------------------
	// Implementation
	
	private InstallItem makeItem() {
		// The item captures this path for downloading, for the local check and for its hash code.
		final String path = "projects/" + _project.getName() + "/" + _track + "/"
				+ _build + "/" + _name;

		InstallItem item = new InstallItem() {
			// Never reassigned, so reset always brings the flag back to true.
			private boolean _default = true;
			private boolean _enable = true;

			@Override
			public Installation.Dist getDist() {
				return Installation.Dist.MAIN;
			}

			@Override
			public boolean getEnabled() {
				return _enable;
			}

			@Override
			public String getId() {
				return _name;
			}

			@Override
			public Module getModule() {
				return DocumentationModule.this;
			}

			@Override
			public long getSize() {
				return _size;
			}

			@Override
			public String getType() {
				return "doc";
			}

			@Override
			public void install(Installation installation)
					throws IOException {
				// A disabled item downloads and unpacks nothing.
				if (!getEnabled()) return;

				File archive = _repository.getItem(path, installation.getProgressMonitor());
				installation.unpack(archive, getDist());
			}

			@Override
			public boolean isDownloaded() {
				return _repository.isLocal(path);
			}

			@Override
			public void setEnabled(boolean enable) {
				_enable = enable;
			}

			@Override
			public long workInvolved() {
				// Work is counted as twice the size, e.g. size 1000 gives 2000.
				return 2 * _size;
			}
			
			@Override
			public boolean equals(Object o) {
				if (o instanceof InstallItem) {
					InstallItem i = (InstallItem) o;
					// Two items are equal when their id, type and dist match and their hash codes
					// match; the hash includes the path, so same-named items from different
					// projects or builds normally differ only through it.
					return Util.isEqual(getId(), i.getId()) &&
							Util.isEqual(getType(), i.getType()) &&
							Util.isEqual(getDist(), i.getDist()) &&
							hashCode() == i.hashCode();
				}
				else {
					return false;
				}
			}
			
			@Override
			public int hashCode() {
				return Util.hashCode(getId(), getType(), getDist(), path);
			}

			@Override
			public void reset() {
				// Undoes any filter's change by restoring the initial enabled state.
				_enable = _default;
			}
		};
		
		return item;
	}
}
