package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;

/**
 * Marks the source code items of a given distribution to be
 * installed or not installed.
 */
public class InstallSourceItem implements InstallItemFilter {
	private boolean _enabled;
	private Installation.Dist _dist;
	
	public InstallSourceItem(boolean enable, Installation.Dist dist) {
		setEnabled(enable);
		_dist = dist;
	}

	@Override
	public void filter(InstallItem part) {
		if (part.getType().equals("src")) {
			if (part.getDist().equals(_dist)) {
				part.setEnabled(_enabled);
			}
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		_enabled = enable;
	}
}
