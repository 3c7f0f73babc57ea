package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

import java.util.List;

/**
 * Marks all {@link InstallItem}s of a given project to be
 * installed or not installed.
 */
public class InstallProjects implements InstallItemFilter {
	private boolean _enabled;
	private final List<String> _names;
	
	public InstallProjects(List<String> names, boolean enable) {
		setEnabled(enable);
		_names = names;
	}
	
	@Override
	public void filter(InstallItem part) {
		String id = part.getModule().getProject().getName();
		for (String name : _names) {
			if (name.equals(id)) {
				part.setEnabled(_enabled);
			}
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		_enabled = enable;
	}
}
