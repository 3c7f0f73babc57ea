package hcss.common;

import java.util.List;

/**
 * Runs a set of item filters over the install items of an installation.
 */
public interface InstallFilter {
	void setInstallItemFilters(InstallItemFilter... filters);

	/**
	 * Applies every filter given to setInstallItemFilters to each item of the list.
	 */
	void filter(List<InstallItem> items);

	void setEnabled(boolean enable);
}
