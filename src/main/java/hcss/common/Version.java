package hcss.common;

/**
 * A version number major.minor.micro, as used for the installer and for Java.
 */
public class Version implements Comparable<Version> {
	/** Version of this installer; the jar is named hcss.installer-CURRENT.jar. */
	public static final Version CURRENT = new Version(2, 0, 3);

	private final int _major;
	private final int _minor;
	private final int _micro;

	public Version(int major, int minor, int micro) {
		_major = major;
		_minor = minor;
		_micro = micro;
	}

	/**
	 * @param text such as "17", "1.6" or "2.0.3"; missing fields count as 0
	 * @throws NumberFormatException if a field is not a number
	 */
	public static Version parse(String text) {
		String[] fields = text.trim().split("\\.");
		int[] numbers = new int[3];
		for (int i = 0; i < fields.length && i < numbers.length; i++) {
			numbers[i] = Integer.parseInt(fields[i]);
		}
		return new Version(numbers[0], numbers[1], numbers[2]);
	}

	@Override
	public int compareTo(Version other) {
		// Field by field, major first, returning only -1, 0 or 1; comparing rather than
		// subtracting cannot overflow.
		if (_major != other._major) return _major < other._major ? -1 : 1;
		if (_minor != other._minor) return _minor < other._minor ? -1 : 1;
		if (_micro != other._micro) return _micro < other._micro ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Equal exactly when compareTo gives 0, matching hashCode, which uses the same three
		// fields.
		return (o instanceof Version) && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return Util.hashCode(_major, _minor, _micro);
	}

	@Override
	public String toString() {
		// Always three fields, so parse("17").toString() is "17.0.0".
		return _major + "." + _minor + "." + _micro;
	}
}
