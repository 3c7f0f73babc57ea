/*
 * Declares the repository operations: turning an item path into a local File, with or without a
 * progress monitor, testing whether a path is local, resolving projects and modules, and syncing.
 */
package hcss.common;

import java.io.File;
import java.io.IOException;

/**
 * The remote repositories of projects and modules, with their local cache.
 */
public interface Repository {
	File getItem(String path) throws IOException;

	File getItem(String path, ProgressMonitor monitor) throws IOException;

	boolean isLocal(String path);

	String project2item(String name, String track, String build);

	Project getProject(String name, String track, String build) throws IOException;

	Module getModule(String name, String group, String version) throws IOException;

	void setProgressMonitor(ProgressMonitor monitor);

	void sync();

	void syncInstaller();
}
