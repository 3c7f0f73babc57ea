/*
 * Item filter that sets the enabled flag only on items of type "src.unpack" whose distribution
 * equals the one given at construction.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;

public class UnpackSourceItem implements InstallItemFilter {
	private Installation.Dist _dist;
	private boolean _enabled;
	
	public UnpackSourceItem(boolean enable, Installation.Dist dist) {
		_enabled = enable;
		_dist = dist;
	}

	@Override
	public void filter(InstallItem part) {
		if (part.getType().equals("src.unpack")) {
			// The item's dist is the receiver, so a null dist given to the constructor matches no
			// item.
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
