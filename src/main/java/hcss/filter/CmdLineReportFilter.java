/*
 * Runs every configured item filter over each install item, then prints three totals to standard
 * output in whole megabytes: the size of all items, of enabled items, and of enabled items not yet
 * downloaded. setInstallItemFilters must be called before filter runs while enabled.
 */
package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

import java.util.List;

/**
 * Invokes the filters and reports its result on stdout.
 */
public class CmdLineReportFilter implements InstallFilter {
	private InstallItemFilter[] _filters;
	private boolean _enabled = true;
	
	public CmdLineReportFilter() {
	}
	
	@Override
	public void setInstallItemFilters(InstallItemFilter... filters) {
		_filters = filters;
	}
	
	@Override
	public void filter(List<InstallItem> items) {
		if (!_enabled) return;
		
		// Filters run in array order on each item, so a later filter's setEnabled overrides an
		// earlier one for the same item.
		for (InstallItem part : items) {
			for (InstallItemFilter f : _filters) {
				f.filter(part);
			}
		}
		
		long volume  = 0;
		long required = 0;
		long missing = 0;
		for (InstallItem part : items) {
			volume  += part.getSize();
			if (!part.isDownloaded() && part.getEnabled()) {
				missing += part.getSize();
			}
			if (part.getEnabled()) {
				required += part.getSize();
			}
		}
		// Integer division truncates, so 1572864 bytes (1.5 MB) prints as 1MB.
		long mb = 1024L * 1024L;
		
		
		System.out.println();
		System.out.println("Volume:   " + volume  / mb + "MB");
		System.out.println("Required: " + required / mb + "MB");
		System.out.println("Missing:  " + missing / mb + "MB");
	}


	@Override
	public void setEnabled(boolean enable) {
		this._enabled = enable;
	}
}
