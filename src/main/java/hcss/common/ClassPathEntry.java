package hcss.common;

/**
 * A jar on the class path of an installation, with its sources, native libraries and javadoc.
 */
public interface ClassPathEntry {
	/**
	 * Path of the jar itself; the other three getters name files that go with it.
	 */
	String getPath();

	String getSources();

	String getNative();

	String getJavadoc();
}
