/*
 * Keeps one console line up to date: a label padded to 70 columns, followed by a 9-column counter
 * of the work done in whole MB or kB, which is redrawn in place with backspaces. Child monitors
 * are this same object, and the total work is ignored.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

public class CmdLineDownloadProgressMonitor implements ProgressMonitor {
	public enum Unit {
		MB ("MB", 1024 * 1024),
		KB ("kB", 1024)
		;
		public final String suffix;
		public final int denominator;
		
		private Unit(String suffix, int denominator) {
			this.suffix = suffix;
			this.denominator = denominator;
		}
	}
	
	private static char DEL = '\b';
	
	private String _text;
	private Unit _unit;
	private long _work = 0;
	private boolean _isInit;
	
	public CmdLineDownloadProgressMonitor(String text, Unit unit) {
		_unit = unit;
		_isInit = false;
		
		setLabel(text);
	}
	
	@Override
	public void done() {
		System.out.println();
	}
	
	@Override
	public ProgressMonitor newChild(String label, long workRelevance, long totalWork) {
		return this;
	}
	
	
	@Override
	public void worked(long work) {
		if (work <= 0) return;
		
		long before = _work / _unit.denominator;
		_work += work;
		long after = _work / _unit.denominator;
		// Redraws only when the whole-unit count changes; with KB, steps of 500 and then 600 bytes
		// move it from 0 to 1.
		if (before == after) return;
		
		// Nine backspaces erase exactly the %7d%2s counter.
		for (int i = 0; i < 9; ++i) System.out.print(DEL);
		
		System.out.printf("%7d%2s", after, _unit.suffix);
	}

	@Override
	public void setLabel(String label) {
		// The first call, from the constructor, has nothing on the line to erase.
		if (_isInit) for (int i = 0; i < 79; ++i) System.out.print(DEL);
		
		_isInit = true;
		
		// Labels over 65 characters become 31 + "..." + 31 = 65, so label plus " ... " fits in 70
		// columns and the line stays 79 columns wide, which the 79 backspaces erase.
		if (label.length() > 65) {
			label = label.substring(0, 31) + "..." + label.substring(label.length() - 31);
		}
		
		_text = label + " ... ";
		System.out.printf("%-70s%7d%2s", _text, _work / _unit.denominator, _unit.suffix);
	}
	
	@Override
	public void setTotalWork(long work) {
	}
}
