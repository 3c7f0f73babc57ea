package hcss.common;

/**
 * The platform that the installer runs on: operating system, architecture and Java version.
 */
public class Spec {
	/** Operating systems; the lower-case name fills %os% in bundle.xml paths. */
	public enum OS {
		linux, macosx, windows, other
	}

	/** Architectures; the lower-case name fills %arch% in bundle.xml paths. */
	public enum ARCH {
		x86, x86_64, aarch64, other
	}

	/**
	 * Created once, on first use; getInstance is synchronized so two threads cannot each build
	 * one.
	 */
	private static Spec _instance;

	private final OS _os;
	private final ARCH _arch;
	private final Version _specVersion;

	private Spec() {
		// Lower-cased so the prefix tests ignore case; "Mac OS X" gives macosx.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows")) {
			_os = OS.windows;
		} else if (os.startsWith("mac")) {
			_os = OS.macosx;
		} else if (os.startsWith("linux")) {
			_os = OS.linux;
		} else {
			_os = OS.other;
		}
		String arch = System.getProperty("os.arch").toLowerCase();
		// The JVM reports 64-bit Intel as amd64 on some systems and x86_64 on others; both map to
		// x86_64.
		if (arch.equals("amd64") || arch.equals("x86_64")) {
			_arch = ARCH.x86_64;
		} else if (arch.equals("x86") || arch.matches("i[3-6]86")) {
			_arch = ARCH.x86;
		} else if (arch.equals("aarch64") || arch.equals("arm64")) {
			_arch = ARCH.aarch64;
		} else {
			_arch = ARCH.other;
		}
		// Such as "1.8" or "17"; Version.parse takes both, giving 1.8.0 and 17.0.0.
		_specVersion = Version.parse(System.getProperty("java.specification.version"));
	}

	public static synchronized Spec getInstance() {
		if (_instance == null) {
			_instance = new Spec();
		}
		return _instance;
	}

	public OS getOs() {
		return _os;
	}

	public ARCH getArch() {
		return _arch;
	}

	public Version getSpecVersion() {
		return _specVersion;
	}

	/**
	 * @param os   operating system of an item, empty for any
	 * @param arch architecture of an item, empty for any
	 * @return whether the item fits this platform
	 */
	public boolean isCompatible(String os, String arch) {
		// Null or empty means any platform; otherwise the text must equal the enum name ignoring
		// case, so an item marked "other" fits only a platform that was not recognised.
		boolean osMatches = os == null || os.length() == 0 || os.equalsIgnoreCase(_os.toString());
		boolean archMatches = arch == null || arch.length() == 0 || arch.equalsIgnoreCase(_arch.toString());
		return osMatches && archMatches;
	}

	@Override
	public String toString() {
		return "{os=" + _os + ", arch=" + _arch + ", java=" + _specVersion + "}";
	}
}
