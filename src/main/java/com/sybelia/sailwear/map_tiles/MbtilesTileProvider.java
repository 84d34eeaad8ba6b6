/*
 * Opens the file once in the constructor and reads the name, bounds and zoom range from its
 * metadata table. Each tile request is then answered with one query on the tiles table. Zoom
 * levels missing from the metadata are filled in from the tiles present; if neither source gives a
 * number, construction throws.
 */
package com.sybelia.sailwear.map_tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * Serves the tiles of an MBTiles file (an SQLite database). The map asks for tiles with rows
 * counted from the top; the file counts them from the bottom (TMS), so the row is flipped.
 * Opening a file that is not a database throws SQLiteException.
 */
public class MbtilesTileProvider implements TileProvider, ChartInfo {
    private final SQLiteDatabase db;
    private String name;
    private LatLngBounds bounds;
    private int minZoom;
    private int maxZoom;

    public MbtilesTileProvider(File file) {
        // NO_LOCALIZED_COLLATORS lets Android open the file without its android_metadata locale
        // table.
        db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        String minzoom = null;
        String maxzoom = null;
        try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
            while (c.moveToNext()) {
                String value = c.getString(1);
                // Keys other than these four are ignored, and a missing bounds entry leaves bounds
                // null.
                switch (c.getString(0)) {
                    case "name":
                        name = value;
                        break;
                    case "bounds":
                        // "left,bottom,right,top" in degrees
                        String[] b = value.split(",");
                        // For example, "-5,50,2,55" gives a south-west corner of (50,-5) and a
                        // north-east corner of (55,2).
                        bounds = new LatLngBounds(
                                new LatLng(Double.parseDouble(b[1].trim()), Double.parseDouble(b[0].trim())),
                                new LatLng(Double.parseDouble(b[3].trim()), Double.parseDouble(b[2].trim())));
                        break;
                    case "minzoom":
                        minzoom = value;
                        break;
                    case "maxzoom":
                        maxzoom = value;
                        break;
                }
            }
        }
        if (minzoom == null || maxzoom == null) {
            // Without zooms in the metadata, the tiles present give the range.
            try (Cursor c = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
                c.moveToFirst();
                // Metadata values take priority. With an empty tiles table both aggregates are
                // NULL, getString returns null, and the trim below throws.
                minzoom = minzoom != null ? minzoom : c.getString(0);
                maxzoom = maxzoom != null ? maxzoom : c.getString(1);
            }
        }
        minZoom = Integer.parseInt(minzoom.trim());
        maxZoom = Integer.parseInt(maxzoom.trim());
    }

    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        // At zoom 3 there are 8 rows, so y 0 becomes row 7 and y 7 becomes row 0.
        String row = Integer.toString((1 << zoom) - 1 - y);
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[] {Integer.toString(zoom), Integer.toString(x), row})) {
            if (c.moveToFirst()) {
                // Tiles are taken to be 256 pixels square, and the stored bytes are passed on
                // unchanged.
                return new Tile(256, 256, c.getBlob(0));
            }
        }
        // NO_TILE tells the map there is no tile at this spot, as opposed to one it should fetch
        // again later.
        return NO_TILE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }
}
