/*
 * A progress monitor that does nothing, shared as one lazily created instance. Every method
 * ignores its arguments, and newChild returns the same instance, so nested progress is also
 * discarded.
 */
package hcss.installer;

import hcss.common.ProgressMonitor;

public class NullProgressMonitor implements ProgressMonitor
{
    private static NullProgressMonitor _instance;

    private NullProgressMonitor()
    {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized NullProgressMonitor getInstance()
    {
        if (_instance == null)
            _instance = new NullProgressMonitor();
        return _instance;
    }

    public void done()
    {
    }

    public ProgressMonitor newChild( String name, long work, long units )
    {
        return this;
    }

    public void worked( long work )
    {
    }

    public void setLabel( String label )
    {
    }

    public void setTotalWork( long work )
    {
    }
}
