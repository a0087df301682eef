/*
 * Checks that prepareNavigatorDir accepts a folder only if it holds Maps, then creates
 * Maps/import, Maps/rupi and Res/icons/rupi, succeeds again on a folder already prepared, and
 * returns false when a plain file stands where a folder must be made.
 */
package com.gmail.rupimanager.rupimanager.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NavigatorDirsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void prepareNavigatorDirNeedsMapsAndMakesTheRupiFolders() throws Exception {
		File dir = tmp.newFolder("nav");
		assertFalse(NavigatorDirs.prepareNavigatorDir(dir));
		// A folder rejected for lacking Maps is left untouched.
		assertArrayEquals(new String[0], dir.list());
		new File(dir, "Maps").mkdir();
		assertTrue(NavigatorDirs.prepareNavigatorDir(dir));
		assertTrue(new File(dir, "Maps/import").isDirectory());
		assertTrue(new File(dir, "Maps/rupi").isDirectory());
		assertTrue(new File(dir, "Res/icons/rupi").isDirectory());
		assertTrue(NavigatorDirs.prepareNavigatorDir(dir));
		// a file where a folder must be made fails the check
		File other = tmp.newFolder("other");
		new File(other, "Maps").mkdir();
		new File(other, "Res").createNewFile();
		assertFalse(NavigatorDirs.prepareNavigatorDir(other));
	}
}
