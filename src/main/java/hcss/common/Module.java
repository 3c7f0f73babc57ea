package hcss.common;

import java.util.Map;
import java.util.Set;

/**
 * A module of a project, described by its bundle.xml in the repository.
 */
public interface Module {
	String getGroup();

	String getName();

	String getVersion();

	Project getProject();

	void setProject(Project project);

	Set<InstallItem> getInstallItems();

	Set<ClassPathEntry> getClassPath();

	Map<String, String> getEnvironment();
}
