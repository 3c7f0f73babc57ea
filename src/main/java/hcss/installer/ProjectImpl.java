/*
 * Reads a project descriptor into its track, build and id attributes, plus the modules, included
 * projects and JDK version it lists. readDocument walks the top-level elements during
 * construction, asks the repository for each module and included project, and marks each module as
 * belonging to this project. getModules and getProjects return copies, and getAllModules adds the
 * modules of included projects recursively.
 */
package hcss.installer;

import hcss.common.Module;
import hcss.common.Project;
import hcss.common.Repository;
import hcss.common.Util;
import hcss.common.Version;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectImpl implements Project {
    private final Document _document;
    private final Repository _repository;
    private final String _track;
    private final String _build;
    private final String _name;
    private Set<Module> _modules;
    private Set<Project> _projects;
    private Version _java;
    private String _full;

    public ProjectImpl(Repository repository, File file) throws IOException {
        _repository = repository;
        _document = Util.loadXml(file);
        Element bundle = _document.getDocumentElement();
        _track = bundle.getAttribute("track");
        _build = bundle.getAttribute("build");
        _name = bundle.getAttribute("id");
        _modules = null;
        _java = null;
        _full = null;
        readDocument();
    }

    public String getTrack() {
        return _track;
    }

    public String getName() {
        return _name;
    }

    public String getBuild() {
        return _build;
    }

    public Version getJavaVersion() {
        return _java;
    }

    public String getJavaFullVersion() {
        return _full;
    }

    /**
     * getModules returns a copy, so adding the included projects' modules leaves this project's
     * own set unchanged; duplicates collapse according to Module equality.
     */
    public Set<Module> getAllModules() throws IOException {
        Set<Module> modules = getModules();
        for (Project p : getProjects()) {
            modules.addAll(p.getAllModules());
        }
        return modules;
    }

    public Document getBundle() {
        return _document;
    }

    public Set<Module> getModules() throws IOException {
        if (_modules == null) {
            readDocument();
        }
        return new LinkedHashSet<Module>(_modules);
    }

    public Set<Project> getProjects() throws IOException {
        if (_projects == null) {
            readDocument();
        }
        return new LinkedHashSet<Project>(_projects);
    }

    /**
     * Both sets are replaced before reading, so a later call rebuilds them from the repository.
     * _java and _full are not cleared here; a jdk element overwrites them.
     */
    private void readDocument() throws IOException {
        _modules = new LinkedHashSet<Module>();
        _projects = new LinkedHashSet<Project>();
        Element bundle = _document.getDocumentElement();
        List<Element> elements = Util.elements(bundle);
        for (Element e : elements) {
            if (e.getNodeName().equals("modules")) {
                readModules(e);
            } else if (e.getNodeName().equals("documentation")) {
                readDocumentation(e);
            } else if (e.getNodeName().equals("includes")) {
                readIncludes(e);
            } else if (e.getNodeName().equals("jdk")) {
                // If several jdk elements appear, the last one wins; a missing full-version
                // attribute leaves an empty string.
                _java = Version.parse(e.getAttribute("version"));
                _full = e.getAttribute("full-version");
            }
        }
        // Falls back to version 1.5.0 when no jdk element supplied a version.
        if (_java == null) {
            _java = new Version(1, 5, 0);
        }
    }

    private void readDocumentation(Element e) throws IOException {
        // A documentation element becomes a module built directly from that element and this
        // project, not fetched from the repository.
        DocumentationModule module = new DocumentationModule(_repository, this, e);
        _modules.add(module);
    }

    /**
     * Only project children are read; each one is resolved by id, track and build through the
     * repository.
     */
    private void readIncludes(Element includes) throws IOException {
        List<Element> elements = Util.elements(includes);
        for (Element e : elements) {
            if (e.getNodeName().equals("project")) {
                String name = e.getAttribute("id");
                String track = e.getAttribute("track");
                String build = e.getAttribute("build");
                Project project = _repository.getProject(name, track, build);
                _projects.add(project);
            }
        }
    }

    /**
     * Module and library children are both resolved through repository.getModule. setProject
     * accepts only one assignment per module object, so it throws IllegalStateException if the
     * returned module already has a project.
     */
    private void readModules(Element modules) throws IOException {
        List<Element> elements = Util.elements(modules);
        for (Element e : elements) {
            if (!e.getNodeName().equals("module") && !e.getNodeName().equals("library")) {
                continue;
            }
            String name = e.getAttribute("id");
            String group = e.getAttribute("group");
            String version = e.getAttribute("version");
            Module module = _repository.getModule(name, group, version);
            module.setProject(this);
            _modules.add(module);
        }
    }
}
