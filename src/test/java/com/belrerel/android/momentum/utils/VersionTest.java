/*
 * Checks Version parsing of short and partly non-numeric strings, numeric ordering, and the
 * compact string form.
 */
package com.belrerel.android.momentum.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesAndOrdersFormatVersions() {
		// A missing patch part reads as 0.
		assertEquals(new Version(1, 2, 0), Version.fromString("1.2"));
		// Parsing stops at the non-numeric part, so the 3 after it is not used.
		assertEquals(new Version(1, 0, 0), Version.fromString("1.x.3"));
		// Parts compare as numbers: minor 10 beats 9, whatever follows.
		assertTrue(Version.fromString("1.10").compareTo(Version.fromString("1.9.5")) > 0);
		// A folio older than the minimum parseable format is refused by the download.
		assertTrue(Version.fromString("1.6.9").compareTo(new Version(1, 7)) < 0);
		// A zero patch is dropped; a zero minor before a non-zero patch is kept.
		assertEquals("1.5", new Version(1, 5, 0).toCompactString());
		assertEquals("1.0.5", new Version(1, 0, 5).toCompactString());
	}
}
