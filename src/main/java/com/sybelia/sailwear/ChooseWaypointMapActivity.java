/*
 * Shows the current waypoints as markers on a map and frames the camera around them. The user can
 * open a waypoint to edit it, or long-press a spot to add a new one. Waypoints arrive through
 * onWaypointsChanged and the map through onMapReady, in either order, and the second of the two
 * builds the markers and the camera move. Each waypoint marker carries its Waypoint as its tag, so
 * onInfoWindowClick can tell it apart from the long-press marker, whose tag is never set.
 */
package com.sybelia.sailwear;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sybelia.sailwear.map_tiles.SailwareMapFragment;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.Waypoint;

import java.util.ArrayList;
import java.util.List;

public class ChooseWaypointMapActivity extends RouteWaypointActivity implements OnMapReadyCallback,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener {
	
	/**
	 * Stays null until onMapReady, and onWaypointsChanged skips all map work while it is null.
	 */
	private GoogleMap map;
	List<Waypoint> waypoints;
	/**
	 * Holds one marker per waypoint and is rebuilt from scratch on every camera update; it is null
	 * before the first build.
	 */
	List<Marker> markers;
	/**
	 * Created on the first long-press and then moved and shown again on later ones, so there is at
	 * most one pending selection marker.
	 */
	Marker selectedMarker;
	
	private void addWaypointMarkers(List<Waypoint> waypoints) {
		markers = new ArrayList<Marker>(waypoints.size());
		for(Waypoint wpt : waypoints) {
			Marker m = wpt.addToGoogleMap(map);
			m.setSnippet(getString(R.string.choose_wpt_map_edit_snippet));
			m.setTag(wpt);
			markers.add(m);
		}
	}
	
	private void clearMarkers() {
		if(markers != null) {
			for(Marker m : markers) {
				m.remove();
			}
			markers.clear();
			markers = null;
		}
	}
	
	private CameraUpdate buildCameraUpdate(GoogleMap map) {
		
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Boolean multiple = false;
		
		if(waypoints != null) {
			// Old markers are removed first so that repeated waypoint changes don't stack
			// duplicate markers on the map.
			clearMarkers();
			addWaypointMarkers(waypoints);
			
			// It's only "multiple" if there is more than 1 waypoint
			multiple = markers.size() > 1;
			
			if(markers.size() > 0) {
				for(Marker m : markers) {
					builder.include(m.getPosition());
				}
			}			
		} 
		
		final CameraUpdate cu;
		// Bounds with 100 px padding need more than one point. A single waypoint gets a fixed zoom
		// of 15 centred on it, and no waypoints gives null, so the camera stays put.
		if(multiple) {
			cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
		} else {
			if(markers != null && markers.size() >= 1) {
				cu = CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15);
			} else {
				cu = null;
			}
		}		
		
		return cu;
	}
	
	private void moveCameraWhenLaidOut(final GoogleMap map, final CameraUpdate cu) {
		if(cu != null) {
			// If this is before the view is laid out, it will throw an exception.
			// If that happens, then schedule it to move after the view is laid out.
			try {
				map.animateCamera(cu);
			} catch (IllegalStateException ex) {
				View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
				final ViewTreeObserver vto = mapView.getViewTreeObserver();
				final View view = mapView;
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		
					@Override
					public void onGlobalLayout() {
						map.animateCamera(cu);
						// The listener removes itself so the camera is animated once, not on every
						// later layout pass.
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					
				});
			}
		}
	}

	@Override
	public void onWaypointsChanged(List<Waypoint> wpts) {
		super.onWaypointsChanged(wpts);
		waypoints = wpts;
		if(map != null) {
			CameraUpdate cu = buildCameraUpdate(map);
			moveCameraWhenLaidOut(map, cu);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_frag_generic);
		SailwareMapFragment mapFragment = (SailwareMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		googleMap.getUiSettings().setRotateGesturesEnabled(true);
		googleMap.setMyLocationEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);
		googleMap.setOnMapLongClickListener(this);
		googleMap.setOnInfoWindowClickListener(this);
		// Covers the case where waypoints arrived before the map was ready and were only stored.
		CameraUpdate cu = buildCameraUpdate(googleMap);
		moveCameraWhenLaidOut(googleMap, cu);
	}

	@Override
	public void onRoutesChanged(List<Route> rts) {
		super.onRoutesChanged(rts);
	}

	@Override
	public void onMapLongClick(LatLng clickedLatLng) {
		
	    // Reuse the previous marker if there is one
	    if(selectedMarker != null) {
	    	selectedMarker.setPosition(clickedLatLng);
	    	selectedMarker.setVisible(true);
		} else {
			MarkerOptions options = new MarkerOptions()
				.position(clickedLatLng)
				.title(getString(R.string.selected_mark))
				.snippet(getString(R.string.choose_wpt_map_add_snippet));
			selectedMarker = map.addMarker(options);
		}

		selectedMarker.showInfoWindow();
	    
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// If waypoint is set, then edit waypoint. else create a waypoint
		Object wptObj = marker.getTag();
		// Only waypoint markers have a tag, so an untagged marker is the long-press selection and
		// leads to adding a waypoint at its position.
		if(wptObj != null) {
			Waypoint wpt = (Waypoint) wptObj;
			startEditWaypoint(wpt);
		} else {
			startAddWaypointAt(marker.getPosition());
		}
		
		// A hidden selection marker is shown again by the next long-press. A hidden waypoint
		// marker stays hidden until the next rebuild replaces it.
		marker.setVisible(false);
	}
}
