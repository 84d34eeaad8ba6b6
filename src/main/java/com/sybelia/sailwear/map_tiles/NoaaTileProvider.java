/*
 * Serves 256-pixel chart tiles from an online tile service for one chart described by its
 * MetadataModel, and reports that chart's name, bounds and zoom range through ChartInfo. Each tile
 * address is built per request from the service address stored in the preferences.
 */
package com.sybelia.sailwear.map_tiles;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tile provider for online NOAA chart tiles
 */
public class NoaaTileProvider extends UrlTileProvider implements ChartInfo {
    private final MetadataModel metadata;

    public NoaaTileProvider(MetadataModel metadata) {
        super(256, 256);
        this.metadata = metadata;
    }

    /**
     * The chart tile service's address, from the settings; its default is the NOAA service.
     */
    public static String serviceUrl() {
        SailWearPhoneApplication app = SailWearPhoneApplication.getInstance();
        return app.getPreferences().getString(app.getString(R.string.pref_key_chart_service_url),
                app.getString(R.string.chart_service_url));
    }

    @Override
    public String getName() {
        return metadata.getName();
    }

    @Override
    public LatLngBounds getBounds() {
        float[] bounds = metadata.getBounds();
        // Bounds are read as [west, south, east, north]; e.g. {-71, 41, -70, 42} gives southwest
        // (41, -71) and northeast (42, -70). Any other length yields null.
        if (bounds != null && bounds.length == 4) {
            LatLng southwest = new LatLng(bounds[1], bounds[0]);
            LatLng northeast = new LatLng(bounds[3], bounds[2]);
            return new LatLngBounds(southwest, northeast);
        } else {
            return null;
        }
    }

    @Override
    public int getMinZoom() {
        return (int) metadata.getMinzoom();
    }

    @Override
    public int getMaxZoom() {
        return (int) metadata.getMaxzoom();
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int z) {
        // The service address is reread on each request, so a changed preference applies to later
        // tiles; e.g. z=5, x=10, y=12 appends "/tiles/<name>/5/10/12.png" to it.
        String urlTemplate = serviceUrl() + "/tiles/{id}/{z}/{x}/{y}.png";
        try {
            return new URL(urlTemplate.replace("{id}", metadata.getName()).replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y));
        } catch (MalformedURLException e) {
            // getTileUrl cannot throw the checked exception, so it is rethrown as an unchecked
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}
