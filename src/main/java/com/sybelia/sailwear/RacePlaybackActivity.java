/*
 * Connects a loaded Track to the speed renderer on the map, a TrackPlayer that steps through
 * positions, and the position text. onCreate loads or reuses the race, restores the filters and
 * calls applyFilters, which clamps the filter indices, rebuilds the legend and creates a new
 * player. The map arrives later through onMapReady, which adds the renderer and the boat marker.
 * Every player step goes through showPosition, which moves the boat and the renderer's visible end
 * together.
 */
package com.sybelia.sailwear;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sybelia.sailwear.map_tiles.SailwareMapFragment;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.Race;
import com.sybelia.sailwearlibrary.Track;
import com.sybelia.sailwearlibrary.TrackPoint;

/**
 * Plays back a saved race ("RacePath"): the track drawn on the map in the colours of its speeds,
 * with their legend, and the boat at the playback position. The two filters from
 * RacePlaybackFilterActivity narrow the shown part of the track. The race is kept in a
 * RaceFragment, so it is not read again when the screen is recreated.
 */
public class RacePlaybackActivity extends AppCompatActivity implements OnMapReadyCallback {

    private RaceFragment raceFragment;
    private TrackSpeedRenderer renderer;
    private TrackPlayer player;
    private GoogleMap map;
    private Marker boat;
    private TextView positionText;
    /**
     * Both filters start with an offset of zero, one from the track start and one from the finish,
     * so by default the whole track is shown. Index 0 is always the start filter and index 1 the
     * end filter.
     */
    private TimeFilter[] filters = {new TimeFilter(0, TimeFilter.Baseline.TRACK_START),
            new TimeFilter(0, TimeFilter.Baseline.TRACK_FINISH)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_playback);
        positionText = findViewById(R.id.playback_position);

        FragmentManager fm = getSupportFragmentManager();
        raceFragment = (RaceFragment) fm.findFragmentByTag("RaceFragment");
        if (raceFragment == null) {
            raceFragment = new RaceFragment();
            // commitNow adds the fragment at once instead of queueing the transaction.
            fm.beginTransaction().add(raceFragment, "RaceFragment").commitNow();
        }
        String path = getIntent().getStringExtra("RacePath");
        // The intent must carry RacePath, since equals is called on it. The race is read only when
        // the fragment holds none or holds a different path.
        if (raceFragment.getRace() == null || !path.equals(raceFragment.getName())) {
            raceFragment.setRace(RaceFileUtils.loadRace(path));
            raceFragment.setName(path);
        }
        if (savedInstanceState != null) {
            setFilters(savedInstanceState.getParcelableArray("Filters"));
        }
        // The renderer is created before applyFilters, which sets its range and legend.
        renderer = new TrackSpeedRenderer(getTrack());
        applyFilters();

        SailwareMapFragment mapFragment = (SailwareMapFragment) fm.findFragmentById(R.id.map);
        // While map is null, applyFilters skips the map work, and onMapReady does it once the map
        // is ready.
        mapFragment.getMapAsync(this);
    }

    private Track getTrack() {
        return raceFragment.getRace().getTrack();
    }

    private void setFilters(Parcelable[] parcelables) {
        for (int i = 0; i < filters.length; i++) {
            filters[i] = (TimeFilter) parcelables[i];
        }
    }

    /**
     * Narrows the track to the filters' range, shows the legend of its speeds and starts the
     * player at its start.
     */
    private void applyFilters() {
        Race race = raceFragment.getRace();
        int last = getTrack().size() - 1;
        // Both ends are clamped into 0..last, and end is never before start. With 100 points (last
        // 99), a start index of 120 becomes 99, and an end index of 50 with a start of 60 becomes
        // 60.
        int start = Math.max(0, Math.min(last, filters[0].getFilteredTrackIndex(race)));
        int end = Math.max(start, Math.min(last, filters[1].getFilteredTrackIndex(race)));
        if (player != null) {
            // The old player is paused before it is replaced, so it is left stopped rather than
            // playing.
            player.performAction(TrackPlayer.PlaybackAction.PAUSE);
        }
        renderer.setRange(start, end);
        ViewGroup legend = findViewById(R.id.playback_legend);
        // The legend is cleared first, so filtering again replaces it instead of adding a second
        // one.
        legend.removeAllViews();
        legend.addView(renderer.createLegend(this));
        // A new player covers start..end and begins at start. Its position changes go straight to
        // showPosition.
        player = new TrackPlayer(getTrack(), start, end, start) {
            @Override
            public void onPositionChanged(int position) {
                showPosition(position);
            }
        };
        if (map != null) {
            renderer.addToMap(map);
            showRange();
        }
        showPosition(start);
    }

    private void showPosition(int position) {
        TrackPoint point = getTrack().getTrackPoints().get(position);
        // The renderer counts from the start of its range: position 40 with a start of 30 gives a
        // visible end of 10.
        renderer.setVisibleEndIndex(position - renderer.getStartIndex());
        if (boat != null) {
            boat.setPosition(point.getLatLng());
            boat.setRotation(point.getBearing());
        }
        positionText.setText(DateUtils.formatDateTime(this, point.getTime(),
                DateUtils.FORMAT_SHOW_TIME) + "  " + CoordinateFormatter.formatSpeed(point.getSpeed()));
    }

    private void showRange() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The loop covers the renderer's range. Because start is kept at or before end, at least
        // one point is included, which build() needs.
        for (int i = renderer.getStartIndex(); i <= renderer.getEndIndex(); i++) {
            builder.include(getTrack().getTrackPoints().get(i).getLatLng());
        }
        // The 50 is the padding in pixels around the bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        renderer.addToMap(map);
        // A flat marker with a centred anchor turns the arrow about its middle as it rotates to
        // the bearing. The z-index keeps it drawn above the track.
        boat = map.addMarker(new MarkerOptions().position(getTrack().getTrackPoints().get(player.getPosition()).getLatLng())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nav_arrow)).anchor(0.5f, 0.5f).flat(true).zIndex(1.0f));
        showRange();
        // showPosition runs again now that boat exists, since earlier calls skipped the marker.
        showPosition(player.getPosition());
    }

    public void onPlayForward(View view) {
        player.performAction(TrackPlayer.PlaybackAction.FORWARD);
    }

    public void onPlayReverse(View view) {
        player.performAction(TrackPlayer.PlaybackAction.REVERSE);
    }

    public void onPause(View view) {
        player.performAction(TrackPlayer.PlaybackAction.PAUSE);
    }

    public void onJumpToStart(View view) {
        player.performAction(TrackPlayer.PlaybackAction.JUMP_TO_START);
    }

    public void onJumpToEnd(View view) {
        player.performAction(TrackPlayer.PlaybackAction.JUMP_TO_END);
    }

    public void onFilters(View view) {
        Intent intent = new Intent(this, RacePlaybackFilterActivity.class);
        intent.putExtra("Filters", filters);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or missing data leaves the current filters unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            setFilters(data.getParcelableArrayExtra("Filters"));
            applyFilters();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These are restored in onCreate before applyFilters runs.
        outState.putParcelableArray("Filters", filters);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is paused so it does not go on while the screen is not visible.
        player.performAction(TrackPlayer.PlaybackAction.PAUSE);
    }
}
