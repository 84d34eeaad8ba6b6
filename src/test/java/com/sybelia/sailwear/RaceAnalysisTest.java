/*
 * Tests the race list, playback and playback filter screens on races that saveRace writes to the
 * app's "races" directory. Each race is built from a known track, so the expected values follow
 * from its numbers. Point i lies i minutes after T0 and, except in the steady race, has speed i,
 * so a track index equals both its minute and its speed. Private fields of the activities are read
 * by reflection to check the player and the map.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.sybelia.sailwearlibrary.Race;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.Track;
import com.sybelia.sailwearlibrary.TrackPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaceAnalysisTest {

    /**
     * A fixed base time in milliseconds; every point, start and finish time is an offset from it,
     * so the expected indices do not depend on the clock.
     */
    static final long T0 = 1_600_000_000_000L;
    private SailWearPhoneApplication app;

    @Before
    public void setUp() {
        app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        TestSupport.idle();
    }

    /** A race of 21 points a minute apart, sailing north ever faster, started at minute 5. */
    private File saveRace(long startTime, String course) throws Exception {
        List<TrackPoint> points = new ArrayList<>();
        // Running i from 0 to 20 inclusive gives 21 points, 100 apart in the second argument
        // passed to RaceTest.fix and 60 000 ms apart in time.
        for (int i = 0; i <= 20; i++) {
            Location l = RaceTest.fix(0, i * 100, T0 + i * 60_000L);
            // The course name "Steady" gives every point speed 10; any other name gives point i
            // speed i, from 0 to 20.
            l.setSpeed(course.equals("Steady") ? 10 : i);
            points.add(new TrackPoint(l));
        }
        Race race = new Race(new Route(course, new ArrayList<>(Collections.singletonList(new RouteWaypoint("A", 50.1, -1.0)))),
                new Track("t", points));
        // Race mode starts at the first point and the finish is the last point's time, T0 + 20
        // min, so only startTime differs between races.
        race.setRaceModeStartTime(T0);
        race.setStartTime(startTime);
        race.setFinishTime(T0 + 20 * 60_000L);
        RaceFileUtils.saveRace(app, race);
        File dir = app.getDir("races", 0);
        // The saved file is found by a name that begins with the start time and an underscore, and
        // the first match is returned, so each race in a test gets its own start time.
        for (File f : dir.listFiles()) if (f.getName().startsWith(startTime + "_")) return f;
        throw new AssertionError("not saved");
    }

    private static TrackPlayer player(RacePlaybackActivity activity) throws Exception {
        // Reads the private player field, so renaming that field in RacePlaybackActivity breaks
        // these tests.
        java.lang.reflect.Field field = RacePlaybackActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        return (TrackPlayer) field.get(activity);
    }

    @Test
    public void savedRacesAreListedNewestFirstAndDeleted() throws Exception {
        // These races start at minutes 5 and 15; the later start must come first in the list.
        saveRace(T0 + 300_000, "Older");
        saveRace(T0 + 900_000, "Newer");
        ChooseRaceActivity activity = Robolectric.buildActivity(ChooseRaceActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.race_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(((File) list.getAdapter().getItem(0)).getName().contains("Newer"));

        // Position 1 is the older race, and the playback intent must carry its path under
        // "RacePath".
        list.performItemClick(null, 1, 0);
        Intent playback = shadowOf(activity).getNextStartedActivity();
        assertEquals(RacePlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertTrue(playback.getStringExtra("RacePath").contains("Older"));

        // A long-press on item 0, the newer race, starts action mode. The callback and the mode
        // are then read by reflection so the delete item can be clicked without a real menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        java.lang.reflect.Field callback = ChooseRaceActivity.class.getDeclaredField("actionModeCallback");
        callback.setAccessible(true);
        java.lang.reflect.Field mode = ChooseRaceActivity.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((android.view.ActionMode.Callback) callback.get(activity)).onActionItemClicked(
                (android.view.ActionMode) mode.get(activity), new RoboMenuItem(R.id.menu_delete));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the newer race from both the list and the directory, leaving only the
        // older file.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, app.getDir("races", 0).listFiles().length);
        assertTrue(app.getDir("races", 0).listFiles()[0].getName().contains("Older"));
    }

    @Test
    public void playbackDrawsSpeedColoursAndPlaysToTheEnd() throws Exception {
        File file = saveRace(T0 + 300_000, "Course");
        ActivityController<RacePlaybackActivity> controller = Robolectric.buildActivity(RacePlaybackActivity.class,
                new Intent(app, RacePlaybackActivity.class).putExtra("RacePath", file.getPath())).setup();
        RacePlaybackActivity activity = controller.get();
        TestSupport.idle();
        java.lang.reflect.Field mapField = RacePlaybackActivity.class.getDeclaredField("map");
        mapField.setAccessible(true);
        GoogleMap map = (GoogleMap) mapField.get(activity);
        // Speeds rise from 0 to 20, so the track runs through all five colours, slowest first.
        List<Integer> colours = new ArrayList<>();
        // The first polyline is left out; the rest are the speed segments whose colours are
        // checked.
        for (Polyline line : map.polylines.subList(1, map.polylines.size())) colours.add(line.getColor());
        assertEquals(5, new HashSet<>(colours).size());
        assertEquals(android.graphics.Color.rgb(26, 150, 65), (int) colours.get(0));
        assertEquals(android.graphics.Color.rgb(215, 25, 28), (int) colours.get(colours.size() - 1));

        // Playback starts at index 0. Two forward presses and five seconds of looper time must
        // move it forward, with the first marker at the current point's position.
        assertEquals(0, player(activity).getPosition());
        activity.onPlayForward(null);
        activity.onPlayForward(null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int moved = player(activity).getPosition();
        assertTrue(moved > 0);
        assertEquals(map.markers.get(0).getPosition(), player(activity).points.get(moved).getLatLng());
        // A further minute of looper time must reach the end and stop playback; reverse then has
        // to move back below index 20 within two seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(player(activity).isAtEnd());
        assertFalse(player(activity).playing);
        activity.onPlayReverse(null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player(activity).getPosition() < 20);

        // Recreation keeps the race in its fragment.
        controller.recreate();
        // After recreation, the new activity's player still ends at index 20, the last of the 21
        // points.
        assertEquals(20, player(controller.get()).endIndex);

        // A race sailed at one speed is one line in the fastest colour.
        RacePlaybackActivity steady = Robolectric.buildActivity(RacePlaybackActivity.class, new Intent(app,
                RacePlaybackActivity.class).putExtra("RacePath", saveRace(T0 + 600_000, "Steady").getPath())).setup().get();
        TestSupport.idle();
        GoogleMap steadyMap = (GoogleMap) mapField.get(steady);
        assertEquals(android.graphics.Color.rgb(215, 25, 28), steadyMap.polylines.get(steadyMap.polylines.size() - 1).getColor());
    }

    @Test
    public void filterScreenNarrowsTheRangeAndRefusesAnEmptyFilter() throws Exception {
        File file = saveRace(T0 + 300_000, "Course");
        RacePlaybackActivity playback = Robolectric.buildActivity(RacePlaybackActivity.class,
                new Intent(app, RacePlaybackActivity.class).putExtra("RacePath", file.getPath())).setup().get();
        playback.onFilters(null);
        Intent toFilters = shadowOf(playback).getNextStartedActivity();
        RacePlaybackFilterActivity filter = Robolectric.buildActivity(RacePlaybackFilterActivity.class, toFilters).setup().get();
        ((EditText) filter.findViewById(R.id.pre_race_filter_time)).setText("");
        filter.onOk(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(filter.isFinishing());

        // Two minutes before the race's start, and three minutes before the end of the recording.
        ((EditText) filter.findViewById(R.id.pre_race_filter_time)).setText("2");
        ((android.widget.Spinner) filter.findViewById(R.id.pre_race_unit_spinner)).setSelection(1);
        ((android.widget.Spinner) filter.findViewById(R.id.pre_race_ba_spinner)).setSelection(0);
        ((android.widget.Spinner) filter.findViewById(R.id.pre_race_baseline_spinner)).setSelection(0);
        ((EditText) filter.findViewById(R.id.post_race_filter_time)).setText("180");
        ((android.widget.Spinner) filter.findViewById(R.id.post_race_unit_spinner)).setSelection(0);
        filter.onOk(null);
        Intent result = shadowOf(filter).getResultIntent();
        // Hands the filter's result back to the playback activity as if the filter screen had
        // returned it.
        shadowOf(playback).receiveResult(toFilters, Activity.RESULT_OK, result);
        TimeFilter[] filters = new TimeFilter[2];
        android.os.Parcelable[] got = result.getParcelableArrayExtra("Filters");
        for (int i = 0; i < 2; i++) filters[i] = (TimeFilter) got[i];
        Race race = RaceFileUtils.loadRace(file.getPath());
        // The race starts at minute 5, and two minutes before that is minute 3, which is index 3.
        // The recording ends at minute 20, and three minutes before that is minute 17, which is
        // index 17. The player must take both bounds and start at 3.
        assertEquals(3, filters[0].getFilteredTrackIndex(race));
        assertEquals(17, filters[1].getFilteredTrackIndex(race));
        assertEquals(3, player(playback).startIndex);
        assertEquals(17, player(playback).endIndex);
        assertEquals(3, player(playback).getPosition());
        // The legend's top speed is the narrowed part's, as its colours are.
        android.view.ViewGroup legend = (android.view.ViewGroup) ((android.view.ViewGroup) playback.findViewById(R.id.playback_legend)).getChildAt(0);
        // Within indices 3 to 17 the fastest point is index 17 with speed 17, so the legend's last
        // label must show formatSpeed(17).
        assertEquals(com.sybelia.sailwearlibrary.CoordinateFormatter.formatSpeed(17),
                ((android.widget.TextView) legend.getChildAt(legend.getChildCount() - 1)).getText().toString());
        assertNotEquals(0, filters[0].getMillis());
    }
}
