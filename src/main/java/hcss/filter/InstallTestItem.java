/*
 * Item filter that sets the enabled flag of every item in the TEST distribution to the configured
 * value, whatever the item's type.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;

/**
 * Marks test items to be downloaded and / or installed.
 */
public class InstallTestItem implements InstallItemFilter {
	private boolean _enabled;
	
	public InstallTestItem(boolean enable) {
		setEnabled(enable);
	}

	@Override
	public void filter(InstallItem part) {
		if (part.getDist().equals(Installation.Dist.TEST)) {
			part.setEnabled(_enabled);
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		_enabled = enable;
	}
}
