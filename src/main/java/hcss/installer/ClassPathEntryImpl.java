/*
 * Holds a jar path plus optional sources, native-library and javadoc locations, with backslashes
 * in each turned to forward slashes at construction. toString always shows the path and shows the
 * other three only when they are non-null.
 */
package hcss.installer;

import hcss.common.ClassPathEntry;

/**
 * Represents a reference to a local (unzipped) jar archive file.
 */
public class ClassPathEntryImpl implements ClassPathEntry {
	private String _path;
	private String _sources;
	private String _nativelib;
	private String _javadoc;
	
	public ClassPathEntryImpl(String path, String sources, String nativelib, String javadoc) {
		_path = toPath(path);
		_sources = toPath(sources);
		_nativelib = toPath(nativelib);
		_javadoc = toPath(javadoc);
	}
	
	private String toPath(String item) {
		// Null and empty values pass through unchanged; otherwise "lib\a.jar" becomes "lib/a.jar".
		if (item == null || item.length() == 0) return item;
		item = item.replace('\\', '/');
		return item;
	}

	@Override
	public String getJavadoc() {
		return _javadoc;
	}

	@Override
	public String getNative() {
		return _nativelib;
	}

	@Override
	public String getPath() {
		return _path;
	}

	@Override
	public String getSources() {
		return _sources;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		b.append("ClassPathEntry{");
		b.append("path=").append(getPath());
		// An empty string is non-null, so it still prints, as "nativelib=" with no value.
		if (getNative() != null) b.append(',').append("nativelib=").append(getNative());
		if (getSources() != null) b.append(',').append("sources=").append(getSources());
		if (getJavadoc() != null) b.append(',').append("javadoc=").append(getJavadoc());
		b.append('}');
		
		return b.toString();
	}
}
