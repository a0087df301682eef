/*
 * Tests the POI list page through its menu items, rows and dialogs. setUp() sets PoiListFragment's
 * statics by name, fills the shared list with Quito, Oslo and Madrid and shows page 1 of a new
 * main activity. The static helpers (showPage, add, row, text, tapRow) are also used by
 * MapAndIconsTest. Rows are read from the laid-out list children, and every action is followed by
 * an idle so posted refreshes and toasts are done before asserting.
 */
package com.gmail.rupimanager.rupimanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.Poi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The POI list page, driven through its menu items, rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PoiListPageTest {
	ActivityRupiManager main;
	ListView list;

	/** Resets the page's statics, fills the shared list and shows the POI page. */
	@Before
	public void setUp() throws Exception {
		// Sort mode 0 makes the first sort press go to latitude, driveMode true starts the send
		// button in Drive, and nextPoiNumber 1 names the first added POI "New 1".
		Object[][] statics = { { "sortMode", 0 }, { "filterEnabled", false }, { "filterText", "" },
				{ "driveMode", true }, { "nextPoiNumber", 1 } };
		for (Object[] s : statics) {
			AppDriver.setStatic(PoiListFragment.class, (String) s[0], s[1]);
		}
		AppDriver.resetStatics();
		// Hundred-thousandths of a degree: -22000, -7850000 is Lat -0.22, Lon -78.5.
		add("Quito", -22000, -7850000);
		add("Oslo", 5991000, 1075000);
		add("Madrid", 4042000, -370000);
		main = AppDriver.startMain().get();
		list = showPage(main, 1);
	}

	/** Shows a page of the main screen as its tab does; returns the POI list. */
	static ListView showPage(ActivityRupiManager main, int page) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		AppDriver.idle();
		return (ListView) main.getPoiFragment().getView().findViewById(android.R.id.list);
	}

	static void add(String name, int lat, int lon) throws Exception {
		Poi poi = new Poi();
		poi.description = name;
		poi.lat = lat;
		poi.lon = lon;
		ActivityRupiManager.sharedRupi.poiList.add(poi);
	}

	/** The shown row i: number|name|coordinates. */
	static String row(ListView list, int i) {
		// Reads a child view the list has already laid out, not the adapter, so i must be a row
		// that is on screen.
		View v = list.getChildAt(i);
		return text(v, R.id.poiNumber) + "|" + text(v, R.id.lineDescription) + "|" + text(v, R.id.lineCoordinates);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String names() {
		String s = "";
		for (int i = 0; i < list.getCount(); i++) {
			// The bar is escaped because split takes a regex; field 1 is the name.
			s += row(list, i).split("\\|")[1] + " ";
		}
		return s.trim();
	}

	void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		AppDriver.idle();
	}

	View view(int id) {
		return main.getPoiFragment().getView().findViewById(id);
	}

	void type(String filter) {
		((TextView) view(R.id.editTextFilter)).setText(filter);
		AppDriver.idle();
	}

	/** Opens the edit dialog of a row as a tap does. */
	static AlertDialog tapRow(ListView list, int i) {
		list.performItemClick(null, i, i);
		AppDriver.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppDriver.idle();
	}

	@Test
	public void rowsShowNumberNameCoordinatesAndSortCycles() {
		assertEquals("1|Quito|Lat -0.22000°, Lon -78.50000°", row(list, 0));
		assertEquals("2|Oslo|Lat 59.91000°, Lon 10.75000°", row(list, 1));
		// Madrid is checked so each sort step can show that the check follows it.
		list.setItemChecked(2, true);
		// Four modes, then back to latitude: north to south is Oslo 59.91, Madrid 40.42, Quito
		// -0.22; west to east is Quito -78.5, Madrid -3.7, Oslo 10.75.
		String[][] cycle = { { "Oslo Madrid Quito", "POI ordered by latitude, north to south" },
				{ "Quito Madrid Oslo", "POI ordered by longitude, west to east" },
				{ "Madrid Oslo Quito", "POI ordered by description, ascending" },
				{ "Quito Oslo Madrid", "POI ordered by description, descending" },
				{ "Oslo Madrid Quito", "POI ordered by latitude, north to south" } };
		for (String[] step : cycle) {
			menu(R.id.action_sort);
			assertEquals(step[0], names());
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
			// The checked POI stays checked where the sort moved it.
			assertEquals("Madrid", names().split(" ")[list.getCheckedItemPosition()]);
		}
	}

	@Test
	public void filterLiveThenApplyButtonAboveLimitAndClear() throws Exception {
		menu(R.id.action_filter_poi);
		assertEquals(View.VISIBLE, view(R.id.layoutFilter).getVisibility());
		// The apply button stays hidden while typing filters the list directly.
		assertEquals(View.GONE, view(R.id.iconApply).getVisibility());
		// No match: the filter bar stays, the list is empty.
		type("zz");
		assertEquals(View.VISIBLE, view(R.id.layoutFilter).getVisibility());
		assertEquals("", names());
		type("o");
		// "o" matches Quito and Oslo; "OS" still finds Oslo, so matching ignores case.
		assertEquals("Quito Oslo", names());
		type("OS");
		assertEquals("Oslo", names());
		// The filter bar shows the total (3) and the filtered count (1).
		assertEquals("3:T", text(view(R.id.layoutFilter), R.id.textPoiTotal));
		assertEquals("1:F", text(view(R.id.layoutFilter), R.id.textPoiFiltered));
		// Fewer than two listed: no sort, and the sort mode stays on latitude.
		int toasts = ShadowToast.shownToastCount();
		menu(R.id.action_sort);
		assertEquals(toasts, ShadowToast.shownToastCount());
		view(R.id.iconClear).performClick();
		AppDriver.idle();
		assertEquals("", text(view(R.id.layoutFilter), R.id.editTextFilter));
		assertEquals("Quito Oslo Madrid", names());
		// Still the first step of the cycle, so the sort pressed while one row was shown did not
		// advance the mode.
		menu(R.id.action_sort);
		assertEquals("POI ordered by latitude, north to south", ShadowToast.getTextOfLatestToast());

		// Above 15000 POIs (an import refreshes the page) typing no longer filters; the apply button does.
		for (int i = 0; i < 15000; i++) {
			add("P" + i, 0, 0);
		}
		// 15000 added plus the 3 from setUp makes 15003, which is over the limit once the page is
		// refreshed.
		PoiListFragment.refreshIfAttached();
		menu(R.id.action_filter_poi);
		type("Madr");
		assertEquals(View.VISIBLE, view(R.id.iconApply).getVisibility());
		// Typing alone changed nothing; only the apply button filters.
		assertEquals(15003, list.getCount());
		view(R.id.iconApply).performClick();
		AppDriver.idle();
		assertEquals("Madrid", names());
		// The total is printed with a thousands separator.
		assertEquals("15,003:T", text(view(R.id.layoutFilter), R.id.textPoiTotal));
		menu(R.id.action_filter_poi);
		// Closing the filter bar shows the full list again.
		assertEquals(View.GONE, view(R.id.layoutFilter).getVisibility());
		assertEquals(15003, list.getCount());
	}

	@Test
	public void addEditAndDeleteAfterConfirmation() {
		menu(R.id.action_poiadd);
		// The new POI is placed at the centre of the list's bounds and checked.
		assertEquals("4|New 1|Lat 29.84500°, Lon -33.87500°", row(list, 3));
		assertEquals(3, list.getCheckedItemPosition());

		AlertDialog edit = tapRow(list, 3);
		((TextView) edit.findViewById(R.id.editText1)).setText("  Home\nBase ");
		((TextView) edit.findViewById(R.id.editLatitude)).setText("-12.3");
		((TextView) edit.findViewById(R.id.editLongitude)).setText("200");
		// The description is trimmed and its line break becomes a space; latitude -12.3 is
		// accepted.
		click(edit, AlertDialog.BUTTON_POSITIVE);
		// An out-of-range longitude keeps the old value.
		assertEquals("4|Home Base|Lat -12.30000°, Lon -33.87500°", row(list, 3));

		// Neutral is delete, which first asks; No keeps all 4 rows.
		click(tapRow(list, 3), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete POI 'Home Base'", shadowOf(confirm).getMessage().toString());
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, list.getCount());
		click(tapRow(list, 3), AlertDialog.BUTTON_NEUTRAL);
		click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Quito Oslo Madrid", names());
		// The deleted row was the checked one: sorting still works.
		menu(R.id.action_sort);
		assertEquals("Oslo Madrid Quito", names());
	}

	@Test
	public void sendToNavigatorDriveOrShow() {
		AlertDialog edit = tapRow(list, 1);
		edit.findViewById(R.id.buttonSendToSygic).performClick();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		// The navigator URI puts longitude (10.75) before latitude (59.91), then the mode.
		assertEquals("com.sygic.aura://coordinate|10.75000|59.91000|drive", sent.getDataString());
		assertFalse(edit.isShowing());

		edit = tapRow(list, 1);
		TextView mode = (TextView) edit.findViewById(R.id.cbSygicIntent);
		assertEquals("Drive", mode.getText().toString());
		// The toggle flips Drive to Show, and the next edit dialog opens in Show as well.
		mode.performClick();
		assertEquals("Show", mode.getText().toString());
		edit.findViewById(R.id.buttonSendToSygic).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("|show"));

		// No navigator installed: a toast, and the dialog stays open in Show mode.
		shadowOf(main.getApplication()).checkActivities(true);
		edit = tapRow(list, 1);
		assertEquals("Show", text(edit.getWindow().getDecorView(), R.id.cbSygicIntent));
		edit.findViewById(R.id.buttonSendToSygic).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" : Can't find navigator program !"));
		assertTrue(edit.isShowing());
	}
}
