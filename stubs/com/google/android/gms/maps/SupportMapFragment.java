// Part of the stand-in for the Google Maps SDK (play-services-maps), which needs Google Play
// services on a device; see GoogleMap. No map is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * A fragment that holds one GoogleMap and hands it to getMapAsync callbacks once it has a view,
 * later on the main thread, as a device does.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final java.util.List<OnMapReadyCallback> pending = new java.util.ArrayList<>();
    private final android.os.Handler mainThread = new android.os.Handler(android.os.Looper.getMainLooper());

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) mainThread.post(() -> callback.onMapReady(map));
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check, whereas the Maps SDK throws IllegalStateException when
        // this is called off it.
        if (getView() != null) mainThread.post(() -> callback.onMapReady(map)); else pending.add(callback);
    }
}
