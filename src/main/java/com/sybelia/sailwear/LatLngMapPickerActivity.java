/*
 * Provides a map screen on which the user taps to place a single marker and then confirms it,
 * returning the marker position to the caller as a "latlng" extra with RESULT_OK, or
 * RESULT_CANCELED on cancel. onCreate registers this activity with the map fragment both as its
 * bounds listener and as its map-ready callback. Bounds reported before the map is ready frame the
 * initial camera. The my-location layer is switched on at once when fine location is granted;
 * otherwise PermissionsActivity is started, and its result re-enters the same permission check.
 */
package com.sybelia.sailwear;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwear.map_tiles.BoundsListener;
import com.sybelia.sailwear.map_tiles.SailwareMapFragment;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.PermissionsActivity;
import com.sybelia.sailwearlibrary.SailwearApp;

public class LatLngMapPickerActivity extends AppCompatActivity implements GoogleMap.OnMapClickListener, OnMapReadyCallback, BoundsListener {
    private GoogleMap map;
    /**
     * Last bounds reported through onBoundsChanged; read only in onMapReady, so bounds arriving
     * after the map is ready do not move the camera.
     */
    private LatLngBounds bounds;
    /**
     * Stays null until the first map click; onOk treats null as nothing picked.
     */
    private Marker marker = null;
    private FirebaseAnalytics analytics;

    /**
     * Requires map to be set: both callers, onMapReady and onActivityResult, only reach here once
     * map is non-null.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //noinspection MissingPermission
            map.setMyLocationEnabled(true);
        }
        else {
            Intent intent = new Intent(this, PermissionsActivity.class);
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            intent.putExtra("Perms", perms);
            // Request code 1 must match the check in onActivityResult, which calls back here once
            // the permission is granted.
            startActivityForResult(intent,1);
        }
    }

    // map ready callback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Runs after map is assigned, because requestLocationPermission dereferences the map
        // field.
        requestLocationPermission();
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMapClickListener(this);
        // A null value means the fragment has reported no bounds yet, so the camera keeps its
        // default position.
        if (bounds != null) {
            try {
                // newLatLngBounds with padding 0 throws IllegalStateException when the map view
                // has not been laid out yet, so the move is retried after the first layout pass.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            }
            catch (IllegalStateException e) {
                final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                        // Removing the listener keeps the camera from being reset to the bounds on
                        // every later layout pass.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Index 0 is the only permission requested. If the map callback has not run yet, map is
        // null and nothing is done.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.hasExtra("PermResults")) {
            int results[] = data.getIntArrayExtra("PermResults");
            if (results[0] == PackageManager.PERMISSION_GRANTED && map != null) {
                requestLocationPermission();
            }
        }
    }

    /**
     * Closes the picker with RESULT_CANCELED and no data intent.
     */
    public void onCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_picker);
        analytics = FirebaseAnalytics.getInstance(this);
        SailwareMapFragment mapFragment = (SailwareMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.setChartSelectionListener(this);
        mapFragment.getMapAsync(this);
    }

    /**
     * With no marker, an alert is shown and the activity stays open; the user must tap the map
     * first.
     */
    public void onOk(View v) {
        if (marker != null) {
            Intent i = new Intent();
            i.putExtra("latlng", marker.getPosition());
            setResult(RESULT_OK,i);
            finish();
            // finish() only schedules the close, so this analytics code still runs; the event is
            // sent only when SailwearApp reports ready.
            if (SailwearApp.isReady()) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Mark");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "mappicker-mark");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Mark Map Picker");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
        else {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.no_marker_title);
            b.setMessage(R.string.no_marker_msg);
            b.setNeutralButton(R.string.ok, null);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.show();
        }
    }

// BoundsListener

    @Override
    public void onBoundsChanged(LatLngBounds b) {
        bounds = b;
    }

    // places the selected mark, or moves it if already placed
    @Override
    public void onMapClick(LatLng position) {
        if (marker != null) {
            marker.setPosition(position);
            marker.setTitle(getString(R.string.selected_mark));
            marker.setSnippet(CoordinateFormatter.formatLatitude(position.latitude) + " " + CoordinateFormatter.formatLongitude(position.longitude));
        }
        else {
            MarkerOptions markerOptions = new MarkerOptions().position(position)
                    .title(getString(R.string.selected_mark))
                    .snippet(CoordinateFormatter.formatLatitude(position.latitude) + " " + CoordinateFormatter.formatLongitude(position.longitude));
            // map is non-null here because clicks are delivered only after onMapReady has set this
            // listener.
            marker = map.addMarker(markerOptions);
        }
        // Opening the info window after each tap shows the formatted coordinates straight away.
        marker.showInfoWindow();
    }
}
