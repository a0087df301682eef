package com.gmail.rupimanager.rupimanager;

import android.os.Bundle;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.poi.Poi;
import com.gmail.rupimanager.rupimanager.storage.Logger;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Shows the selected POI on a map as a draggable marker. Dropping the marker moves the POI.
 */
public class ActivityMap extends BaseActivity implements Marker.OnMarkerDragListener {

	/**
	 * Static, so it must be set with setSelectedPoi before the activity starts. It is the list's
	 * own object, so the list shows a move.
	 */
	private static Poi selectedPoi = null;

	MapView mapView;

	static void setSelectedPoi(Poi poi) {
		selectedPoi = poi;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logMethodEntry();
		super.onCreate(savedInstanceState);
		// Tile servers want an agent that names the app.
		Configuration.getInstance().setUserAgentValue(getPackageName());
		setContentView(R.layout.activity_map);

		mapView = findViewById(R.id.mapView);
		mapView.setMultiTouchControls(true);

		// Coordinates are degrees times 100000.
		GeoPoint position = new GeoPoint(selectedPoi.lat / 100000.0,
				selectedPoi.lon / 100000.0);
		mapView.getController().setZoom(16.0);
		mapView.getController().setCenter(position);

		Marker marker = new Marker(mapView);
		marker.setPosition(position);
		// Anchored at the bottom centre, so the pin's tip, not its middle, marks the point.
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		marker.setTitle(selectedPoi.description);
		marker.setDraggable(true);
		marker.setOnMarkerDragListener(this);
		mapView.getOverlays().add(marker);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view follows the activity's resume and pause.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		Logger.logMethodEntry();
		GeoPoint position = marker.getPosition();
		// Rounded back to the stored scale; 48.123456 degrees becomes 4812346, so a drop moves a
		// POI by at least one unit.
		selectedPoi.lat = (int) Math.round(position.getLatitude() * 100000);
		selectedPoi.lon = (int) Math.round(position.getLongitude() * 100000);
		// The POI was changed in place, so the shared list's bounds are worked out again from its
		// POIs.
		ActivityRupiManager.sharedRupi.poiList.recalculateBounds();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}
}
