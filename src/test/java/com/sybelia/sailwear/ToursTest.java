/*
 * Runs the three tours that TourListActivity offers. Each test picks a row, builds the tour
 * activity from the captured intent and taps every step overlay until the activity finishes, then
 * checks how many steps there were and their titles. The start-line tour runs as its own activity,
 * and its result is passed back by hand to the race tour, which then shows its remaining steps.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.sailwear.tour.RaceTourActivity;
import com.sybelia.sailwear.tour.SetStartLineTourActivity;
import com.sybelia.sailwear.tour.TourListActivity;
import com.sybelia.sailwear.tour.WearTourActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    private TourListActivity list;

    @Before
    public void setUp() {
        // Gives the app a real install time in place of Robolectric's 0.
        TestSupport.setInstallTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
        list = Robolectric.buildActivity(TourListActivity.class).setup().get();
    }

    private Intent pick(int row) {
        ListView tours = list.findViewById(R.id.tour_list);
        // Every test depends on exactly three rows: 0 is the race tour, 1 the start-line tour and
        // 2 the watch tour.
        assertEquals(3, tours.getAdapter().getCount());
        // A null view is enough here. The activity that the click starts is captured by the shadow
        // and is not launched.
        tours.performItemClick(null, row, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    /** The shade of the step on screen: the last child of the content view, put there by the tour. */
    private static View step(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the tour adds its overlay last. If only the screen's layout is present, this
        // returns the layout itself.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static String title(View step) {
        View view = step;
        while (view instanceof ViewGroup) view = ((ViewGroup) view).getChildAt(0);
        return ((TextView) view).getText().toString();
    }

    /** Taps each step until the tour ends; returns the titles shown. */
    private static List<String> tapThrough(Activity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view starts with one child, the screen's own layout, so any further child is
        // a tour step.
        int screenChildren = 1;
        // Stops when the activity finishes, when no overlay is left, or after 30 taps, so a tour
        // that never ends cannot loop forever.
        for (int i = 0; i < 30 && !activity.isFinishing() && content.getChildCount() > screenChildren; i++) {
            View step = step(activity);
            titles.add(title(step));
            step.performClick();
            // Runs whatever the tap posted to the main thread before the next step is read.
            TestSupport.idle();
        }
        return titles;
    }

    @Test
    public void raceScreenTourRunsItsTwelveSteps() {
        Intent intent = pick(0);
        assertEquals(RaceTourActivity.class.getName(), intent.getComponent().getClassName());
        RaceTourActivity tour = Robolectric.buildActivity(RaceTourActivity.class, intent).setup().get();
        // Drains work posted during setup so that it has run before the first step is read.
        TestSupport.idle();
        List<String> titles = tapThrough(tour);
        assertEquals(12, titles.size());
        assertEquals(tour.getString(R.string.tour_race_intro_title), titles.get(0));
        assertEquals(tour.getString(R.string.tour_race_layline_title), titles.get(11));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void startLineTourHandsItsResultToTheRaceScreenPart() {
        Intent intent = pick(1);
        // Row 1 opens the race tour too, marked with the StartlinePremium flag.
        assertTrue(intent.getBooleanExtra("StartlinePremium", false));
        ActivityController<RaceTourActivity> controller = Robolectric.buildActivity(RaceTourActivity.class, intent).setup();
        RaceTourActivity tour = controller.get();
        TestSupport.idle();
        // With that flag, the race tour starts the start-line tour itself. The test builds that
        // activity from the captured intent.
        Intent setLine = shadowOf(tour).getNextStartedActivity();
        assertEquals(SetStartLineTourActivity.class.getName(), setLine.getComponent().getClassName());
        SetStartLineTourActivity lineTour = Robolectric.buildActivity(SetStartLineTourActivity.class, setLine).setup().get();
        TestSupport.idle();
        assertEquals(5, tapThrough(lineTour).size());
        assertEquals(Activity.RESULT_OK, shadowOf(lineTour).getResultCode());

        // Robolectric does not carry results between these activities, so the line tour's result
        // intent is delivered to the race tour by hand.
        shadowOf(tour).receiveResult(setLine, Activity.RESULT_OK, shadowOf(lineTour).getResultIntent());
        TestSupport.idle();
        List<String> titles = tapThrough(tour);
        // Once the line tour returns, nine race steps follow, and the last one is the start/finish
        // step.
        assertEquals(9, titles.size());
        assertEquals(tour.getString(R.string.tour_race_start_finish_title), titles.get(8));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void watchTourRunsItsFiveSteps() {
        Intent intent = pick(2);
        WearTourActivity tour = Robolectric.buildActivity(WearTourActivity.class, intent).setup().get();
        TestSupport.idle();
        List<String> titles = tapThrough(tour);
        assertEquals(5, titles.size());
        assertEquals(tour.getString(R.string.tour_wear_timer_title), titles.get(4));
        // The countdown view is visible after the watch tour ends.
        assertEquals(View.VISIBLE, tour.findViewById(R.id.countdown).getVisibility());
        assertTrue(tour.isFinishing());
    }
}
