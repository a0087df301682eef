/*
 * Shows the shared POI list from ActivityRupiManager.sharedRupi in a single-choice ListView and
 * lets the user filter, sort, add, edit and delete POIs. The adapter reads the shared list
 * directly, so each change is followed by refreshList, which redraws the rows, switches between
 * the list and the empty placeholder, updates the filter bar and asks ExportFragment to refresh.
 * Filter state, sort cycle, new-POI counter and drive mode are static, so they outlive view
 * recreation. instance is set only between onStart and onStop; refreshIfAttached refreshes it at
 * once or leaves a pending refresh for the next onStart.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.CoordinateUtils;
import com.gmail.rupimanager.rupimanager.poi.Poi;
import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.util.Comparator;
import java.util.Locale;

public class PoiListFragment extends Fragment {

	/**
	 * Next sort to apply: 0 latitude, 1 longitude, 2 description ascending, 3 description
	 * descending. sortPois advances it after each sort, so repeated taps cycle through all four.
	 */
	private static int sortMode = 0;

	private static boolean filterEnabled = false;
	/**
	 * Filter input text saved in onDestroyView and put back into the field in onCreateView.
	 */
	private static String filterText = "";
	/**
	 * Counter used to name added POIs; nothing here resets it, so numbers keep rising while the
	 * process lives.
	 */
	private static int nextPoiNumber = 1;

	/**
	 * Toggled from the edit dialog; chooses the drive or show action in the URI sent to the
	 * navigator app.
	 */
	private static boolean driveMode = true;

	/**
	 * Non-null only while the fragment is started: set in onStart and cleared in onStop.
	 */
	private static PoiListFragment instance = null;

	/**
	 * Set when refreshIfAttached finds no started instance; cleared by consumePendingRefresh on
	 * the next onStart.
	 */
	private static boolean pendingRefresh = false;

	private ListView listView;
	private RelativeLayout emptyLayout;
	private RelativeLayout filterLayout;
	private TextView totalCountText;
	private TextView filteredCountText;
	private EditText filterInput;
	private ImageButton applyFilterButton;
	
	public PoiListFragment() {
	}

	/**
	 * Adapter over the shared POI list. Positions index straight into that list, so its current
	 * filtered and sorted order is the order on screen.
	 */
	public class PoiAdapter extends BaseAdapter {

		private final Context context;

		private int backgroundRes = 0;

		public PoiAdapter(Context context) {
			this.context = context;
			try {
				backgroundRes = R.drawable.list_background;
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		@Override
		public int getCount() {
			return ActivityRupiManager.sharedRupi.poiList
					.size();
		}

		@Override
		public Object getItem(int position) {
			return ActivityRupiManager.sharedRupi.poiList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled, so only a null convertView is inflated and every field below is
			// set again, since a reused row still holds old values.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.poi_list_item, parent,
						false);
			}

			// The else branch matters because a recycled view may have been the highlighted row.
			if (listView.getCheckedItemPosition() == position) {
				convertView
						.setBackgroundResource(R.drawable.list_item_selected);
			} else {
				convertView.setBackgroundResource(backgroundRes);
			}

			TextView lineDescription = convertView
					.findViewById(R.id.lineDescription);
			TextView lineCoordinates = convertView
					.findViewById(R.id.lineCoordinates);

			Poi poi = (Poi) getItem(position);
			lineDescription.setText(poi.description);
			lineCoordinates.setText(getString(R.string.lbl_lat) + " "
					+ CoordinateUtils.formatCoordinateWithDegree(poi.lat) + ", "
					+ getString(R.string.lbl_lon) + " "
					+ CoordinateUtils.formatCoordinateWithDegree(poi.lon));

			TextView poiNumber = convertView
					.findViewById(R.id.poiNumber);
			// Row numbers are 1-based with US grouping, so position 1233 shows as 1,234.
			poiNumber.setText(String.format(Locale.US, "%,d", position + 1));
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift after a sort, delete or filter.
			return false;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

	}

	/**
	 * Matches by object identity, not equals, then checks and scrolls to that row. Does nothing
	 * for null or when the POI is not in the current list.
	 */
	private void selectPoi(Poi poi) {
		if (poi != null) {
			ListAdapter la = listView.getAdapter();
			int count = la.getCount();
			for (int j = 0; j < count; ++j) {
				if (la.getItem(j) == poi) {
					listView.setItemChecked(j, true);
					listView.setSelection(j);
					break;
				}
			}
		}
	}

	/**
	 * The shared list runs search and then applySearch, and the whole view is refreshed after
	 * that.
	 */
	private void applyFilter(String filter) {
		ActivityRupiManager.sharedRupi.poiList.search(filter);
		ActivityRupiManager.sharedRupi.poiList.applySearch();
		refreshList();
	}

	/**
	 * Returns true if a started instance was refreshed now; otherwise it marks a pending refresh
	 * and returns false.
	 */
	public static boolean refreshIfAttached() {
		if (instance != null) {
			instance.restoreSelection();
			return true;
		}
		pendingRefresh = true;
		return false;
	}

	/**
	 * Edit dialog for one POI. setPoi stores the POI in a static field before show, so the dialog
	 * edits the shared object in place. OK and the map button write the fields back through
	 * saveEdits, Delete opens PoiDeleteDialog, and the navigator button starts an external app
	 * through a URI.
	 */
	public static class PoiEditDialog extends DialogFragment {

		static Poi editedPoi;

		TextView descriptionText;
		TextView latitudeText;
		TextView longitudeText;

		/**
		 * Confirmation dialog; OK asks the host activity's POI list fragment to delete the POI
		 * stored statically by setPoi.
		 */
		public static class PoiDeleteDialog extends DialogFragment {

			static Poi poi;

			public PoiDeleteDialog() {
			}

			public void setPoi(Poi poi) {
				PoiDeleteDialog.poi = poi;
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.lbl_warning).setMessage(
						getString(R.string.lbl_delete_poi) + " '"
								+ poi.description + "'");

				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								((ActivityRupiManager) getActivity())
										.getPoiFragment()
										.deletePoi(PoiDeleteDialog.poi);
							}
						});

				builder.setNegativeButton(R.string.cancel, null);

				return builder.create();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The temporary LinearLayout only supplies layout params; attach is false, so the
			// content is not added to it.
			View content = LayoutInflater.from(getActivity()).inflate(
					R.layout.poiedit_dialog, new LinearLayout(getActivity()),
					false);
			descriptionText = content.findViewById(R.id.editText1);
			descriptionText.setText(editedPoi.description);

			latitudeText = content.findViewById(R.id.editLatitude);
			latitudeText.setText(CoordinateUtils.formatCoordinate(editedPoi.lat));
			longitudeText = content.findViewById(R.id.editLongitude);
			longitudeText.setText(CoordinateUtils.formatCoordinate(editedPoi.lon));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(content);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Edits are written first and then only the visible rows are redrawn,
							// since the list's size and order stay the same.
							saveEdits();
							((ActivityRupiManager) getActivity())
									.getPoiFragment().invalidateList();

						}
					});
			builder.setNegativeButton(R.string.cancel, null);

			builder.setNeutralButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PoiDeleteDialog deleteDialog = new PoiDeleteDialog();
							deleteDialog.setPoi(editedPoi);
							deleteDialog.show(getActivity()
									.getSupportFragmentManager(),
									"ActivityRupiManagerDialog");
						}
					});

			builder.setTitle(R.string.lbl_edit_poi);
			final AlertDialog dialog = builder.create();

			Button buttonEditWithMap = content.findViewById(R.id.buttonEditWithMap);
			buttonEditWithMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveEdits();
					((ActivityRupiManager) getActivity())
							.getPoiFragment().invalidateList();

					// Edits are saved before the map opens, so the map gets the updated
					// coordinates.
					ActivityMap.setSelectedPoi(editedPoi);
					Intent mapIntent = new Intent(getActivity(),
							ActivityMap.class);
					startActivity(mapIntent);
					dialog.cancel();

				}
			});

			final Button buttonSygicDriveMode = content
					.findViewById(R.id.cbSygicIntent);
			updateDriveLabel(buttonSygicDriveMode);
			buttonSygicDriveMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the static mode shared by all edit dialogs, then relabels the button
					// to match.
					PoiListFragment.driveMode = !PoiListFragment.driveMode;
					updateDriveLabel(buttonSygicDriveMode);
				}
			});

			Button buttonSendToSygic = content
					.findViewById(R.id.buttonSendToSygic);
			buttonSendToSygic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pipe-separated URI with longitude before latitude and a trailing action, so
					// drive mode gives the scheme, then |longitude text|latitude text|drive.
					String uri = "com.sygic.aura://coordinate"
							+ "|"
							+ CoordinateUtils.formatCoordinate(editedPoi.lon)
							+ "|"
							+ CoordinateUtils.formatCoordinate(editedPoi.lat)
							+ (PoiListFragment.driveMode ? "|drive" : "|show");
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(uri));
					// startActivity throws when no app handles the scheme; the dialog then stays
					// open and a toast is shown.
					try {
						startActivity(intent);
						dialog.cancel();
					} catch (Exception ex) {
						Toast.makeText(
								getActivity(),
								ApplicationRupiManager.appName
										+ " : Can't find navigator program !",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			return dialog;
		}

		private void updateDriveLabel(Button buttonSygicDriveMode) {
			buttonSygicDriveMode.setText(PoiListFragment.driveMode ? "Drive"
					: "Show");
		}

		public void setPoi(Poi poi) {
			PoiEditDialog.editedPoi = poi;
		}

		/**
		 * Newlines in the description become spaces and the result is trimmed; an empty result
		 * keeps the old description. Each coordinate is parsed from its field, with the current
		 * value passed in and a flag that is true for latitude and false for longitude.
		 */
		private void saveEdits() {

			String desc = descriptionText.getText().toString();
			desc = desc.replace('\n', ' ').trim();
			if (desc.length() > 0) {
				editedPoi.description = desc;
			}
			editedPoi.lat = CoordinateUtils.parseCoordinate(latitudeText.getText().toString(), editedPoi.lat, true);
			editedPoi.lon = CoordinateUtils.parseCoordinate(longitudeText.getText().toString(), editedPoi.lon, false);

		}

	}

	private void showEditDialog(Poi poi) {
		PoiEditDialog dialog = new PoiEditDialog();
		dialog.setPoi(poi);
		dialog.show(getActivity().getSupportFragmentManager(),
				"ActivityRupiManagerDialog");
	}

	/**
	 * Removes the POI from the shared list and refreshes; a failure is only logged.
	 */
	void deletePoi(Poi poi) {
		try {
			ActivityRupiManager.sharedRupi.poiList.remove(poi);
			refreshList();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Checks the unfiltered total: above 15000 POIs, typing no longer filters live and the apply
	 * button appears instead.
	 */
	private boolean isPoiLimitReached() {
		return ActivityRupiManager.sharedRupi.poiList.totalSize() > 15000;
	}

	/**
	 * Shows the list if there are POIs and otherwise the empty placeholder. While filtering, the
	 * counts read as total and filtered, for example '12,000:T' and '35:F'.
	 */
	private void updateView() {
		if (!ActivityRupiManager.sharedRupi.poiList.hasNoPois()) {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			filterLayout.setVisibility(filterEnabled ? View.VISIBLE : View.GONE);
			updateFilterButton();
			if (filterEnabled) {
				totalCountText.setText(String.format(Locale.US, "%,d:T",
						ActivityRupiManager.sharedRupi.poiList
								.totalSize()));
				filteredCountText.setText(String.format(Locale.US, "%,d:F",
						ActivityRupiManager.sharedRupi.poiList
								.size()));
			}
		} else {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			filterLayout.setVisibility(View.GONE);
		}
	}

	private void updateFilterButton() {
		applyFilterButton
				.setVisibility(isFilterLocked() || isPoiLimitReached() ? View.VISIBLE
						: View.GONE);
	}

	/**
	 * If the shared list isn't filtered, filtering is switched off, which clears it and refreshes,
	 * and the first row is checked. Otherwise the filtered view is just refreshed.
	 */
	private void restoreSelection()
	{
		if (!ActivityRupiManager.sharedRupi.poiList.isFiltered())
		{
			stopFilter();
			listView.setItemChecked(0, true);
		}
		else
		{
			refreshList();
		}
	}
	
	/**
	 * Called after any change to the shared list. Invalidating the adapter and the views redraws
	 * every row, then visibility and counts are updated and ExportFragment is told to refresh.
	 */
	void refreshList() {
		// A check left past the end of a shorter list (after a delete or a filter) is dropped.
		if (listView.getCheckedItemPosition() >= ActivityRupiManager.sharedRupi.poiList.size()) {
			listView.clearChoices();
		}
		((PoiAdapter) listView.getAdapter()).notifyDataSetInvalidated();
		listView.invalidateViews();
		updateView();
		ExportFragment.requestRefresh(false);
	}

	/**
	 * Redraws only the visible rows, for edits that change neither count nor order.
	 */
	void invalidateList() {
		listView.invalidateViews();
	}

	/**
	 * Turns filtering on; a search already in progress on the list is applied, otherwise the
	 * current input text is used, subject to the POI limit.
	 */
	private void startFilter() {
		filterEnabled = true;
		if (ActivityRupiManager.sharedRupi.poiList.isSearching()) {
			ActivityRupiManager.sharedRupi.poiList.applySearch();
		} else {
			applyFilterText();
		}
		refreshList();
	}

	/**
	 * Turning filtering off also hides the keyboard and clears the list's filter, so all POIs show
	 * again.
	 */
	private void stopFilter() {
		filterEnabled = false;
		hideKeyboard();
		resetFilter();
	}

	private void resetFilter() {
		ActivityRupiManager.sharedRupi.poiList.clearFilter();
		refreshList();
	}

	/**
	 * If filtering is off but the list is still filtered from elsewhere, the toggle does nothing.
	 */
	private void toggleFilter() {
		if (filterEnabled) {
			stopFilter();
		} else if (!ActivityRupiManager.sharedRupi.poiList.isFiltered()) {
			startFilter();
		}
	}

	private String getFilterText() {
		return filterInput.getText().toString();
	}
	
	private boolean isFilterLocked() {
		return false;
	}

	/**
	 * Runs on each text change while filtering. Over the POI limit it is skipped, so large lists
	 * are filtered only through the apply button.
	 */
	private void applyFilterText() {
		if (filterEnabled && !isFilterLocked() && !isPoiLimitReached()) {
			applyFilter(getFilterText());
		}
	}

	/**
	 * Acts only while the filter field is visible; errors are logged.
	 */
	private void hideKeyboard() {
		try {
			if (filterInput.getVisibility() == View.VISIBLE) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
				filterInput.clearFocus();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Each call sorts by the current mode, shows a toast naming it, advances the mode, redraws the
	 * rows and checks the previously checked POI again at its new row.
	 */
	private void sortPois() {
		if (ActivityRupiManager.sharedRupi.poiList.size() < 2) {
			// nothing to sort !
			return;
		}

		// The checked POI is captured as an object before sorting, because its row index will
		// change.
		Poi sel = (Poi) listView.getItemAtPosition(listView
				.getCheckedItemPosition());
		switch (sortMode) {
		// The default branch covers mode 0 and any other value.
		default:
			// sort by latitude
			Comparator<Poi> byLatitude = new Comparator<Poi>() {
				@Override
				public int compare(Poi lhs, Poi rhs) {
					int ret = 0;
					if (lhs.lat == rhs.lat)
						if (lhs.lon == rhs.lon)
							ret = 0;
						else if (lhs.lon >= rhs.lon)
							ret = -1;
						else
							ret = 1;
					else if (lhs.lat >= rhs.lat)
						ret = -1;
					else
						ret = 1;
					return ret;
				}
			};
			ActivityRupiManager.sharedRupi.poiList.sort(byLatitude);
			ApplicationRupiManager
					.showToastResource(R.string.lbl_pois_ordered_by_latitude_n_s);
			sortMode = 1;
			break;
		case 1:
			// sort by longitude
			Comparator<Poi> byLongitude = new Comparator<Poi>() {
				@Override
				public int compare(Poi lhs, Poi rhs) {
					int ret = 0;
					if (lhs.lon == rhs.lon)
						if (lhs.lat == rhs.lat)
							ret = 0;
						else if (lhs.lat >= rhs.lat)
							ret = -1;
						else
							ret = 1;
					else if (lhs.lon >= rhs.lon)
						ret = 1;
					else
						ret = -1;
					return ret;
				}
			};
			ActivityRupiManager.sharedRupi.poiList.sort(byLongitude);
			ApplicationRupiManager
					.showToastResource(R.string.lbl_pois_ordered_by_longitude_w_e);
			sortMode = 2;
			break;
		case 2:
			// sort by description ascending
			Comparator<Poi> byDescriptionAscending = new Comparator<Poi>() {
				@Override
				public int compare(Poi lhs, Poi rhs) {
					return lhs.description.compareTo(rhs.description);
				}
			};
			ActivityRupiManager.sharedRupi.poiList.sort(byDescriptionAscending);
			ApplicationRupiManager
					.showToastResource(R.string.lbl_pois_ordered_by_description_ascending);
			sortMode = 3;
			break;
		case 3:
			// sort by description descending
			Comparator<Poi> byDescriptionDescending = new Comparator<Poi>() {
				@Override
				public int compare(Poi lhs, Poi rhs) {
					return rhs.description.compareTo(lhs.description);
				}
			};
			ActivityRupiManager.sharedRupi.poiList.sort(byDescriptionDescending);
			ApplicationRupiManager
					.showToastResource(R.string.lbl_pois_ordered_by_description_descending);
			sortMode = 0;
			break;
		}
		listView.invalidateViews();
		selectPoi(sel);
	}

	/**
	 * Creates a POI at the list's center, named with the new label and the next counter value,
	 * such as the label then 3. The counter advances even if add throws; the error message is
	 * toasted and the last row is still checked and scrolled to.
	 */
	private void addPoi() {
		Poi newPoi = ActivityRupiManager.sharedRupi.poiList.center();
		newPoi.description = getActivity().getString(R.string.lbl_new) + " "
				+ nextPoiNumber++;
		try {
			ActivityRupiManager.sharedRupi.poiList.add(newPoi);
		} catch (Exception ex) {
			Toast.makeText(getActivity(),
					ApplicationRupiManager.appName + " : " + ex.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		refreshList();
		listView.setItemChecked(ActivityRupiManager.sharedRupi.poiList
				.size() - 1, true);
		listView.setSelection(ActivityRupiManager.sharedRupi.poiList
				.size() - 1);
	}

	/**
	 * Called from onStart; runs a deferred refresh once and clears the flag.
	 */
	public boolean consumePendingRefresh() {
		if (pendingRefresh) {
			pendingRefresh = false;
			restoreSelection();
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();
		// Lets this fragment receive menu item selections; onCreateOptionsMenu adds no items of
		// its own.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.logMethodEntry();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logMethodEntry();

		View rootView = inflater.inflate(R.layout.fragment_poi_list,
				container, false);

		listView = rootView.findViewById(android.R.id.list);

		emptyLayout = rootView.findViewById(R.id.voidPoiList);
		((TextView) emptyLayout.findViewById(R.id.lineFirst))
				.setText(R.string.lbl_please_add_a_poi_or_import_a_file);

		PoiAdapter poiAdapter = new PoiAdapter(getActivity());
		listView.setAdapter(poiAdapter);
		// Single choice keeps one checked row, which getView highlights and sortPois reads.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is checked first, so the POI being edited stays highlighted.
				listView.setItemChecked(position, true);
				showEditDialog((Poi) parent.getItemAtPosition(position));
			}
		});

		// Returning false leaves the touch to the list; this only hides the keyboard.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				listView.setItemChecked(position, true);

				// The POI reaches ActivityMap through a static setter that is called before the
				// activity starts.
				ActivityMap.setSelectedPoi((Poi) parent
						.getItemAtPosition(position));

				Intent mapIntent = new Intent(getActivity(),
						ActivityMap.class);
				startActivity(mapIntent);

				return true;
			}
		});

		filterLayout = rootView
				.findViewById(R.id.layoutFilter);
		filterInput = rootView.findViewById(R.id.editTextFilter);
		filterInput.setText(filterText);
		filterInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text typed while filtering is off isn't applied; it is kept in the field for
				// later.
				if (filterEnabled) {
					try {
						applyFilterText();
						updateFilterButton();
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			}
		});

		ImageButton clearFilterButton = rootView
				.findViewById(R.id.iconClear);
		clearFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				filterInput.setText("");
				ActivityRupiManager.sharedRupi.poiList.clearFilter();
				resetFilter();
			}
		});

		applyFilterButton = rootView.findViewById(R.id.iconApply);
		applyFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Applies the typed text whatever the POI limit, so this is how large lists get
				// filtered.
				applyFilter(getFilterText());
			}
		});

		totalCountText = rootView.findViewById(R.id.textPoiTotal);
		filteredCountText = rootView
				.findViewById(R.id.textPoiFiltered);

		updateView();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		Logger.logMethodEntry();
		// Saved so that the next onCreateView can put the text back.
		filterText = filterInput.getText().toString();
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMethodEntry();
		// Handle action buttons
		switch (item.getItemId()) {
		case R.id.action_sort:
			sortPois();
			return true;
		case R.id.action_poiadd:
			addPoi();
			return true;
		case R.id.action_filter_poi:
			toggleFilter();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		Logger.logMethodEntry();
		super.onStart();
		// Registers this started fragment for refreshIfAttached; a pending refresh replaces the
		// plain redraw.
		instance = this;
		if (!consumePendingRefresh()) {
			listView.invalidateViews();
		}
	}

	@Override
	public void onStop() {
		Logger.logMethodEntry();
		super.onStop();
		// From here until the next onStart, refreshIfAttached calls are deferred.
		instance = null;
		hideKeyboard();
	}

}
