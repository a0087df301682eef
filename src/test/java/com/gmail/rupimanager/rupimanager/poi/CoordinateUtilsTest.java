/*
 * Checks that CoordinateUtils parses coordinate text into integers equal to degrees times 100000,
 * formats them back, and keeps latitude to ±90 and longitude to ±180. It also checks that a Poi
 * with an out-of-range latitude is invalid.
 */
package com.gmail.rupimanager.rupimanager.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateUtilsTest {
	/**
	 * The value returned for rejected text; 20000000 lies outside both ranges, whose widest end is
	 * ±18000000.
	 */
	private static final int NONE = 20000000;

	private static int parse(String text, boolean lat) {
		return CoordinateUtils.parseCoordinate(text, NONE, lat);
	}

	@Test
	public void parsingScalesBy100000AndKeepsTheSign() {
		// Worked example: 48.85 × 100000 = 4885000.
		assertEquals(4885000, parse("48.85", true));
		assertEquals(-1234500, parse(" -12.345 ", true));
		// The sign is kept even when the whole-degree part is zero: "-0.5" gives -50000, not
		// 50000.
		assertEquals(-50000, parse("-0.5", true));
		assertEquals(-12345, parse("-0.12345", false));
		assertEquals(1200000, parse("12", false));
		assertEquals(1200000, parse("12.", false));
		// more than five decimals are cut, not rounded
		assertEquals(112345, parse("1.123459", false));
		// Comma decimals, empty text, letters and null are all rejected; the bad input doubles as
		// the assertion message.
		for (String bad : new String[] { "48,85", "", "abc", "1.x", null }) {
			assertEquals(bad, NONE, parse(bad, true));
		}
		// Formatting and parsing again must return each value unchanged, including the range end
		// -18000000.
		for (int value : new int[] { 0, 1, -1, 99999, -100000, 4885000, -18000000 }) {
			assertEquals(value, parse(CoordinateUtils.formatCoordinate(value), false));
		}
		assertEquals("-0.50000", CoordinateUtils.formatCoordinate(-50000));
		assertEquals("0.00001", CoordinateUtils.formatCoordinate(1));
	}

	@Test
	public void rangesAre90And180DegreesWithTheEnds() {
		assertEquals(9000000, parse("90", true));
		assertEquals(-9000000, parse("-90.0", true));
		// The ends ±90 are accepted, but 90.00001 (9000001) is rejected as a latitude while 95
		// still passes as a longitude.
		assertEquals(NONE, parse("90.00001", true));
		assertEquals(9500000, parse("95", false));
		assertEquals(-18000000, parse("-180", false));
		assertEquals(NONE, parse("-180.00001", false));
		assertTrue(CoordinateUtils.isValidLatitude(-9000000));
		assertFalse(CoordinateUtils.isValidLatitude(9000001));
		assertTrue(CoordinateUtils.isValidLongitude(18000000));
		assertFalse(CoordinateUtils.isValidLongitude(-18000001));
		Poi poi = new Poi();
		poi.lat = 9000001;
		assertFalse(poi.isValid());
	}
}
