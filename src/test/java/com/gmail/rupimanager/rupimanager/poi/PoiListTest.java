package com.gmail.rupimanager.rupimanager.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PoiListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The name goes into description, which search, sort and the name checks all read.
	 */
	private static Poi poi(int lat, int lon, String name) {
		Poi poi = new Poi();
		poi.lat = lat;
		poi.lon = lon;
		poi.description = name;
		return poi;
	}

	/**
	 * Each name is followed by ";", so an empty list gives "" and a list of one gives "Bar;".
	 */
	private static String names(PoiList list) {
		String names = "";
		for (int i = 0; i < list.size(); i++) {
			names += list.get(i).description + ";";
		}
		return names;
	}

	@Test
	public void searchFilterAndSort() throws Exception {
		PoiList list = new PoiList();
		list.add(poi(1, 1, "Café de Flore"));
		list.add(poi(2, 2, "Bar"));
		list.add(poi(3, 3, "Flower shop"));
		// A search of spaces only does not start searching.
		list.search("  ");
		assertFalse(list.isSearching());
		// a search ignores case and shows nothing until it is applied
		list.search("FLO");
		assertTrue(list.isSearching());
		assertEquals(3, list.size());
		list.applySearch();
		assertTrue(list.isFiltered());
		assertEquals("Café de Flore;Flower shop;", names(list));
		// a new search scans the whole list, not the filter
		list.search("bar");
		list.applySearch();
		assertEquals("Bar;", names(list));
		// while filtered, add and remove act on both lists, sort on the filter only
		list.add(poi(4, 4, "Zebra bar"));
		list.sort((a, b) -> b.description.compareTo(a.description));
		assertEquals("Zebra bar;Bar;", names(list));
		assertEquals(4, list.totalSize());
		// After the sort, index 1 is Bar; it leaves both lists, and Zebra bar stays last in the
		// full list.
		list.remove(list.get(1));
		list.clearFilter();
		assertEquals("Café de Flore;Flower shop;Zebra bar;", names(list));
		// removed while the filter is off: gone from the search applied again
		list.remove(list.get(2));
		list.applySearch();
		assertEquals("", names(list));
		list.search("none");
		list.applySearch();
		// isEmpty looks at the shown list, hasNoPois at the whole one.
		assertTrue(list.isEmpty());
		assertFalse(list.hasNoPois());
		// applying a cleared search ends the filter
		list.clearSearch();
		list.applySearch();
		assertFalse(list.isFiltered());
	}

	@Test
	public void boundsKeepAMarginAndFollowTheFilter() throws Exception {
		PoiList list = new PoiList();
		assertEquals(0, list.center().lat);
		assertEquals(0, list.center().lon);
		list.add(poi(4885000, 235000, "a"));
		list.add(poi(-3386000, 15121000, "b"));
		// Each bound is one past the outermost POI, and the center is the midpoint: (4885001 -
		// 3386001) / 2 = 749500, (15121001 + 234999) / 2 = 7678000.
		assertEquals(4885001, list.maxLat);
		assertEquals(-3386001, list.minLat);
		assertEquals(15121001, list.maxLon);
		assertEquals(234999, list.minLon);
		assertEquals(749500, list.center().lat);
		assertEquals(7678000, list.center().lon);
		// the margin stops at the ends of the ranges
		list.add(poi(-9000000, -18000000, "c"));
		assertEquals(-9000000, list.minLat);
		assertEquals(-18000000, list.minLon);
		// a removal keeps the bounds until they are calculated anew, then only over the filter
		list.remove(list.get(2));
		assertEquals(-9000000, list.minLat);
		list.search("b");
		list.applySearch();
		// Only b is shown, so the bounds shrink to it plus the margin, for example -3386000 + 1 =
		// -3385999.
		list.recalculateBounds();
		assertEquals(-3385999, list.maxLat);
		assertEquals(-3386001, list.minLat);
		assertEquals(15120999, list.minLon);
	}

	@Test
	public void limitOf150000CountsTheWholeList() throws Exception {
		PoiList list = new PoiList();
		for (int i = 0; i < 150000; i++) {
			list.add(new Poi());
		}
		list.search("x");
		list.applySearch();
		try {
			list.add(new Poi());
			fail();
		} catch (PoiList.PoiLimitException e) {
			assertEquals("Cannot handle more than 150,000 POIs", e.getMessage());
		}
		assertEquals(150000, list.totalSize());
		assertEquals(0, list.size());
		// a longer name is cut at 4096 chars
		Poi poi = poi(0, 0, new String(new char[5000]).replace('\0', 'a'));
		new PoiList().add(poi);
		assertEquals(4096, poi.description.length());
		// a reader stops at the limit with the POIs read so far and the error
		StringBuilder text = new StringBuilder();
		// Using i <= 150000 writes 150001 lines, one past the limit.
		for (int i = 0; i <= 150000; i++) {
			text.append("1|2|p\n");
		}
		File file = tmp.newFile("many.txt");
		Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
		RupiObject rupi = DelimitedFile.loadFile(file.getPath());
		assertFalse(rupi.valid);
		assertEquals(150000, rupi.poiList.size());
		assertTrue(rupi.errorMessage, rupi.errorMessage.startsWith("Cannot handle more than 150,000 POIs"));
	}
}
