package com.sybelia.sailwear;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sybelia.sailwear.map_tiles.SailwareMapFragment;
import com.sybelia.sailwearlibrary.Route;

import java.util.List;

/**
 * Map preview of one route passed in under the "Route" extra. It draws the route's line and
 * markers and frames them.
 */
public class CoursePreviewActivity extends AppCompatActivity implements OnMapReadyCallback {
	
	private Route route;

	/**
	 * Puts the selected route onto the map and builds a camera update that shows all its waypoints.
	 */
	private CameraUpdate buildRouteCameraUpdate(GoogleMap map) {
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		List<Marker> markers = null;
		
		// It's only "multiple" if there is more than 1 waypoint
		Boolean multiple = false;
		
		if(route != null) {
			
			// Only reached from onMapReady, so the line and markers are added once per map.
			route.addLineToGoogleMap(map);
			markers = route.addMarkersToGoogleMap(map);
			multiple = markers.size() > 1;
			
			if(markers.size() > 0) {
				for(Marker m : markers) {
					builder.include(m.getPosition());
				}
			}
		}
		
		final CameraUpdate cu;
		if(multiple) {
			// Bounds with 100 padding frame every waypoint. A single waypoint uses zoom 15
			// instead, because one-point bounds have no extent.
			cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
		} else {
			if(markers != null && markers.size() > 0) {
				cu = CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15);
			} else {
				cu = null;
			}
		}		
		
		return cu;
	}
	
	/**
	 * This moves the camera when it is laid out.  This is so the map has a complete width/height 
	 * at the time it is moved so we can set padding correctly and not be too zoomed in.
	 */
	private void moveCameraWhenLaidOut(final GoogleMap map, final CameraUpdate cu) {
		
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
					// Removed after the first layout so the camera moves only once.
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				
			});
		}	
	}
	
	private void applyRouteTitle() {
		if(route != null) {
			String routeName = route.getName();
			if(routeName != null && routeName.length() > 0) {				
				ActionBar bar = getSupportActionBar();
				if(bar != null) {
					bar.setTitle(routeName);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map_frag_generic);
		SailwareMapFragment mapFragment = (SailwareMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
				
		// A first creation reads the intent extra. On recreation the route comes from saved state
		// under the same "Route" key, which onSaveInstanceState has to match.
		if(savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				route = extras.getParcelable("Route");
				if(route != null) {
					applyRouteTitle();
				}
			}
		} else {
			route = savedInstanceState.getParcelable("Route");
			applyRouteTitle();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// With no route nothing is stored, and recreation restores null.
		if(route != null) {
			savedInstanceState.putParcelable("Route", route);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		CameraUpdate cu = buildRouteCameraUpdate(googleMap);
		// Without a route or waypoints there is nothing to frame.
		if(cu != null)
			moveCameraWhenLaidOut(googleMap, cu);		
	}

}
