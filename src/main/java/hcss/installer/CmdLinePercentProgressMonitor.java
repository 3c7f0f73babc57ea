/*
 * Prints a label padded to 74 columns followed by a 4-column percentage. The percentage is
 * rewritten in place with backspaces as work builds up against the total, and done forces it to
 * 100%.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

public class CmdLinePercentProgressMonitor implements ProgressMonitor
{
	private static char DEL = '\b';
	
	private static final String LABEL = "Progress";
	
	private String _label = LABEL;
	private long _work;
	private long _workTotal;
	private long _percentDone;
	
	public CmdLinePercentProgressMonitor(String label) {
		setTotalWork(100L);
	}
	
	@Override
	public void done() {
		_work = _workTotal;
		_percentDone = 100;
		
		// Four backspaces erase the "%3d%%" field, e.g. " 42%".
		backspace(4);
		printWork();
		
		System.out.println();
	}
	
	@Override
	public ProgressMonitor newChild(String label, long workRelevance, long totalWork) {
		return this;
	}
	
	@Override
	public void worked(long work) {
		if (work <= 0) return;	
		_work += work;
		
		// Integer math, e.g. 250 of 1000 gives 25; the display changes only when this rises by at
		// least one whole percent.
		long percentDone = (_work * 100) / _workTotal;
		if (percentDone - _percentDone < 1) return;
		
		_percentDone = percentDone;
		backspace(4);		
		printWork();
	}
	
	@Override
	public void setLabel(String label) {
		System.out.println();
		if (label == null) label = LABEL;
		// Long labels become the first 20 characters + "..." + the last 51 = 74, the padded width.
		if (label.length() > 74) {
			label = label.substring(0, 20) + "..." + label.substring(label.length() - 51);
		}
		_label = label;
		printLabel();
		printWork();
	}
		
	@Override
	public void setTotalWork(long work) {
		_workTotal = work;
		// A new total restarts both the work count and the percentage at zero.
		_work = 0;
		_percentDone = 0;
	}

	private void printLabel() {
		System.out.printf("%-74s ", _label);
	}

	private void printWork() {
		System.out.printf("%3d%%", _percentDone);
	}

	private void backspace(int count) {
		for (int i = 0; i < count; ++i) System.out.print(DEL);
	}
}
