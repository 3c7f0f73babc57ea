/*
 * Reports progress as key=value lines, written both to the given stream and to standard output,
 * with work amounts divided by 1000. It keeps a running total of work done and serves as its own
 * child monitor.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

import java.io.PrintStream;

public class ClientProgressMonitor implements ProgressMonitor {
	private long _alreadyWorked;
	private static long SCALE = 1000L;
	private PrintStream _out;
	
	public ClientProgressMonitor(PrintStream out) {
		_out = out;
	}
	
	@Override
	public void done() {
		report("done", _alreadyWorked / SCALE);
	}
	
	@Override
	public ProgressMonitor newChild(String label, long workRelevance, long totalWork) {
		return this;
	}

	private void report(String key, Object value) {
		String text = key + "=" + value;
		_out.println(text);
		System.out.println(text);
	}
	
	@Override
	public void worked(long work) {
		if (work <= 0) return;
		_alreadyWorked += work;
		
		// Each step is scaled on its own, so a step of 999 reports worked=0 but still adds to the
		// running total.
		report("worked", work / SCALE);
	}
	
	@Override
	public void setLabel(String label) {
		report("label", label);
	}
	
	@Override
	public void setTotalWork(long work) {
		// Work already done is added in, so setTotalWork(5000) after 3000 worked reports
		// totalWork=8.
		report("totalWork", (work + _alreadyWorked) / SCALE);
	}

}
