/*
 * Hosts four swipeable pages (import, POI list, export, about) in a ViewPager with a tab
 * indicator, shows a banner ad and changes the action bar items to suit the visible page. onCreate
 * loads the ad, sets the version subtitle, stores the new version code and may show an upgrade
 * warning, then wires the adapter and a page-change listener that refreshes the POI or export page
 * when it is selected. Page fragments are found by the tag FragmentPagerAdapter gives them, so the
 * typed getters return null until the pager has created that page. onStart acts on the static
 * pendingImportPath or shows quick help once per process, and Back asks before ending the process.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.RupiObject;
import com.gmail.rupimanager.rupimanager.storage.Logger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.TabPageIndicator;

public class ActivityRupiManager extends BaseActivity {
	/**
	 * Static, so a single RupiObject is shared by every instance of this activity and by any code
	 * in the package.
	 */
	static RupiObject sharedRupi = new RupiObject();

	/**
	 * Set from outside this class; onStart reads it to decide whether to jump to the import page
	 * or to refuse the import while a wait dialog is up.
	 */
	public static String pendingImportPath = null;

	private ActivityRupiManager.SectionsPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	private AdView adView;
	private Menu optionsMenu;

	// o------------------------------------------------------
	// | findPageFragment
	// o------------------------------------------------------
	private Fragment findPageFragment(int pageIndex) {
	  // FragmentPagerAdapter tags each fragment it adds as "android:switcher:<pager view id>:<item
	  // id>", so rebuilding that tag finds the live fragment; the result is null if the page was
	  // never instantiated.
	  return getSupportFragmentManager().findFragmentByTag(
				  "android:switcher:" + viewPager.getId() + ":" + pagerAdapter.getItemId(pageIndex));
	}

	// o------------------------------------------------------
	// | Helper functions
	// o------------------------------------------------------
	private void hideMenuItem(int id) {
		// Does nothing until onCreateOptionsMenu has stored the menu, which is why that method
		// calls updateMenuForPage again once the menu exists.
		if (null != optionsMenu) {
			MenuItem menuItem = optionsMenu.findItem(id);
			menuItem.setVisible(false);
			menuItem.setEnabled(false);
		}
	}

	private void showMenuItem(int id) {
		if (null != optionsMenu) {
			MenuItem menuItem = optionsMenu.findItem(id);
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
		}
	}

	/**
	 * Hides every page-specific item first, then shows only those of the given page, so no item
	 * stays visible from the previous page; page 3 (About) ends with all of them hidden.
	 */
	private void updateMenuForPage(int pageNumber) {
		// Hide all options
		hideMenuItem(R.id.action_filter_files);
		hideMenuItem(R.id.action_refresh);
		hideMenuItem(R.id.action_poiadd);
		hideMenuItem(R.id.action_filter_poi);
		hideMenuItem(R.id.action_sort);
		hideMenuItem(R.id.action_settings);
		hideMenuItem(R.id.action_icons);

    	// Restore per page controls
		switch (pageNumber) {
		case 0: // File import
			showMenuItem(R.id.action_filter_files);
			showMenuItem(R.id.action_refresh);
			showMenuItem(R.id.action_settings);
			break;
		case 1: // POI list
			showMenuItem(R.id.action_filter_poi);
			showMenuItem(R.id.action_poiadd);
			showMenuItem(R.id.action_sort);
			break;
		case 2: // Export
			showMenuItem(R.id.action_icons);
			showMenuItem(R.id.action_settings);
			break;
		case 3: // About
			break;
		}
	}
	
	/**
	 * Static, so the quick help opens at most once per process even when the activity is
	 * recreated.
	 */
	static private boolean quickHelpPending = true;
	
	/**
	 * The cast of a null result gives null, so callers must expect null before page 0 exists.
	 */
	ImportFragment getImportFragment() {
		return (ImportFragment) findPageFragment(0);
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Positions 0 to 3 map to the import, POI list, export and about fragments; the pager
		 * calls getItem only when it has no fragment with the matching tag.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new ImportFragment();
				break;
			case 1:
				fragment = new PoiListFragment();
				break;
			case 2:
			fragment = new ExportFragment();
				break;
			case 3:
				fragment = new AboutFragment();
				break;
			}

			return fragment;
		}

		/**
		 * Must stay in step with the cases in getItem, getPageTitle and updateMenuForPage, all of
		 * which cover positions 0 to 3.
		 */
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String pageTitle = null;

			switch (position) {
			case 0:
				pageTitle = getString(R.string.title_section1);
				break;
			case 1:
				pageTitle = getString(R.string.title_section2);
				break;
			case 2:
				pageTitle = getString(R.string.title_section3);
				break;
			case 3:
				pageTitle = getString(R.string.title_sectionAbout);
				break;
			}
			return pageTitle;
		}
		
	}

	// o------------------------------------------------------
	// | onBackPressed
	// o------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Back never finishes the activity here; it only opens the exit confirmation.
		Logger.logMethodEntry();

		ExitDialog dlg = new ExitDialog();
		dlg.show(getSupportFragmentManager(), "ActivityRupiManagerDialog");
	}

	// o------------------------------------------------------
	// | onCreate
	// o------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The ad and version blocks each catch their own exceptions, so a failure in one still
		// leaves the pager setup below to run.
		Logger.logMethodEntry();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rupi_manager);

		try {
			// The request is built once in the Application object; it may be null if building it
			// failed there, and any error here is only logged.
			AdRequest adRequest = ((ApplicationRupiManager) getApplication()).adRequest;
			adView = this.findViewById(R.id.adView);
			adView.loadAd(adRequest);
		}
		catch (Exception ex) {
			Logger.error(ex);
		}

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			if (Logger.enabled) {
				actionBar.setSubtitle("V " + pInfo.versionName+ "(dbg)");
			}
			else if (ApplicationRupiManager.isEmulator) {
				actionBar.setSubtitle("V " + pInfo.versionName+ "(emu)");
			}
			else {
				// Release builds show only major and minor version: a versionName of "3.2.1"
				// becomes "V 3.2", while debug and emulator runs show the full name with a suffix.
				String[] verList = Logger.split(pInfo.versionName, ".");
				actionBar.setSubtitle("V " + verList[0]+"."+verList[1]);
			}
			
			int oldVersion = settings.getCurrentVersion();
		  	// The stored code is overwritten at once, so the upgrade warning is shown at most once
		  	// per version change; a stored value of 0 never triggers it.
		  	if (pInfo.versionCode != oldVersion)
		  	{
		  		settings.setCurrentVersion(pInfo.versionCode);
		  		
		  		Logger.debug("Upgrading from v"+oldVersion+" to v"+pInfo.versionCode);
		  		
		  		// Warn users upgrading from version code 720 or older on API 24+
		  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && oldVersion>0 && oldVersion<=720) {
			  		HtmlDialog dialog = new HtmlDialog();
			  		HtmlDialog.setContent("Warning", "html/UpgradeWarning.html");
					dialog.show(getSupportFragmentManager(), "ActivityRupiManagerDialog");
		  		}
		  	}
		}
		catch (Exception ex) {
			Logger.error(ex);
		}
	
		// Create the adapter that will return a fragment for each of the
		// sections of the app.
		pagerAdapter = new ActivityRupiManager.SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.pager);
		// The tab indicator takes over page-change callbacks, so the listener is registered on the
		// indicator rather than on the pager.
		viewPager.setAdapter(pagerAdapter);

		TabPageIndicator titleIndicator = findViewById(R.id.indicator);
		titleIndicator.setViewPager(viewPager);
		titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pageNumber) {
				// The ad may have been hidden by the quick help in onStart; any page change shows
				// it again.
				adView.setVisibility(View.VISIBLE);

				updateMenuForPage(pageNumber);
				
				switch (pageNumber) {
				case 1:
					try {
						// A fragment that is null or fails here only gets logged, so switching
						// pages keeps working.
						getPoiFragment().consumePendingRefresh();
					}
					catch (Exception ex) {
						Logger.error(ex);
					}
					break;
				case 2:
					try {
						// Same as page 1: the export page refreshes only if it flagged a pending
						// change, and failures are logged.
						getExportFragment().refreshIfPending();
					}
					catch (Exception ex) {
						Logger.error(ex);
					}
					break;
				case 3:
					break;
				}
			}
		});
	}

  	// o------------------------------------------------------
  	// | onCreateOptionsMenu
  	// o------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMethodEntry();
		
		// Stored before inflating so hideMenuItem and showMenuItem can reach the items.
		optionsMenu = menu;
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rupi_manager, menu);
		
		// Update item displaying after menu created
		int curPage = viewPager.getCurrentItem();
		// Applies the page filter to the fresh menu, since updateMenuForPage calls made before
		// this point had no menu to act on.
		updateMenuForPage(curPage);
		
		return true;
	}

	// o------------------------------------------------------
	// | onDestroy
	// o------------------------------------------------------
	@Override
	protected void onDestroy() {
		Logger.logMethodEntry();
		
		super.onDestroy();
	}

	// o------------------------------------------------------
	// | getPoiFragment
	// o------------------------------------------------------
	PoiListFragment getPoiFragment() {
		// Null until the pager has created page 1.
		return (PoiListFragment) findPageFragment(1);
	}

	// o------------------------------------------------------
	// | onStart
	// o------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		Logger.logMethodEntry();
		
		// An import request is handled before quick help, so help is not shown on a start that
		// carries a pending path.
		if (pendingImportPath != null) {
			// While another operation's wait dialog is up the import is refused: the user gets a
			// toast with the path and the request is dropped.
			if (WaitDialog.isWaiting() == true) {
				Toast.makeText(ApplicationRupiManager.instance, 
						ApplicationRupiManager.appName+" : "+getString(R.string.msg_please_wait_for_current_operation_to_complete_then_try_to_import_again_the_file)+"\n"+pendingImportPath, Toast.LENGTH_LONG).show();
				pendingImportPath = null;
			}
			else {
				// pendingImportPath is not cleared here, so it stays set after this switch.
				viewPager.setCurrentItem(0);
			}
		}
		else if (settings.isHelpMode() && quickHelpPending == true) {
			// Cleared before showing so a restart of the activity does not show the help again;
			// the ad is hidden while the help is up.
			quickHelpPending = false;
			adView.setVisibility(View.GONE);
			
			HtmlDialog dialog = new HtmlDialog();
			HtmlDialog.setContent(getString(R.string.lbl_rupimanager_quick_help), 
					getString(R.string.filename_help_main_html));
			dialog.show(getSupportFragmentManager(), "ActivityRupiManagerDialog");
		}
	}

	// o------------------------------------------------------
	// | getExportFragment
	// o------------------------------------------------------
	ExportFragment getExportFragment() {
		// Null until the pager has created page 2.
		return (ExportFragment) findPageFragment(2);
	}

	// o------------------------------------------------------
	// | returnToPoiPage
	// o------------------------------------------------------
	public void returnToPoiPage() {
		
		// Posted to the UI thread so worker threads can call this; changing the page also fires
		// onPageSelected, which consumes the POI page's pending refresh.
		Runnable setTab = new Runnable() {
			@Override
			public void run() {
				Logger.logMethodEntry();
				PoiListFragment.refreshIfAttached();
				viewPager.setCurrentItem(1);
			}
		};
		
		runOnUiThread(setTab);
	}

	

	// o------------------------------------------------------
	// | ExitDialog
	// o------------------------------------------------------
	public static class ExitDialog extends DialogFragment {
		/**
		 * Static nested class so the framework can recreate the fragment; it reaches the activity
		 * only through getActivity().
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.lbl_confirm_exit).setMessage(R.string.lbl_exit_rupimanager);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes sends the task to the background, then ends the process outright; No
					// only closes the dialog.
					getActivity().moveTaskToBack(true);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			});
			builder.setNegativeButton(R.string.no, null);

			return builder.create();
		}
	}
}
