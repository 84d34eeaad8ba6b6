/*
 * Holds one map tile's zoom, x and y, its "/z/x/y" path (returned by toString), and geographic
 * bounds computed once in the constructor. The bounds come from converting the tile's pixel extent
 * to spherical Mercator metres and then to latitude and longitude.
 */
package com.sybelia.sailwear.map_tiles;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class TileCoordinate {
    private double tileSize = 256;
    /**
     * Half the circumference of a sphere of radius 6378137 m, about 20037508.34 m; metre
     * coordinates run from minus to plus this value.
     */
    private double originShift = 2 * Math.PI * 6378137 / 2.0;
    /**
     * Metres per pixel at zoom 0, about 156543.03; each zoom level halves it.
     */
    private double initialResolution = 2 * Math.PI * 6378137 / this.tileSize;

    private int zoom;
    private int x;
    private int y;
    private String path;
    private LatLngBounds bounds;

    public TileCoordinate(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;

        this.path = "/" + zoom + "/" + x + "/" + y;

        double bnds[] = this.tileBounds(this.getX(), this.getY(), this.getZoom());
        double[] coordNW = projectToLatLng(bnds[0], bnds[3]);
        double[] coordSE = projectToLatLng(bnds[2], bnds[1]);

        // A positive longitude L is rewritten as -(|180 − L| + 180); e.g. 180 becomes -180.
        if (coordSE[1] > 0) {
            coordSE[1] = -(Math.abs(180 - coordSE[1]) + 180);
        }
        if (coordNW[1] > 0) {
            coordNW[1] = -(Math.abs(180 - coordNW[1]) + 180);
        }
        this.bounds = new LatLngBounds(new LatLng(coordNW[0], coordNW[1]), new LatLng(coordSE[0], coordSE[1]));
    }


    private double[] projectToLatLng(double mx, double my) {
        double lon = (mx / this.originShift) * 180.0;
        double lat = (my / this.originShift) * 180.0;
        // Inverse Mercator with the sign flipped, so a smaller y gives a more northern latitude;
        // e.g. my = -originShift gives about 85.05.
        lat = -180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0);
        return new double[]{lat, lon};
    }

    private double[] tileCorner(double tx, double ty, double zoom) {
        double res = resolutionAt(zoom);
        double mx = tx * res - originShift;
        double my = ty * res - originShift;
        return new double[]{mx, my};
    }

    private double resolutionAt(double z) {
        return this.initialResolution / Math.pow(2, z);
    }

    private double[] tileBounds(int tx, int ty, int z) {
        // E.g. zoom 0, tile (0,0): pixels 0 to 256 span the full range from -originShift to
        // +originShift on both axes.
        double[] xy1 = tileCorner(tx * tileSize, ty * tileSize, z);
        double[] xy2 = tileCorner((tx + 1) * tileSize, (ty + 1) * tileSize, z);
        return new double[]{xy1[0], xy1[1], xy2[0], xy2[1]};
    }

    public LatLngBounds getBounds() {
        return this.bounds;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return this.path;
    }
}
