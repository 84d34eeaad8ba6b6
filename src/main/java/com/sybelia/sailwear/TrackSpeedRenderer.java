/*
 * Draws a range of a track on a Google map as polylines coloured by speed in five bands, relative
 * to the range's maximum speed. setRange recomputes that maximum and builds polyline options,
 * which wait in pendingOptions until addToMap puts them on the map in place of the earlier lines.
 * setVisibleEndIndex then reveals lines only up to a point index, using an extra active polyline
 * for the line that is partly revealed, and setVisible toggles all of them. A legend built from
 * the same colours labels zero, half and full maximum speed.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.Track;
import com.sybelia.sailwearlibrary.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public class TrackSpeedRenderer {

    /**
     * Options built by setRange but not yet added; null once they are added or when the range is
     * too short.
     */
    private List<PolylineOptions> pendingOptions = null;
    private List<Polyline> polylines = null;
    /**
     * Extra line that shows the leading part of the one polyline cut by visibleEndIndex; it is
     * created hidden in addToMap.
     */
    private Polyline activePolyline = null;
    private Track track;
    private int startIndex;
    private int endIndex;
    /**
     * Compared in updateVisibility with point offsets counted from the first point of the range.
     */
    private int visibleEndIndex = 0;
    private float maxSpeed;
    private boolean visible = true;
    private static final int SPEED_COLOR_1 = Color.rgb(26, 150, 65);
    private static final int SPEED_COLOR_2 = Color.rgb(166, 217, 106);
    private static final int SPEED_COLOR_3 = Color.rgb(255, 255, 191);
    private static final int SPEED_COLOR_4 = Color.rgb(253, 174, 97);
    private static final int SPEED_COLOR_5 =  Color.rgb(215, 25, 28);
    private static final int SPEED_COLORS[] = {SPEED_COLOR_1, SPEED_COLOR_2, SPEED_COLOR_3, SPEED_COLOR_4,
        SPEED_COLOR_5};

    TrackSpeedRenderer(Track track) {
        this.track = track;
    }

    private void updateMaxSpeed() {
        maxSpeed = track.maxSpeed(startIndex, endIndex);
    }

    /**
     * Walks the lines in order, with size as the offset of each line's first point; consecutive
     * lines share an end point, so each line adds its point count minus one. Lines ending at or
     * before visibleEndIndex follow visible, lines starting after it are hidden, and the line
     * crossing it is hidden while activePolyline copies its colour and its points up to the index.
     * Example: lines of 4 and 3 points start at offsets 0 and 3; with visibleEndIndex 4 the first
     * is shown, and the second ends at 5, so its first 3 - (5 - 4) = 2 points go to
     * activePolyline.
     */
    private void updateVisibility() {
        boolean hasActiveLine = false;
        if (polylines != null) {
            int size = 0;
            for (Polyline polyline : polylines) {
                if (size <= visibleEndIndex) {
                    int endTrackIndex = size + polyline.getPoints().size() - 1;
                    if (endTrackIndex <= visibleEndIndex) {
                        if (polyline.isVisible() != visible) {
                            polyline.setVisible(visible);
                        }
                    } else {
                        polyline.setVisible(false);
                        if (visible) {
                            hasActiveLine = true;
                            activePolyline.setColor(polyline.getColor());
                            List<LatLng> visiblePoints = polyline.getPoints();
                            visiblePoints = visiblePoints.subList(0, polyline.getPoints().size() -
                                    (endTrackIndex - visibleEndIndex));
                            activePolyline.setPoints(visiblePoints);
                            if (!activePolyline.isVisible()) {
                                activePolyline.setVisible(true);
                            }
                        }
                    }
                } else {
                    if (polyline.isVisible()) {
                        polyline.setVisible(false);
                    }
                }
                size += (polyline.getPoints().size() - 1);
            }

            // No line crosses the index, or visible is false, so the partial line is hidden.
            if (!hasActiveLine && activePolyline.isVisible()) {
                activePolyline.setVisible(false);
            }
        }
    }

    private PolylineOptions createPolylineOptions() {
        return new PolylineOptions().width(5.0f).zIndex(0.1f).visible(visible);
    }

    /**
     * Divides speed by maxSpeed and picks the first band whose upper bound, a multiple of 1/5, is
     * not below the result; with maxSpeed 10, speed 4.5 gives 0.45, which is above 0.4 and within
     * 0.6, so the third colour. A zero maxSpeed returns the first colour, and a speed above the
     * maximum also falls through to the first colour.
     */
    private int speedToColor(float speed) {
        int index = 0;
        int color = SPEED_COLORS[index];
        if (maxSpeed == 0.0f) {
            return color;
        }

        float normalizedSpeed = speed / maxSpeed;
        float normalizedIndexInterval = 1.0f / SPEED_COLORS.length;
        for (index = 0; index < SPEED_COLORS.length; index ++) {
            if (normalizedSpeed <= (index + 1) * normalizedIndexInterval) {
                color = SPEED_COLORS[index];
                break;
            }
        }
        return color;
    }

    private List<PolylineOptions> buildPolylines() {
        List<TrackPoint> trackPoints = track.getTrackPoints();

        List<PolylineOptions> polylineOptionsList = new ArrayList<PolylineOptions>();
        // Fewer than three points gives null; addToMap then does nothing, and setRange has taken
        // the lines of the earlier range off the map.
        if (endIndex - startIndex < 2) return null;
        PolylineOptions polylineOptions = null;

        TrackPoint prevTP = trackPoints.get(startIndex);
        // loop through all segments and start a new line every time
        // the speed change to a new color range
        for (int i = startIndex + 1; i <= endIndex; i++) {
            TrackPoint tp = trackPoints.get(i);
            // A new line starts when both points carry a speed and their bands differ; it begins
            // at the previous point, so lines join without a gap, and it takes tp's colour.
            if (tp.hasSpeed() && prevTP.hasSpeed() && speedToColor(tp.getSpeed()) != speedToColor(prevTP.getSpeed())) {
                if (polylineOptions != null) {
                    polylineOptionsList.add(polylineOptions);
                }
                polylineOptions = createPolylineOptions();
                polylineOptions.add(new LatLng(prevTP.getLatitude(), prevTP.getLongitude()));
                polylineOptions.add(new LatLng(tp.getLatitude(), tp.getLongitude()));
                polylineOptions.color(speedToColor(tp.getSpeed()));
            } else {
                // Points without a speed extend the current line; a first line with no band change
                // takes tp's colour.
                if (polylineOptions == null) {
                    polylineOptions = createPolylineOptions();
                    polylineOptions.color(speedToColor(tp.getSpeed()));
                    polylineOptions.add(new LatLng(prevTP.getLatitude(), prevTP.getLongitude()));
                }
                polylineOptions.add(new LatLng(tp.getLatitude(), tp.getLongitude()));
            }
            prevTP = tp;
        }

        // The line still in progress is added only here, after the loop.
        if (polylineOptions != null) polylineOptionsList.add(polylineOptions);

        return polylineOptionsList;
    }

    public void addToMap(GoogleMap map) {

        // With no pending options, after a repeat call or a range that is too short, the map is
        // left as it is.
        if (pendingOptions != null) {
            removeFromMap();

            // The active line is seeded from the first options only so that it exists;
            // updateVisibility replaces its points and colour.
            activePolyline = map.addPolyline(pendingOptions.get(0));
            activePolyline.setVisible(false);
            polylines = new ArrayList<Polyline>();
            for (PolylineOptions polylineOptions: pendingOptions) {
                polylines.add(map.addPolyline(polylineOptions));
            }
            pendingOptions = null;
            updateVisibility();
        }
    }


    public int getEndIndex() {
        return endIndex;
    }

    public ViewGroup createLegend(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        TextView label;
        int numberWidth = 0;
        for (int i = 0; i < SPEED_COLORS.length; i++) {
            label = new TextView(context);
            label.setBackgroundColor(SPEED_COLORS[i]);
            label.setTextColor(Color.BLACK);

            // The first, middle and last cells get text and their own width, showing zero, half
            // and full maximum speed; the other cells stay empty at the width of the zero label,
            // which is measured here on the first pass.
            if (i == 0) {
                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) (1.0 / SPEED_COLORS.length)));
                label.setText(CoordinateFormatter.formatSpeed(0.0));
                label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                numberWidth = label.getMeasuredWidth();
            } else if (i == SPEED_COLORS.length - 1) {
                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) (1.0 / SPEED_COLORS.length)));
                label.setText(CoordinateFormatter.formatSpeed(maxSpeed));
            } else if (SPEED_COLORS.length % 2 > 0 && i == SPEED_COLORS.length / 2) {
                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) (1.0 / SPEED_COLORS.length)));
                label.setText(CoordinateFormatter.formatSpeed(maxSpeed/2));
            } else {
                label.setLayoutParams(new LinearLayout.LayoutParams(numberWidth, LinearLayout.LayoutParams.MATCH_PARENT, (float) (1.0 / SPEED_COLORS.length)));
            }

            layout.addView(label);
        }

        return layout;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setRange(int start, int end) {
        // An unchanged range keeps the current lines and any pending options.
        if (start != startIndex || end != endIndex) {
            startIndex = start;
            endIndex = end;
            updateMaxSpeed();
            pendingOptions = buildPolylines();
            if (pendingOptions == null) removeFromMap();
        }
    }


    public void removeFromMap() {
        if (polylines != null) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            polylines = null;
        }
        if (activePolyline != null) {
            activePolyline.remove();
            activePolyline = null;
        }
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            updateVisibility();
        }
    }

    public void setVisibleEndIndex(int visibleEndIndex) {

        if (this.visibleEndIndex != visibleEndIndex) {
            this.visibleEndIndex = visibleEndIndex;
            updateVisibility();
        }
    }
}
