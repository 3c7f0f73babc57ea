/*
 * Models one module described by an XML descriptor and turns that descriptor's entries into
 * install items that fetch files from a repository. The constructor loads the descriptor, reads
 * group, id and version from the first description element, and builds the repository prefix under
 * which every archive of the module is fetched. getInstallItems builds library items when the
 * group is "ext" and build items for any other group. Installing those items fills state shared on
 * the module: the main and test jar paths, the class path set and the environment map.
 * getClassPath fills its set from the jar paths only while the set is still empty, so it should be
 * read after the items have been installed.
 */
package hcss.installer;

import hcss.common.ClassPathEntry;
import hcss.common.InstallItem;
import hcss.common.Installation;
import hcss.common.Installation.Dist;
import hcss.common.Module;
import hcss.common.ProgressMonitor;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Spec;
import hcss.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModuleImpl implements Module {
    /**
     * These values match the "type" attribute of jar elements; BIN is also the type reported by
     * archive and environment entries.
     */
    private final static String BIN = "bin";
    private final static String DOC = "doc";
    private final static String SRC = "src";
    private final static String RESOURCES = "resources";

    /**
     * The parsed descriptor is kept, and each call to getInstallItems walks it again to build a
     * fresh set of items.
     */
    private final Document _document;
    /**
     * This is the descriptor's parent directory; it replaces %plugindir% in paths and holds the
     * ".unpacked" marker files.
     */
    private final File _directory;
    private final Repository _repository;
    /**
     * Every repository item name is appended to this prefix; for example, group "core", id "util"
     * and version "1.2" give "modules/core/util/1.2/".
     */
    private final String _prefix;
    private final String _group;
    private final String _version;
    private final String _name;
    private final File _file;
    /**
     * Insertion-ordered; filled either by getClassPath from the jar slots or directly by archive
     * items when they install.
     */
    private final Set<ClassPathEntry> _classpath;
    /**
     * Filled by environment items during install and handed out only as a copy by getEnvironment.
     */
    private final Map<String, String> _map;

    /**
     * Holds the canonical paths of a downloaded binary jar and its source jar; both stay null
     * until a bin or src item installs.
     */
    private static class JarItem {
        String path = null;
        String source = null;
    }

    /**
     * A dist of MAIN writes to main, and any other dist writes to test.
     */
    private JarItem main;
    private JarItem test;
    /**
     * Stays null until setProject assigns it, and it can be assigned only once.
     */
    private Project _project;

    public ModuleImpl(Repository repository, File file) throws IOException {
        _classpath = new LinkedHashSet<ClassPathEntry>();
        _map = new HashMap<String, String>();
        main = new JarItem();
        test = new JarItem();

        _repository = repository;
        _file = file;
        _directory = file.getParentFile();
        _document = Util.loadXml(_file);

        Element bundle = _document.getDocumentElement();
        String group = null;
        String version = null;
        String name = null;
        // Only the first description element is used; if there is none, group, version and name
        // stay null.
        for (Element e : Util.elements(bundle)) {
            if (e.getNodeName().equals("description")) {
                group = e.getAttribute("group");
                version = e.getAttribute("version");
                name = e.getAttribute("id");
                break;
            }
        }
        _group = group;
        _version = version;
        _name = name;
        // Built once here because getItem and hasItem prepend it to every item name.
        _prefix = new StringBuilder("modules/").append(_group).append("/").append(_name).append("/").append(_version)
                .append("/").toString();
    }

    public String getGroup() {
        return _group;
    }

    public String getName() {
        return _name;
    }

    public String getVersion() {
        return _version;
    }

    public String toString() {
        return new StringBuilder("module{").append(getGroup()).append(",").append(getName()).append(",")
                .append(getVersion()).append("}").toString();
    }

    /**
     * Asks the repository for the file under this module's prefix and passes the monitor along so
     * it can report progress.
     */
    private File getItem(String item, ProgressMonitor monitor) throws IOException {
        return _repository.getItem(_prefix + item, monitor);
    }

    /**
     * Reports whether the repository already holds the item locally; every downloadable item's
     * isDownloaded goes through this.
     */
    private boolean hasItem(String item) {
        return _repository.isLocal(_prefix + item);
    }

    /**
     * An empty attribute maps to null, so optional attributes become absent fields in the entries
     * built from them. For example, "%plugindir%\lib\%os%" with directory /opt/m becomes
     * "/opt/m/lib/<os>". Backslashes are converted last, so they are also converted inside the
     * substituted directory path.
     */
    private String toPath(String item) throws IOException {
        if (item.length() == 0) {
            return null;
        }

        item = item.replace("%plugindir%", _directory.getCanonicalPath());
        item = item.replace("%os%", Spec.getInstance().getOs().toString());
        item = item.replace("%arch%", Spec.getInstance().getArch().toString());
        item = item.replace('\\', '/');
        return item;
    }

    /**
     * Absent os or arch attributes arrive as empty strings; the result becomes the default enabled
     * state of library jar items.
     */
    private boolean isCompatible(Element e) {
        String os = e.getAttribute("os");
        String arch = e.getAttribute("arch");
        return Spec.getInstance().isCompatible(os, arch);
    }

    public Set<ClassPathEntry> getClassPath() {
        // Entries from bin and src installs are added only while the set is empty, so once it
        // holds entries, later changes to main or test are not picked up.
        if (_classpath.size() == 0) {
            if (main.path != null) {
                _classpath.add(new ClassPathEntryImpl(main.path, main.source, null, null));
            }
            if (test.path != null) {
                _classpath.add(new ClassPathEntryImpl(test.path, test.source, null, null));
            }
        }
        return _classpath;
    }

    /**
     * Each call creates new item objects, so enabled flags changed on one returned set are not
     * carried over to the next call.
     */
    public Set<InstallItem> getInstallItems() {
        if (getGroup().equals("ext")) {
            return getLibraryItems();
        } else {
            return getBuildItems();
        }
    }

    public Map<String, String> getEnvironment() {
        // Returns a copy so callers cannot change the module's own map.
        return new HashMap<String, String>(_map);
    }

    /**
     * Base class for jar-backed items. It stores id, type, dist and size, and remembers the
     * constructor's enabled value so reset can restore it. Equality uses id, type and dist, so a
     * src item and its "src.unpack" partner with the same name stay distinct in a set.
     */
    private abstract class AbstractInstallItem implements InstallItem {
        private boolean _enabled;
        private final boolean _default;
        private final String _name;
        private final String _type;
        private final Dist _dist;
        private final long _size;

        public AbstractInstallItem(String name, String type, Dist dist, long size, boolean enabled) {
            _name = name;
            _type = type;
            _dist = dist;
            _size = size;
            _enabled = enabled;
            _default = enabled;
        }

        public String getId() {
            return _name;
        }

        public Module getModule() {
            return ModuleImpl.this;
        }

        public Dist getDist() {
            return _dist;
        }

        /**
         * Final, so subclasses cannot change how the default is restored.
         */
        public final void reset() {
            _enabled = _default;
        }

        public boolean getEnabled() {
            return _enabled;
        }

        public long getSize() {
            return _size;
        }

        public String getType() {
            return _type;
        }

        public void setEnabled(boolean enable) {
            _enabled = enable;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof InstallItem) {
                InstallItem i = (InstallItem) o;
                if (getId().equals(i.getId()) && getType().equals(i.getType()) && getDist().equals(i.getDist())) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 13;
            result = 31 * result + getId().hashCode();
            result = 31 * result + getType().hashCode();
            result = 31 * result + getDist().hashCode();
            return 0;
        }
    }

    /**
     * Only jar elements with a parseable dist produce items. Types doc, resources, bin and src are
     * handled, and any other type is ignored. Items keep descriptor order.
     */
    private Set<InstallItem> getBuildItems() {
        Set<InstallItem> items = new LinkedHashSet<InstallItem>();
        Element bundle = _document.getDocumentElement();
        for (Element e : Util.elements(bundle)) {
            // The dist check happens before the element name is checked, so any child element
            // without a parseable dist is skipped here.
            final Dist dist = Dist.parse(e.getAttribute("dist"));
            if (dist == null) {
                continue;
            }
            if (e.getNodeName().equals("jar")) {
                final String type = e.getAttribute("type");
                final String name = e.getAttribute("name");
                final String sizeAsString = e.getAttribute("size");
                // A missing size counts as 0; a non-numeric size throws NumberFormatException
                // while the list is being built.
                final long size = (sizeAsString.length() > 0) ? Long.parseLong(sizeAsString) : 0;

                // Doc and resources archives are downloaded and then unpacked into the
                // installation under the item's dist.
                if (type.equals(DOC) || type.equals(RESOURCES)) {
                    InstallItem item = new AbstractInstallItem(name, type, dist, size, true) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) {
                                return;
                            }

                            File archive = getItem(name, installation.getProgressMonitor());
                            installation.unpack(archive, dist);
                        }

                        public boolean isDownloaded() {
                            return hasItem(name);
                        }

                        public long workInvolved() {
                            return 2 * size; // download + unpack
                        }
                    };
                    items.add(item);
                } else if (type.equals(BIN)) {
                    // A binary jar is only downloaded; its canonical path is recorded in the main
                    // or test slot for getClassPath to use later.
                    InstallItem item = new AbstractInstallItem(name, type, dist, size, true) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) {
                                return;
                            }
                            File archive = getItem(name, installation.getProgressMonitor());
                            if (dist.equals(Dist.MAIN)) {
                                main.path = archive.getCanonicalPath();
                            } else {
                                test.path = archive.getCanonicalPath();
                            }
                        }

                        public boolean isDownloaded() {
                            return hasItem(name);
                        }

                        public long workInvolved() {
                            return size;
                        }
                    };
                    items.add(item);
                } else if (type.equals(SRC)) {
                    // Like the bin item, but it records the path as the source attachment of the
                    // main or test jar.
                    InstallItem item = new AbstractInstallItem(name, type, dist, size, true) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) {
                                return;
                            }
                            File archive = getItem(name, installation.getProgressMonitor());
                            if (dist.equals(Dist.MAIN)) {
                                main.source = archive.getCanonicalPath();
                            } else {
                                test.source = archive.getCanonicalPath();
                            }
                        }

                        public boolean isDownloaded() {
                            return hasItem(name);
                        }

                        public long workInvolved() {
                            return size;
                        }
                    };
                    items.add(item);
                    // A second item for the same source archive, disabled by default, that unpacks
                    // it. Its size is passed as 0, so getSize reports 0, while workInvolved
                    // returns the jar size captured from the descriptor.
                    item = new AbstractInstallItem(name, type + ".unpack", dist, 0, false) {
                        public void install(Installation installation) throws IOException {
                            if (!getEnabled()) {
                                return;
                            }
                            // The archive is fetched with the silent monitor, so this step reports
                            // no download progress; isDownloaded returns true for it.
                            File archive = getItem(name, NullProgressMonitor.getInstance());
                            installation.unpack(archive, dist, SRC);
                        }

                        public boolean isDownloaded() {
                            return true;
                        }

                        public long workInvolved() {
                            return size;
                        }
                    };
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Handles three element kinds: jar elements that download and optionally unpack, archive
     * elements that add class path entries, and environment elements that set variables. Any other
     * element is ignored.
     */
    private Set<InstallItem> getLibraryItems() {
        Set<InstallItem> items = new LinkedHashSet<InstallItem>();
        Element bundle = _document.getDocumentElement();
        List<Element> elements = Util.elements(bundle);
        for (Element e : elements) {
            InstallItem item = null;
            if (e.getNodeName().equals("jar")) {
                // An os/arch mismatch makes the jar disabled by default; a caller can still enable
                // it, and reset returns it to this value.
                final boolean compatible = isCompatible(e);
                final String unpack = e.getAttribute("unpack");
                final String type = e.getAttribute("type");
                final String name = e.getAttribute("name");
                final String sizeAsString = e.getAttribute("size");
                final long size = (sizeAsString.length() > 0) ? Long.parseLong(sizeAsString) : 0;
                final Dist dist = Dist.parse(e.getAttribute("dist"));
                // Only jar elements check dist here; archive and environment items always report
                // Dist.LIB.
                if (dist == null) {
                    continue;
                }

                item = new AbstractInstallItem(name, type, dist, size, compatible) {
                    public void install(Installation installation) throws IOException {
                        if (!getEnabled()) {
                            return;
                        }
                        File archive = getItem(name, installation.getProgressMonitor());
                        // An empty unpack attribute means the jar is only downloaded.
                        if (unpack.length() > 0) {
                            // A marker named after the archive, for example "lib.zip.unpacked",
                            // sits in the module directory; if it exists, unpacking is skipped on
                            // later installs.
                            File marker = new File(_directory, archive.getName() + ".unpacked");
                            if (!marker.exists()) {
                                File location = new File(toPath(unpack));
                                location.mkdirs();
                                Util.unpack(archive, location, installation.getProgressMonitor());
                                // The marker is written only after Util.unpack returns, so an
                                // unpack that throws leaves no marker and is tried again next
                                // time.
                                PrintStream oss = new PrintStream(marker);
                                oss.println("archive=" + archive.getName());
                                oss.println("location=" + location);
                                oss.close();
                            } else {
                                // Reports the archive length as done so the monitor still advances
                                // when the unpack half of the work is skipped.
                                installation.getProgressMonitor().worked(archive.length());
                            }
                        }
                    }

                    public boolean isDownloaded() {
                        return hasItem(name);
                    }

                    public long workInvolved() {
                        // Counts download plus unpack when an unpack target is given, for example
                        // 2 × 500 = 1000 for a 500-byte jar.
                        return (unpack.length() > 0) ? 2 * size : size;
                    }
                };
            } else if (e.getNodeName().equals("archive")) {
                // Archive entries download nothing; installing one adds a class path entry built
                // from these attributes.
                final String path = e.getAttribute("path");
                final String source = e.getAttribute("source");
                final String natlib = e.getAttribute("nativelibpaths");
                final String javadoc = e.getAttribute("javadoc");

                item = new InstallItem() {
                    private final boolean _default = true;
                    private boolean _enabled = true;

                    public Module getModule() {
                        return ModuleImpl.this;
                    }

                    public String getId() {
                        return "archive entry";
                    }

                    public Dist getDist() {
                        return Dist.LIB;
                    }

                    public boolean getEnabled() {
                        return _enabled;
                    }

                    public long getSize() {
                        return 0;
                    }

                    public String getType() {
                        return BIN;
                    }

                    public void install(Installation installation) throws IOException {
                        if (!getEnabled()) {
                            return;
                        }
                        // toPath expands placeholders and turns empty attributes into null fields
                        // of the entry.
                        ClassPathEntry entry = new ClassPathEntryImpl(toPath(path), toPath(source), toPath(natlib),
                                toPath(javadoc));
                        _classpath.add(entry);
                    }

                    public boolean isDownloaded() {
                        return true;
                    }

                    public void reset() {
                        _enabled = true;
                    }

                    public void setEnabled(boolean enable) {
                        _enabled = true;
                    }

                    public long workInvolved() {
                        return 0;
                    }

                    // All archive entries share the same id, type and dist, so the hash over their
                    // attribute values is what tells two entries apart.
                    @Override
                    public boolean equals(Object o) {
                        if (o instanceof InstallItem) {
                            InstallItem i = (InstallItem) o;
                            if (Util.isEqual(getId(), i.getId()) && Util.isEqual(getType(), i.getType())
                                    && Util.isEqual(getDist(), i.getDist()) && hashCode() == i.hashCode()) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    }

                    @Override
                    public int hashCode() {
                        return Util.hashCode(getId(), getType(), getDist(), path, source, natlib, javadoc);
                    }
                };
            } else if (e.getNodeName().equals("environment")) {
                final String key = e.getAttribute("key");
                final String value = e.getAttribute("value");

                item = new InstallItem() {
                    private final boolean _default = true;
                    private boolean _enabled = true;

                    public Module getModule() {
                        return ModuleImpl.this;
                    }

                    public String getId() {
                        return "environment entry";
                    }

                    public Dist getDist() {
                        return Dist.LIB;
                    }

                    public boolean getEnabled() {
                        return _enabled;
                    }

                    public long getSize() {
                        return 0;
                    }

                    public String getType() {
                        return BIN;
                    }

                    public void install(Installation installation) throws IOException {
                        if (!getEnabled()) {
                            return;
                        }
                        // The value is expanded with toPath; a later entry with the same key
                        // replaces the earlier value.
                        _map.put(key, toPath(value));
                    }

                    public boolean isDownloaded() {
                        return true;
                    }

                    public void reset() {
                        _enabled = true;
                    }

                    public void setEnabled(boolean enable) {
                        _enabled = true;
                    }

                    public long workInvolved() {
                        return 0;
                    }

                    @Override
                    public boolean equals(Object o) {
                        if (o instanceof InstallItem) {
                            InstallItem i = (InstallItem) o;
                            if (Util.isEqual(getId(), i.getId()) && Util.isEqual(getType(), i.getType())
                                    && Util.isEqual(getDist(), i.getDist()) && hashCode() == i.hashCode()) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                        return false;
                    }

                    @Override
                    public int hashCode() {
                        return Util.hashCode(getId(), getType(), getDist(), key, value);
                    }
                };
            }
            // Elements other than jar, archive and environment leave item null and add nothing.
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    public Project getProject() {
        return _project;
    }

    /**
     * Only one assignment is allowed; a second call throws IllegalStateException even when it
     * passes the same project.
     */
    public void setProject(Project project) {
        if (_project != null) {
            throw new IllegalStateException("Can not assign a different project '" + project + "' to module '"
                    + this + "' as it already has assigned project '" + _project + "'");
        }
        _project = project;
    }
}
