package hcss.common;

/**
 * Receives the progress of a long running operation, such as a download or an installation.
 */
public interface ProgressMonitor {
	void done();

	ProgressMonitor newChild(String label, long work, long units);

	/**
	 * Util.copy calls this once per block read, with the number of bytes in that block.
	 */
	void worked(long work);

	void setLabel(String label);

	void setTotalWork(long work);
}
