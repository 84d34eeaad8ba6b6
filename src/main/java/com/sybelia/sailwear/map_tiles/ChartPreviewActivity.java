/*
 * Shows a map preview framed on the chart bounds reported by the map fragment. onCreate registers
 * the activity as the fragment's bounds listener and requests the map asynchronously.
 * onBoundsChanged stores the latest bounds. onMapReady configures the map's controls and moves the
 * camera to those bounds if they arrived first.
 */
package com.sybelia.sailwear.map_tiles;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sybelia.sailwear.R;

public class ChartPreviewActivity extends AppCompatActivity implements OnMapReadyCallback, BoundsListener {
    /**
     * Set only by onBoundsChanged. While it is still null, onMapReady leaves the camera where it
     * is.
     */
    LatLngBounds bounds;

    GoogleMap map;

    @Override
    public void onMapReady(GoogleMap m) {
        this.map = m;
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        // Current chart may have been updated before the map is ready to receive those updates.
        if (bounds != null){
            try {
                // newLatLngBounds with zero padding throws IllegalStateException while the map
                // view has no size yet.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            }catch (IllegalStateException isex){
                // On startup, the mapView still hasn't been measured, so nothing to show for a boundguide
                final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
                ViewTreeObserver vto = mapView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                        // Removing the listener after the first layout makes the camera move
                        // happen once, not on every later layout.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_frag_generic);

        SailwareMapFragment mapFragment = (SailwareMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.setChartSelectionListener(this);

        //Register for asynchronous map info onMapReady
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBoundsChanged(LatLngBounds newBounds) {
        this.bounds = newBounds;
    }
}
