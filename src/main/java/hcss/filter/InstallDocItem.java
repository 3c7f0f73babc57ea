/*
 * Item filter that sets the enabled flag of every item of type "doc" to the configured value and
 * leaves other items untouched.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

public class InstallDocItem implements InstallItemFilter {
	private boolean _enabled;
	
	public InstallDocItem(boolean enable) {
		setEnabled(enable);
	}

	@Override
	public void filter(InstallItem part) {
		if (part.getType().equals("doc")) {
			part.setEnabled(_enabled);
		}
	}


	@Override
	public void setEnabled(boolean enable) {
		_enabled = enable;
	}
}
