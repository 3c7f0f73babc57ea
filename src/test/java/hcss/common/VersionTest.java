/*
 * Unit tests for parsing, ordering and printing Version, and for parsing Installation.Dist names.
 */
package hcss.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {
	@Test
	public void versionsOrderFieldByFieldWithMissingFieldsAsZero() {
		// "1.6" is 1.6.0 and "17" is 17.0.0, so the first fields 1 and 17 decide.
		assertTrue(Version.parse("1.6").compareTo(Version.parse("17")) < 0);
		// Fields compare as numbers, so 10 is greater than 3.
		assertTrue(Version.parse("2.0.10").compareTo(Version.parse("2.0.3")) > 0);
		assertTrue(Version.parse("2.1").compareTo(Version.CURRENT) > 0);
		assertEquals(Version.CURRENT, Version.parse("2.0.3"));
		assertEquals(new Version(17, 0, 0), Version.parse("17"));
		assertEquals("1.6.0", Version.parse("1.6").toString());
	}

	@Test
	public void distParsesItsLowerCaseNameAndNothingElse() {
		assertEquals(Installation.Dist.TEST, Installation.Dist.parse("test"));
		assertEquals("test", Installation.Dist.TEST.toString());
		// Only the exact lower-case name of a constant parses; an unknown or empty name gives null
		// rather than an exception.
		assertNull(Installation.Dist.parse("docs"));
		assertNull(Installation.Dist.parse(""));
	}
}
