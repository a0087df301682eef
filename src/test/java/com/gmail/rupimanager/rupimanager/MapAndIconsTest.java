/*
 * Tests the map screen and the icon picker, both started from the main activity. setUp() puts POIs
 * A and B in the shared list, points the icons directory at external storage, starts the main
 * activity and shows its POI page. open() takes the intent the main activity started, checks its
 * target, stops the main activity and builds the new one from that intent; backToMain() then
 * restarts the main activity so changes made on the other screen can be checked there.
 */
package com.gmail.rupimanager.rupimanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.Poi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The map moves a POI of the list; the picked category icon reaches the export page. */
@RunWith(RobolectricTestRunner.class)
public class MapAndIconsTest {
	ActivityController<ActivityRupiManager> controller;
	ActivityRupiManager main;
	ListView list;
	File icons = new File(Environment.getExternalStorageDirectory(), "MyIcons");

	@Before
	public void setUp() throws Exception {
		AppDriver.resetStatics();
		// Lat and lon in hundred-thousandths of a degree: A sits at 1°, 1° and B at 3°, 3°.
		PoiListPageTest.add("A", 100000, 100000);
		PoiListPageTest.add("B", 300000, 300000);
		icons.mkdirs();
		AppDriver.prepare().setIconsDirectory(icons.getPath());
		controller = AppDriver.startMain();
		main = controller.get();
		list = PoiListPageTest.showPage(main, 1);
	}

	/** Starts the activity the main screen asked for, as Android would, with the main screen stopped. */
	<T extends BaseActivity> ActivityController<T> open(Class<T> type) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Paused and stopped as Android does when another activity covers it, so backToMain() can
		// restart it.
		controller.pause().stop();
		return Robolectric.buildActivity(type, intent);
	}

	ActivityMap showMap() {
		ActivityController<ActivityMap> map = open(ActivityMap.class).create();
		// Set before start() so the map never fetches tiles over the network.
		map.get().mapView.setUseDataConnection(false);
		map.start().resume().visible();
		AppDriver.idle();
		return map.get();
	}

	void backToMain() {
		controller.restart().resume();
		// Runs main-looper work due within 200 ms, so refreshes posted on resume are done before
		// the asserts.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void longPressShowsPoiOnMapAndDraggingItsMarkerMovesIt() {
		Poi b = ActivityRupiManager.sharedRupi.poiList.get(1);
		// A long press on row 1 checks B and starts the map on it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals(1, list.getCheckedItemPosition());
		ActivityMap map = showMap();
		Marker marker = (Marker) map.mapView.getOverlays().get(0);
		assertEquals("B", marker.getTitle());
		assertEquals(3.0, marker.getPosition().getLatitude(), 1e-9);
		assertEquals(3.0, map.mapView.getMapCenter().getLongitude(), 1e-4);

		marker.setPosition(new GeoPoint(5.123456, 7.0));
		map.onMarkerDragEnd(marker);
		// 5.123456° becomes 512346 (rounded from 512345.6) and 7.0° becomes 700000.
		assertEquals(512346, b.lat);
		assertEquals(700000, b.lon);
		map.finish();
		backToMain();
		assertEquals("2|B|Lat 5.12346°, Lon 7.00000°", PoiListPageTest.row(list, 1));
		// The bounds follow the move: a new POI goes to their new centre.
		shadowOf(main).clickMenuItem(R.id.action_poiadd);
		AppDriver.idle();
		// Centre of the bounds: lat (1 + 5.12346) / 2 = 3.06173, lon (1 + 7) / 2 = 4.
		assertTrue(PoiListPageTest.row(list, 2).endsWith("|Lat 3.06173°, Lon 4.00000°"));
	}

	@Test
	public void editWithMapSavesTheEditsAndShowsThem() {
		AlertDialog edit = PoiListPageTest.tapRow(list, 0);
		((TextView) edit.findViewById(R.id.editLatitude)).setText("2.5");
		// The typed latitude is saved when the map is opened: 2.5° is stored as 250000 and the
		// dialog closes.
		edit.findViewById(R.id.buttonEditWithMap).performClick();
		assertFalse(edit.isShowing());
		assertEquals(250000, ActivityRupiManager.sharedRupi.poiList.get(0).lat);
		ActivityMap map = showMap();
		assertEquals(2.5, map.mapView.getMapCenter().getLatitude(), 1e-4);
		assertEquals("A", ((Marker) map.mapView.getOverlays().get(0)).getTitle());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as StartApp runs: icons are decoded by the native graphics
	public void pickedIconShowsOnExportPage() throws Exception {
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "bmp", new File(icons, "a.bmp"));
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "bmp", new File(icons, "b.bmp"));
		// A hidden file in the icons folder, so the picker must leave it out.
		new File(icons, ".nomedia").createNewFile();
		PoiListPageTest.showPage(main, 2);
		main.findViewById(R.id.buttonIconExportToSygic).performClick();
		ActivityIcons picker = open(ActivityIcons.class).setup().get();
		ListView rows = (ListView) picker.findViewById(R.id.list);
		// Hidden files are no icons; the rest are listed by name.
		assertEquals(2, rows.getCount());
		// Row 1 is b.bmp, listed by its name without the extension.
		assertEquals("b", PoiListPageTest.text(rows.getAdapter().getView(1, null, rows), R.id.line));
		rows.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		backToMain();
		// Set for the pick and cleared once the main screen takes it back; the button then shows
		// b.bmp at its 8 × 6 size.
		assertNull(ExportFragment.pendingCategory);
		Bitmap shown = ((BitmapDrawable) ((ImageButton) main.findViewById(R.id.buttonIconExportToSygic))
				.getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		assertEquals(6, shown.getHeight());
	}
}
