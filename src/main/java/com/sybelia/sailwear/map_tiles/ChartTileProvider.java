/*
 * Serves map tiles from an MBTiles file and fills gaps in them with imagery from lower zoom
 * levels. getTile first rejects tiles outside the file's bounds, then loads the stored tile. When
 * that tile is missing, findOverZoomTile crops and upscales the matching part of an ancestor tile.
 * When the stored tile has a transparent corner, compositeWithParent paints it over such an
 * ancestor crop. Ancestor lookups go up at most two levels and can chain, because a partly
 * transparent ancestor crop is itself composited over the next level up, and any replaced image is
 * re-encoded as a 256×256 PNG Tile.
 */
package com.sybelia.sailwear.map_tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ChartTileProvider extends MbtilesTileProvider {
    /**
     * Used only to get Resources for the BitmapDrawable wrappers created below.
     */
    Context context;

    ChartTileProvider(Context context, File file) {
        super(file);
        this.context = context;
    }

    /**
     * Tests latitude and longitude overlap separately, with inclusive ends, so boxes that only
     * share an edge count as intersecting: one box ending at latitude 10 and another starting at
     * 10 do overlap.
     */
    private boolean boundsIntersect(LatLngBounds bounds1, LatLngBounds bounds2) {
        boolean latIntersect = false;
        boolean lonIntersect = false;

        if (bounds2.northeast.latitude >= bounds1.southwest.latitude &&
                bounds2.southwest.latitude <= bounds1.northeast.latitude) {
            latIntersect = true;
        }

        if (bounds2.northeast.longitude >= bounds1.southwest.longitude &&
                bounds2.southwest.longitude <= bounds1.northeast.longitude) {
            lonIntersect = true;
        }

        return (latIntersect && lonIntersect);
    }

    /**
     * When getBounds() returns null, every tile counts as covered and the lookup always goes
     * ahead.
     */
    private boolean isInCoverage(TileCoordinate tile) {
        LatLngBounds bounds = getBounds();
        if (bounds != null) {
            LatLngBounds tileBounds = tile.getBounds();
            return boundsIntersect(tileBounds, bounds);
        }
        return true;
    }

    // Draws the overlay on top of the nearest lower-zoom tile found for this coordinate.
    private TileResult compositeWithParent(TileCoordinate childTile, Bitmap overlay, int maxUpperZoom) {
        // Draws onto a fresh canvas so that neither input bitmap is changed. The ancestor goes
        // down first, so the overlay's opaque pixels cover it and its transparent pixels let it
        // show through. The result carries the ancestor's level offset, or the offset where the
        // search stopped.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TileResult tileResult = findOverZoomTile(childTile, maxUpperZoom);
        Drawable underlayDrawable = tileResult.getDrawable();
        // When no ancestor was found, the overlay is returned alone, still copied into a new
        // bitmap.
        if (underlayDrawable != null) {
            canvas.drawBitmap(((BitmapDrawable) underlayDrawable).getBitmap(), 0, 0, null);
            canvas.drawBitmap(overlay, 0, 0, null);
            return new TileResult(new BitmapDrawable(context.getResources(), bitmap), tileResult.getZoom());
        } else {
            canvas.drawBitmap(overlay, 0, 0, null);
            return new TileResult(new BitmapDrawable(context.getResources(), bitmap), tileResult.getZoom());
        }
    }

    /**
     * Samples only the four corner pixels of a 256×256 bitmap and matches only fully transparent
     * (0) values, so a tile that is transparent only in its interior counts as complete.
     */
    private boolean hasTransparentCorner(Bitmap bitmap) {
        if (bitmap.getPixel(0, 0) == Color.TRANSPARENT) {
            return true;
        }
        if (bitmap.getPixel(0, 255) == Color.TRANSPARENT) {
            return true;
        }
        if (bitmap.getPixel(255, 0) == Color.TRANSPARENT) {
            return true;
        }
        return (bitmap.getPixel(255, 255) == Color.TRANSPARENT);
    }

    /**
     * Pairs a tile image with how many zoom levels above the requested tile it came from; this is
     * an offset, not an absolute zoom. getDrawable() is null when no ancestor image was produced.
     */
    class TileResult {

        private final Drawable drawable;
        private final int zoom;

        public TileResult(Drawable drawable, int zoom) {
            this.drawable = drawable;
            this.zoom = zoom;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getZoom() {
            return zoom;
        }
    }

    /**
     * Crops the ancestor maxUpperZoom levels up and scales it to 256×256. If that ancestor is
     * missing or decoding throws, the next level up is tried. At three levels up the search stops
     * and returns a null drawable.
     */
    private TileResult findOverZoomTile(TileCoordinate tile, int maxUpperZoom) {
        Tile parentTile = null;

        if (maxUpperZoom >= 3) {
            // considering max upper zoom of 3 standard zoom levels above current zoom level requested.
            return new TileResult(null, maxUpperZoom);
        }

        int currentZoom = tile.getZoom();
        int parentZoom = currentZoom - maxUpperZoom;
        int zoomDiff = Math.abs(currentZoom - parentZoom);
        // This is the side length, in ancestor pixels, of this tile's area: 128 one level up and
        // 64 two levels up. Example: tile x=5, y=3 with offset 1 uses parent (2, 1) and source
        // rect (128,128)-(256,256).
        int parentTileDimensionInChildTile = 256 >> zoomDiff;

        TileCoordinate parentCoordinate = new TileCoordinate(parentZoom,
                tile.getX() >> zoomDiff, tile.getY() >> zoomDiff);
        try {
            parentTile = super.getTile(parentCoordinate.getX(), parentCoordinate.getY(), parentCoordinate.getZoom());
            if (parentTile != TileProvider.NO_TILE) {
                Drawable parentDrawable = new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeByteArray(parentTile.data, 0, parentTile.data.length));
                Bitmap tileBitmap;

                Rect srcRect = new Rect();
                Rect dstRect = new Rect();
                int xUpperLeft = (tile.getX() % (1 << zoomDiff))
                        * parentTileDimensionInChildTile;
                int yUpperLeft = (tile.getY() % (1 << zoomDiff))
                        * parentTileDimensionInChildTile;
                srcRect.set(xUpperLeft,
                        yUpperLeft,
                        xUpperLeft + parentTileDimensionInChildTile,
                        yUpperLeft + parentTileDimensionInChildTile);
                dstRect.set(0, 0, 256, 256);
                tileBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tileBitmap);
                canvas.drawBitmap(((BitmapDrawable) parentDrawable).getBitmap(),
                        srcRect, dstRect, null);

                // A crop with a transparent corner is layered over the next ancestor, so gaps in
                // the parent are filled from the grandparent.
                if (hasTransparentCorner(tileBitmap)) {
                    return compositeWithParent(tile, tileBitmap, maxUpperZoom + 1);
                } else {
                    return new TileResult(new BitmapDrawable(context.getResources(), tileBitmap), maxUpperZoom);
                }
            }
        } catch (Throwable e) {
            // The failure is recorded and control falls through to try the next level up.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (maxUpperZoom < 3) {
            TileResult result = findOverZoomTile(tile, maxUpperZoom + 1);
            return new TileResult(result.getDrawable(), result.getZoom());
        } else {
            return new TileResult(null, maxUpperZoom);
        }
    }

    /**
     * Tiles outside the bounds return NO_TILE at once. A stored tile is redrawn into a 256×256
     * ARGB bitmap so its corners can be sampled, and missing data goes straight to the ancestor
     * search starting one level up. Only replaced tiles are re-encoded as lossless PNG; otherwise
     * the stored bytes are returned as they are. An exception leaves whichever tile was last
     * assigned.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        TileCoordinate coordinate = new TileCoordinate(zoom, x, y);
        Tile tile = TileProvider.NO_TILE;
        if (isInCoverage(coordinate)) {
            try {
                Bitmap bitmap;
                Canvas canvas;
                Drawable drawable;
                tile = super.getTile(x, y, zoom);
                if (tile.data != null) {
                    drawable = new BitmapDrawable(context.getResources(),
                            BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length));
                    bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    if (hasTransparentCorner(bitmap)) {
                        int maxUpperZoom = 1;
                        TileResult result = compositeWithParent(coordinate, bitmap, maxUpperZoom);
                        drawable = result.getDrawable();
                        if (drawable != null) {
                            Bitmap compositeTile = ((BitmapDrawable) drawable).getBitmap();
                            canvas = new Canvas(compositeTile);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            compositeTile.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            tile = new Tile(256, 256, bos.toByteArray());
                        }
                    }
                } else {
                    TileResult result = findOverZoomTile(coordinate, 1);
                    drawable = result.getDrawable();
                    if (drawable != null) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                        canvas = new Canvas(bitmap);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        tile = new Tile(256, 256, bos.toByteArray());
                    }
                }
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return tile;
    }
}
