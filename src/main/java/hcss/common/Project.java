package hcss.common;

import java.io.IOException;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * A project build, described by its project.xml in the repository.
 */
public interface Project {
	String getName();

	String getTrack();

	String getBuild();

	Version getJavaVersion();

	String getJavaFullVersion();

	Document getBundle();

	Set<Module> getModules() throws IOException;

	Set<Module> getAllModules() throws IOException;

	Set<Project> getProjects() throws IOException;
}
