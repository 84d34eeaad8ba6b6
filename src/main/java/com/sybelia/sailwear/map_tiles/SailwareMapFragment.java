/*
 * A map fragment that places itself between the caller and the map: getMapAsync keeps the caller's
 * callback and registers this fragment instead, so onMapReady first applies the stored map type or
 * chart overlay and only then hands the map on. A chart comes from a JSON preference naming either
 * a local tiles file or online chart metadata; its zoom range is applied, its bounds go to an
 * optional listener, and load failures of a file chart show a dialog.
 */
package com.sybelia.sailwear.map_tiles;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.gson.Gson;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.json_models.FileOrMetadataPrefModel;
import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;
import com.sybelia.sailwearlibrary.RawResourceReader;

import java.io.File;

/**
 * Sailware map customization
 */
public class SailwareMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    private OnMapReadyCallback mapDelegate;
    private BoundsListener chartSelectionListener;

    /**
     * @param f {@link File} of map
     */
    private void showOfflineChartError(File f) {
        // Builds the dialog only when isAdded() holds, so a call that fails that check shows nothing.
        // The message names only the file, not its full path.
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.offline_chart_error_title);
            builder.setMessage(getString(R.string.offline_chart_error_msg, f.getName()));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }
            );
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Hook into the GoogleMap onMapReady() callback for customization
     *
     * @param delegate {@link OnMapReadyCallback}
     */
    @Override
    public void getMapAsync(OnMapReadyCallback delegate) {
        // Stored before super.getMapAsync so it is in place when onMapReady runs; a later call
        // replaces the earlier delegate.
        mapDelegate = delegate;
        super.getMapAsync(this);
    }

    /**
     * Set a listener that receives the bounds of the loaded chart
     *
     * @param listener
     */
    public void setChartSelectionListener(BoundsListener listener) {
        this.chartSelectionListener = listener;
    }

    public void showOsmCopyright() {
        Activity activity = getActivity();
        if (activity != null) {
            // The view is looked up in the host activity's layout, so nothing happens if that
            // layout lacks it.
            View copyright = activity.findViewById(R.id.osm_copyright);
            if (copyright != null) {
                copyright.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set the GoogleMap options and map tile
     *
     * @param googleMap {@link GoogleMap}
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        SharedPreferences sharedPreferences = SailWearPhoneApplication.getInstance().getPreferences();
        // The map type is stored as a string; values 1 to 4 are the built-in Google map types, and
        // any other value selects a chart.
        int mapType = Integer.parseInt(sharedPreferences.getString(getString(R.string.pref_key_map_type), Integer.toString(GoogleMap.MAP_TYPE_NORMAL)));
        // Without chart access, a stored chart choice falls back to the normal map instead of a
        // chart overlay.
        if (!isValidMapType(mapType) && !SailWearPhoneApplication.getInstance().hasChartAccess())
            mapType = GoogleMap.MAP_TYPE_NORMAL;
        if (isValidMapType(mapType)) {
            googleMap.setMapType(mapType);
        } else {
            // MAP_TYPE_NONE draws no base map tiles beneath the chart overlay.
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            // With no saved chart, the default comes from a JSON resource bundled with the app.
            String prefFileOrMetadata = sharedPreferences.getString(getString(R.string.pref_key_chart_online_metadata), RawResourceReader.readRawResource(getResources(), R.raw.metadata_50000_1));
            FileOrMetadataPrefModel fileOrMetadata = new Gson().fromJson(prefFileOrMetadata, FileOrMetadataPrefModel.class);

            // The chart is either an offline mbtiles file or an online chart described by its metadata
            ChartInfo chartInfo = null;
            if (fileOrMetadata.isIsfile()) {
                File f = new File(fileOrMetadata.getFilepath());
                // A missing path or a directory skips the overlay and shows the error dialog
                // instead.
                if (f.exists() && f.isFile()) {
                    try {
                        ChartTileProvider tileProvider = new ChartTileProvider(SailWearPhoneApplication.getInstance(), f);
                        googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                        chartInfo = tileProvider;

                        // Update file path if changed
                        try {
                            // Keeps the chart in the app's maps directory: a file not yet there is
                            // copied in, and if a same-named copy sits at another path, the
                            // preference is rewritten to point at it, so later loads use that
                            // copy.
                            File mapFile = MbtilesFileActivity.getMapFile(getContext(), f.getName());
                            if (!mapFile.exists()) {
                                MbtilesFileActivity.copyIntoMapsDir(getContext(), f);
                            } else if (mapFile.compareTo(f) != 0) {
                                fileOrMetadata.setFilepath(mapFile.getAbsolutePath());
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString(getString(R.string.pref_key_chart_online_metadata), new Gson().toJson(fileOrMetadata));
                                editor.apply();
                            }
                        } catch (SQLiteException e) {
                            // The overlay was already added above, so the chart stays on the map
                            // even though the dialog reports an error.
                            showOfflineChartError(f);
                        }
                    } catch (SQLiteException e) {
                        showOfflineChartError(f);
                    }
                } else {
                    showOfflineChartError(f);
                }
            } else {
                MetadataModel metadata = fileOrMetadata.getMetadata();
                if (metadata != null && metadata.getName() != null) {
                    NoaaTileProvider tileProvider = new NoaaTileProvider(metadata);
                    chartInfo = tileProvider;
                    googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                }
            }

            // chartInfo stays null when the file chart failed or the online metadata lacked a
            // name, leaving zoom limits and the listener untouched.
            if (chartInfo != null) {
                googleMap.setMaxZoomPreference(chartInfo.getMaxZoom());
                googleMap.setMinZoomPreference(chartInfo.getMinZoom());
                // Bounds may be null for an online chart without four bound values.
                if (chartSelectionListener != null)
                    chartSelectionListener.onBoundsChanged(chartInfo.getBounds());
                String id = chartInfo.getName();
                if (id != null && id.equals("openstreetmap-carto")) {
                    showOsmCopyright();
                }
            }
        }
        // Runs on every path, after any overlay is added, so the caller gets the finished map.
        if (mapDelegate != null) {
            mapDelegate.onMapReady(googleMap);
        }
    }

    private boolean isValidMapType(int mapType) {
        // Only NORMAL through HYBRID pass; NONE (0) and any other value count as a chart choice.
        return mapType >= GoogleMap.MAP_TYPE_NORMAL && mapType <= GoogleMap.MAP_TYPE_HYBRID;
    }
}
