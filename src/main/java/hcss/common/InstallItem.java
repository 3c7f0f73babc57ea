package hcss.common;

import java.io.IOException;

/**
 * One part of a module that can be installed: a jar, an archive to unpack, an environment entry.
 */
public interface InstallItem {
	String getId();

	String getType();

	Installation.Dist getDist();

	Module getModule();

	long getSize();

	boolean getEnabled();

	void setEnabled(boolean enable);

	void reset();

	boolean isDownloaded();

	long workInvolved();

	void install(Installation installation) throws IOException;
}
