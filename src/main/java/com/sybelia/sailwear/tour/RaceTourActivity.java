/*
 * Plays a guided tooltip tour over the race screen, using a simulated boat at latitude and
 * longitude zero and a made-up start line and waypoints instead of live data. onCreate builds
 * these targets, binds the views and requests the map. If the intent carries the
 * "StartlinePremium" extra, it launches the start-line setup tour activity and plays the
 * start-race tour only when that activity returns OK. Otherwise it plays the general race tour
 * directly. Tour steps advance on overlay taps, and several taps change boatLocation, the timer or
 * currentTarget, then call updateTargetDisplay. updateTargetDisplay branches on the target type to
 * updateMarkRoute or updateStartLineRoute, which draw polylines and markers and return the bounds
 * that fitBounds applies once the map container has a size.
 */
package com.sybelia.sailwear.tour;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwear.CompassBitmap;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.SailwareMapFragment;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.GeoMath;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Target;
import com.sybelia.sailwearlibrary.Waypoint;
import com.sybelia.sailwearlibrary.views.LaylineView;
import com.sybelia.sailwearlibrary.views.StartLineView;
import com.sybelia.sailwearlibrary.views.TargetDescView;
import com.sybelia.sailwearlibrary.views.TargetView;
import com.sybelia.sailwearlibrary.views.VmcView;

import com.google.maps.android.SphericalUtil;

import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.TourGuide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map to onMapReady, which
 * then draws the first display.
 */
public class RaceTourActivity extends AppCompatActivity implements OnMapReadyCallback {


    /** The start line/race route target. */
    private Target startLineTarget, finishLineTarget, routeTarget, nextTarget;

    /** The target that is currently set as the "current" target. */
    private Target currentTarget;
    /** Simulated boat location for tour. */
    private Location boatLocation;
    /**
     * Null until onMapReady. Every drawing path checks it, so a call made before the map arrives
     * draws nothing.
     */
    private GoogleMap googleMap;
    /**
     * Set only in the first global-layout callback of setupMapView. fitBounds needs its pixel
     * width and height, so camera moves are skipped until it exists.
     */
    private View mapContainerView;


    /** Layline display view. */
    private LaylineView laylineView;

    /** Percent VMC view. */
    private VmcView vmcView;

    /** View to draw target heading & display *current* target. */
    private TargetView targetHeadingView;

    /** View to show the current target name. */
    private TargetDescView targetNameView;
    /**
     * Shows nextTarget for MARK and STARTLINE targets. updateTargetDisplay clears it on each call
     * before the branch refills it.
     */
    private TargetDescView nextTargetDescView;

    /**
     * This activity only ever sets the button text to fixed strings: "2:00" in onCreate and "3:00"
     * in a start-tour step.
     */
    private Button timerButton;
    /**
     * updateTargetDisplay shows startLayout for a STARTLINE target and hides markLayout, and does
     * the reverse for MARK and FINISHLINE targets.
     */
    private LinearLayout startLayout;
    private LinearLayout markLayout;
    /**
     * Receives the simulated countdown from tour steps, and the boat position and first mark from
     * updateStartLineRoute.
     */
    private StartLineView startLineView;

    /**
     * Used only to log tour start and completion events, and only while SailwearApp.isReady()
     * returns true.
     */
    private FirebaseAnalytics analytics;

    /** Boat heading geodesic. */
    private Polyline bearingLine = null;
    /** Heading marker icon. */
    private Marker headingMarker;
    /** Target geodesic. */
    private Polyline targetLine = null;
    /** Layline geodesic. */
    private Polyline laylineLine = null;
    /** Boat heading arrow marker. */
    private Marker navArrowMarker;
    /** Renderer for heading labels. */
    private CompassBitmap headingIconRenderer;

    /** Animations used by tutorial.    */
    private Animation fadeInAnimation,  fadeOutAnimation;

    /**
     * The guide that plays the built sequence. Overlay tap handlers call cleanUp on this field, so
     * it has to be assigned before any step can be tapped; each show method assigns it as its last
     * action.
     */
    private TourGuide tutorialSequence;


    /**
     * Both fades last 600 ms and keep their end alpha because of setFillAfter, so a faded-out
     * overlay stays invisible. onCreate must run this before either tour is built, because the
     * overlays read these fields when they are built.
     */
    private void initAnimations() {
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(600);
        fadeInAnimation.setFillAfter(true);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(600);
        fadeOutAnimation.setFillAfter(true);
    }


    /**
     * Removes the yellow target line and the magenta layline and nulls their fields, so that a
     * later mark route creates fresh polylines. bearingLine is kept because both route methods
     * reuse it.
     */
    private void clearRoutePolylines() {
        if(null != targetLine) {
            targetLine.remove();
            targetLine = null;
        }
        if(null != laylineLine) {
            laylineLine.remove();
            laylineLine = null;
        }
    }


    /**
     * The public method with a View parameter has the form Android uses for click handlers
     * declared in a layout. The body is empty, so taps on the matching race control do nothing
     * while the tour runs. The same holds for the four handlers below.
     */
    @SuppressWarnings("unused")
    public void prevTarget(View unused) {
        // No action during the tour
    }


    @SuppressWarnings("unused")
    public void nextTarget(View unused) {
        // No action during the tour
    }


    @SuppressWarnings("unused")
    public void onStopRace(View unused) {
        // No action during the tour
    }


    @SuppressWarnings("unused")
    public void onTimer(View unused) {
        // No action during the tour
    }


    @SuppressWarnings("unused")
    public void showPopup(View unused) {
        // No action during the tour
    }


    /**
     * Request code 1 is the value onActivityResult checks to choose between playing the start-race
     * tour and finishing.
     */
    private void openStartLineSetup() {
        Intent setupIntent = new Intent(this, SetStartLineTourActivity.class);
        startActivityForResult(setupIntent, 1);
    }


    /**
     * Builds the nine-step start-line tour. Several step handlers change the simulated boat, timer
     * or target before calling tutorialSequence.cleanUp(), so the screen already matches what the
     * following step describes. They run only after tutorialSequence is assigned at the end of
     * this method.
     */
    private void showStartRaceTutorial() {
        // Build the tour sequence
        TourGuide sequence1 = TourGuide.init(this);
        // The first step highlights the target description row. Its overlay colour has a zero
        // alpha byte, so the rest of the screen is not washed out for the opening step.
        ToolTip blurb1 = new ToolTip();
        blurb1.setTitle(getString(R.string.tour_race_start_race_screen_title));
        blurb1.setDescription(getString(R.string.tour_race_start_race_screen_desc));
        blurb1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sequence1 = sequence1.setToolTip(blurb1);

        Overlay target1 = new Overlay();
        target1.setBackgroundColor(Color.parseColor("#00ffffff"));
        target1.setEnterAnimation(fadeInAnimation);
        target1.setExitAnimation(fadeOutAnimation);
        target1.setStyle(Overlay.Style.RECTANGLE);
        target1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler reads the tutorialSequence field at tap time, not sequence1, because
                // all steps are played through that one shared guide.
                tutorialSequence.cleanUp();
            }
        });
        sequence1 = sequence1.setOverlay(target1);
        sequence1.playOn(findViewById(R.id.target_descs_layout));


        TourGuide sequence2 = TourGuide.init(this);
        ToolTip blurb2 = new ToolTip();
        blurb2.setTitle(getString(R.string.tour_race_start_name_title));
        blurb2.setDescription(getString(R.string.tour_race_start_name_desc));
        blurb2.setGravity(Gravity.BOTTOM);
        sequence2 = sequence2.setToolTip(blurb2);

        Overlay target2 = new Overlay();
        // An alpha of dd gives a mostly opaque white wash over everything except the highlighted
        // view, the target name block.
        target2.setBackgroundColor(Color.parseColor("#ddffffff"));
        target2.setEnterAnimation(fadeInAnimation);
        target2.setExitAnimation(fadeOutAnimation);
        target2.setStyle(Overlay.Style.RECTANGLE);
        target2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        sequence2 = sequence2.setOverlay(target2);
        sequence2.playOn(targetNameView);


        TourGuide sequence2a = TourGuide.init(this);
        ToolTip blurb2a = new ToolTip();
        blurb2a.setTitle(getString(R.string.tour_race_start_map_title));
        blurb2a.setDescription(getString(R.string.tour_race_start_map_desc));
        blurb2a.setGravity(Gravity.TOP);
        sequence2a = sequence2a.setToolTip(blurb2a);

        Overlay target2a = new Overlay();
        target2a.setBackgroundColor(Color.parseColor("#ddffffff"));
        target2a.setEnterAnimation(fadeInAnimation);
        target2a.setExitAnimation(fadeOutAnimation);
        target2a.setStyle(Overlay.Style.RECTANGLE);
        target2a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        sequence2a = sequence2a.setOverlay(target2a);
        // Highlights the map fragment's view, found by its layout id, so the tooltip sits above
        // the drawn start line and heading line.
        sequence2a.playOn(findViewById(R.id.map));


        TourGuide sequence3a = TourGuide.init(this);
        ToolTip blurb3a = new ToolTip();
        blurb3a.setTitle(getString(R.string.tour_race_start_no_timer_title));
        blurb3a.setDescription(getString(R.string.tour_race_start_no_timer_desc));
        blurb3a.setGravity(Gravity.TOP);
        sequence3a = sequence3a.setToolTip(blurb3a);

        Overlay target3a = new Overlay();
        target3a.setBackgroundColor(Color.parseColor("#ddffffff"));
        target3a.setEnterAnimation(fadeInAnimation);
        target3a.setExitAnimation(fadeOutAnimation);
        target3a.setStyle(Overlay.Style.RECTANGLE);
        target3a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping this step starts a simulated two-minute countdown (TimeUnit turns 2
                // minutes into 120000 ms) and redraws before the next step. The following
                // start-line steps therefore describe a running timer.
                startLineView.setTimeUntilStart(TimeUnit.MINUTES.toMillis(2));
                startLineView.setTimerRunning(true);
                updateTargetDisplay();

                tutorialSequence.cleanUp();
            }
        });
        sequence3a = sequence3a.setOverlay(target3a);
        sequence3a.playOn(startLineView);


        TourGuide sequence3b = TourGuide.init(this);
        ToolTip blurb3b = new ToolTip();
        blurb3b.setTitle(getString(R.string.tour_race_start_title));
        blurb3b.setDescription(getString(R.string.tour_race_start_desc));
        blurb3b.setGravity(Gravity.TOP);
        sequence3b = sequence3b.setToolTip(blurb3b);

        Overlay target3b = new Overlay();
        target3b.setBackgroundColor(Color.parseColor("#ddffffff"));
        target3b.setEnterAnimation(fadeInAnimation);
        target3b.setExitAnimation(fadeOutAnimation);
        target3b.setStyle(Overlay.Style.RECTANGLE);
        target3b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 45 + 270 = 315 degrees, a 90-degree turn to port from the initial 45-degree
                // heading. updateTargetDisplay then redraws the green heading line and the arrow
                // rotation for the new course.
                boatLocation.setBearing(45.0f + 270.0f);
                updateTargetDisplay();

                tutorialSequence.cleanUp();
            }
        });
        sequence3b = sequence3b.setOverlay(target3b);
        sequence3b.playOn(startLineView);


        TourGuide sequence3c = TourGuide.init(this);
        ToolTip blurb3c = new ToolTip();
        blurb3c.setTitle(getString(R.string.tour_race_start_off_title));
        blurb3c.setDescription(getString(R.string.tour_race_start_off_desc));
        blurb3c.setGravity(Gravity.TOP);
        sequence3c = sequence3c.setToolTip(blurb3c);

        Overlay target3c = new Overlay();
        target3c.setBackgroundColor(Color.parseColor("#ddffffff"));
        target3c.setEnterAnimation(fadeInAnimation);
        target3c.setExitAnimation(fadeOutAnimation);
        target3c.setStyle(Overlay.Style.RECTANGLE);
        target3c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label is a plain string and is not derived from the view's time, so
                // both are changed together: "3:00" on the button and 3 minutes, or 180000 ms, on
                // the view.
                timerButton.setText("3:00");
                startLineView.setTimeUntilStart(TimeUnit.MINUTES.toMillis(3));

                tutorialSequence.cleanUp();
            }
        });
        sequence3c = sequence3c.setOverlay(target3c);
        sequence3c.playOn(startLineView);


        TourGuide sequence3d = TourGuide.init(this);
        ToolTip blurb3d = new ToolTip();
        blurb3d.setTitle(getString(R.string.tour_race_start_off_close_title));
        blurb3d.setDescription(getString(R.string.tour_race_start_off_close_desc));
        blurb3d.setGravity(Gravity.TOP);
        sequence3d = sequence3d.setToolTip(blurb3d);

        Overlay target3d = new Overlay();
        target3d.setBackgroundColor(Color.parseColor("#ddffffff"));
        target3d.setEnterAnimation(fadeInAnimation);
        target3d.setExitAnimation(fadeOutAnimation);
        target3d.setStyle(Overlay.Style.RECTANGLE);
        target3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        sequence3d = sequence3d.setOverlay(target3d);
        sequence3d.playOn(startLineView);


        TourGuide sequence3e = TourGuide.init(this);
        ToolTip blurb3e = new ToolTip();
        blurb3e.setTitle(getString(R.string.tour_race_start_off_caveats_title));
        blurb3e.setDescription(getString(R.string.tour_race_start_off_caveats_desc));
        blurb3e.setGravity(Gravity.TOP);
        sequence3e = sequence3e.setToolTip(blurb3e);

        Overlay target3e = new Overlay();
        target3e.setBackgroundColor(Color.parseColor("#ddffffff"));
        target3e.setEnterAnimation(fadeInAnimation);
        target3e.setExitAnimation(fadeOutAnimation);
        target3e.setStyle(Overlay.Style.RECTANGLE);
        target3e.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to the finish-line target sends updateTargetDisplay down the
                // FINISHLINE branch. The mark layout replaces the start layout, and
                // updateMarkRoute draws the route to the nearer end of the same line.
                currentTarget = finishLineTarget;
                updateTargetDisplay();

                tutorialSequence.cleanUp();
            }
        });
        sequence3e = sequence3e.setOverlay(target3e);
        sequence3e.playOn(startLineView);


        TourGuide sequence4 = TourGuide.init(this);
        ToolTip blurb4 = new ToolTip();
        blurb4.setTitle(getString(R.string.tour_race_start_finish_title));
        blurb4.setDescription(getString(R.string.tour_race_start_finish_desc));
        blurb4.setGravity(Gravity.TOP | Gravity.RIGHT);
        sequence4 = sequence4.setToolTip(blurb4);

        Overlay target4 = new Overlay();
        target4.setBackgroundColor(Color.parseColor("#ddffffff"));
        target4.setEnterAnimation(fadeInAnimation);
        target4.setExitAnimation(fadeOutAnimation);
        target4.setStyle(Overlay.Style.RECTANGLE);
        target4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last step ends the tour and closes the activity. The completion event is
                // logged only when SailwearApp.isReady() is true.
                tutorialSequence.cleanUp();
                finish();
                if(SailwearApp.isReady()) {
                    analytics.logEvent("help_tour_start_complete", null);
                }
            }
        });
        sequence4 = sequence4.setOverlay(target4);
        sequence4.playOn(targetHeadingView);


        Sequence.SequenceBuilder builder = new Sequence.SequenceBuilder();
        // Steps play in the order of these arguments: the intro, the name and map steps, the five
        // 3a–3e start-line steps, then the finish step. That makes nine steps in all.
        builder.add(sequence1, sequence2, sequence2a, sequence3a, sequence3b, sequence3c, sequence3d, sequence3e, sequence4);


        // Default overlay for any step that sets none of its own. A tap on it only calls cleanUp,
        // with no change to the simulated state.
        Overlay scope = new Overlay();
        scope.setBackgroundColor(Color.parseColor("#ddffffff"));
        scope.setEnterAnimation(fadeInAnimation);
        scope.setExitAnimation(fadeOutAnimation);
        scope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        builder.setDefaultOverlay(scope);
        builder.setDefaultPointer(null);
        // Progress is tied to overlay taps, which is why each step's overlay carries a click
        // listener that calls cleanUp.
        builder.setContinueMethod(Sequence.ContinueMethod.OVERLAY_LISTENER);
        Sequence tourSequence = builder.build();

        // Assigned after every step listener has been created. This is safe because the listeners
        // read the field only when tapped, after playInSequence starts.
        tutorialSequence = TourGuide.init(this);
        tutorialSequence.playInSequence(tourSequence);

    }


    /**
     * Builds the twelve-step race tour for the route waypoint target. Only the last step changes
     * state, by finishing the activity. Steps 2, 3, 3a, 3b, 3c, 7 and 8 set no overlay, so the
     * builder's default scope overlay applies to them.
     */
    private void showRaceTutorial() {
        // Build the tour sequence
        TourGuide sequence1 = TourGuide.init(this);
        ToolTip blurb1 = new ToolTip();
        blurb1.setTitle(getString(R.string.tour_race_intro_title));
        blurb1.setDescription(getString(R.string.tour_race_intro_desc));
        blurb1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sequence1 = sequence1.setToolTip(blurb1);

        Overlay target1 = new Overlay();
        // As in the start tour, the intro overlay is fully transparent, so the whole screen stays
        // visible behind the first tooltip.
        target1.setBackgroundColor(Color.parseColor("#00ffffff"));
        target1.setEnterAnimation(fadeInAnimation);
        target1.setExitAnimation(fadeOutAnimation);
        target1.setStyle(Overlay.Style.RECTANGLE);
        target1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        sequence1 = sequence1.setOverlay(target1);
        sequence1.playOn( findViewById(R.id.target_descs_layout));


        TourGuide sequence2 = TourGuide.init(this);
        ToolTip blurb2 = new ToolTip();
        blurb2.setTitle(getString(R.string.tour_race_stop_title));
        blurb2.setDescription(getString(R.string.tour_race_stop_desc));
        blurb2.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        sequence2 = sequence2.setToolTip(blurb2);
        // This step has no overlay of its own, so it falls back to the default scope overlay,
        // whose tap also just calls cleanUp.
        sequence2.playOn(findViewById(R.id.route_button));


        TourGuide sequence3 = TourGuide.init(this);
        ToolTip blurb3 = new ToolTip();
        blurb3.setTitle(getString(R.string.tour_race_prev_title));
        blurb3.setDescription(getString(R.string.tour_race_prev_desc));
        blurb3.setGravity(Gravity.BOTTOM);
        sequence3 = sequence3.setToolTip(blurb3);
        sequence3.playOn(findViewById(R.id.prev_target_button));


        TourGuide sequence3a = TourGuide.init(this);
        ToolTip blurb3a = new ToolTip();
        blurb3a.setTitle(getString(R.string.tour_race_next_title));
        blurb3a.setDescription(getString(R.string.tour_race_next_desc));
        blurb3a.setGravity(Gravity.BOTTOM);
        sequence3a = sequence3a.setToolTip(blurb3a);
        sequence3a.playOn(findViewById(R.id.next_target_button));


        TourGuide sequence3b = TourGuide.init(this);
        ToolTip blurb3b = new ToolTip();
        blurb3b.setTitle(getString(R.string.tour_race_timer_title));
        blurb3b.setDescription(getString(R.string.tour_race_timer_desc));
        blurb3b.setGravity(Gravity.BOTTOM);
        sequence3b = sequence3b.setToolTip(blurb3b);
        sequence3b.playOn(timerButton);


        TourGuide sequence3c = TourGuide.init(this);
        ToolTip blurb3c = new ToolTip();
        blurb3c.setTitle(getString(R.string.tour_race_menu_title));
        blurb3c.setDescription(getString(R.string.tour_race_menu_desc));
        blurb3c.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        sequence3c = sequence3c.setToolTip(blurb3c);
        sequence3c.playOn(findViewById(R.id.popup_menu));


        TourGuide sequence4 = TourGuide.init(this);
        ToolTip blurb4 = new ToolTip();
        blurb4.setTitle(getString(R.string.tour_race_mark_title));
        blurb4.setDescription(getString(R.string.tour_race_mark_desc));
        blurb4.setGravity(Gravity.BOTTOM);
        sequence4 = sequence4.setToolTip(blurb4);

        Overlay target4 = new Overlay();
        target4.setBackgroundColor(Color.parseColor("#ddffffff"));
        target4.setEnterAnimation(fadeInAnimation);
        target4.setExitAnimation(fadeOutAnimation);
        target4.setStyle(Overlay.Style.RECTANGLE);
        target4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        sequence4 = sequence4.setOverlay(target4);
        // The highlighted name view shows currentTarget, which is routeTarget on this path because
        // onCreate selects it before calling this method.
        sequence4.playOn(targetNameView);


        TourGuide sequence5 = TourGuide.init(this);
        ToolTip blurb5 = new ToolTip();
        blurb5.setTitle(getString(R.string.tour_race_next_mark_title));
        blurb5.setDescription(getString(R.string.tour_race_next_mark_desc));
        blurb5.setGravity(Gravity.BOTTOM);
        sequence5 = sequence5.setToolTip(blurb5);

        Overlay target5 = new Overlay();
        target5.setBackgroundColor(Color.parseColor("#ddffffff"));
        target5.setEnterAnimation(fadeInAnimation);
        target5.setExitAnimation(fadeOutAnimation);
        target5.setStyle(Overlay.Style.RECTANGLE);
        target5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        sequence5 = sequence5.setOverlay(target5);
        // nextTargetDescView shows nextTarget only if the current target took the MARK branch of
        // updateTargetDisplay. Otherwise it holds the cleared, empty state.
        sequence5.playOn(nextTargetDescView);


        TourGuide sequence6 = TourGuide.init(this);
        ToolTip blurb6 = new ToolTip();
        blurb6.setTitle(getString(R.string.tour_race_map_title));
        blurb6.setDescription(getString(R.string.tour_race_map_desc));
        blurb6.setGravity(Gravity.TOP);
        sequence6 = sequence6.setToolTip(blurb6);

        Overlay target6 = new Overlay();
        target6.setBackgroundColor(Color.parseColor("#ddffffff"));
        target6.setEnterAnimation(fadeInAnimation);
        target6.setExitAnimation(fadeOutAnimation);
        target6.setStyle(Overlay.Style.RECTANGLE);
        target6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        sequence6 = sequence6.setOverlay(target6);
        sequence6.playOn(findViewById(R.id.map));


        TourGuide sequence7 = TourGuide.init(this);
        ToolTip blurb7 = new ToolTip();
        blurb7.setTitle(getString(R.string.tour_race_target_title));
        blurb7.setDescription(getString(R.string.tour_race_target_desc));
        blurb7.setGravity(Gravity.TOP | Gravity.RIGHT);
        sequence7 = sequence7.setToolTip(blurb7);
        sequence7.playOn(targetHeadingView);


        TourGuide sequence8 = TourGuide.init(this);
        ToolTip blurb8 = new ToolTip();
        blurb8.setTitle(getString(R.string.tour_race_vmc_title));
        blurb8.setDescription(getString(R.string.tour_race_vmc_desc));
        blurb8.setGravity(Gravity.TOP);
        sequence8 = sequence8.setToolTip(blurb8);
        sequence8.playOn(vmcView);


        TourGuide sequence9 = TourGuide.init(this);
        ToolTip blurb9 = new ToolTip();
        blurb9.setTitle(getString(R.string.tour_race_layline_title));
        blurb9.setDescription(getString(R.string.tour_race_layline_desc));
        blurb9.setGravity(Gravity.TOP | Gravity.LEFT);
        sequence9 = sequence9.setToolTip(blurb9);

        Overlay target9 = new Overlay();
        target9.setBackgroundColor(Color.parseColor("#ddffffff"));
        target9.setEnterAnimation(fadeInAnimation);
        target9.setExitAnimation(fadeOutAnimation);
        // Unlike the other step overlays, this one sets no style, so it keeps the library's
        // default style.
        target9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
                // Finishing right after cleanUp ends the tour. The completion event is logged only
                // when SailwearApp.isReady() is true.
                finish();

                if(SailwearApp.isReady()) {
                    analytics.logEvent("help_tour_race_complete", null);
                }
            }
        });
        sequence9 = sequence9.setOverlay(target9);
        sequence9.playOn(laylineView);


        Sequence.SequenceBuilder builder = new Sequence.SequenceBuilder();
        // Steps play in this argument order, not in variable-name order. The mark and next-mark
        // steps (4, 5) follow the stop step, ahead of the prev, next, timer and menu steps (3, 3a,
        // 3b, 3c).
        builder.add(sequence1, sequence2, sequence4, sequence5, sequence3, sequence3a, sequence3b, sequence3c, sequence6, sequence7, sequence8, sequence9);

        // Used by the seven steps that set no overlay. Its tap only advances the tour.
        Overlay scope = new Overlay();
        scope.setBackgroundColor(Color.parseColor("#ddffffff"));
        scope.setEnterAnimation(fadeInAnimation);
        scope.setExitAnimation(fadeOutAnimation);
        scope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialSequence.cleanUp();
            }
        });
        builder.setDefaultOverlay(scope);
        builder.setDefaultPointer(null);
        builder.setContinueMethod(Sequence.ContinueMethod.OVERLAY_LISTENER);
        Sequence tourSequence = builder.build();

        tutorialSequence = TourGuide.init(this);
        tutorialSequence.playInSequence(tourSequence);
    }


    /** Set up the heading icon renderer once the map view has been laid out.  */
    private void setupMapView(SupportMapFragment mapFragment) {
        // getView() returns the fragment's view. onCreate calls this right after getMapAsync, so
        // the listener is attached before the first layout pass.
        final View mapView = mapFragment.getView();
        // Waits for a layout pass so the map view has real dimensions. fitBounds reads
        // mapContainerView's width and height, and the renderer is scaled to the view.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapContainerView = mapView;

                headingIconRenderer = new CompassBitmap(RaceTourActivity.this);
                headingIconRenderer.scaleToView(mapView);

                // Removing the listener inside its own callback makes the renderer and container
                // setup run exactly once, even though layout passes repeat.
                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The map and the layout can arrive in either order. If onMapReady ran first,
                // updateBoatMarkers could not yet build the heading marker, which needs
                // headingIconRenderer, and fitBounds skipped the camera move. This redraw adds
                // both.
                if(null != googleMap) {
                    updateTargetDisplay();
                }
            }
        });
    }


    /**
     * Does nothing until both the map and the container view are known. Padding is 20% of the
     * smaller side: a 1080×720 px map gives (int)(0.2×720) = 144 px of padding.
     */
    private void fitBounds(LatLngBounds theBounds) {
        if ((googleMap != null) && (null != mapContainerView)) {
            int mapWidth = mapContainerView.getWidth();
            int mapHeight = mapContainerView.getHeight();
            int padding = (mapHeight < mapWidth) ? (int)((0.2 * mapHeight)) : (int)((0.2 * mapWidth));

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(theBounds, mapWidth, mapHeight, padding));
        }
    }


    /** Update markers, geodesics and map bounds based on current target and current position.  */
    private void updateTargetDisplay() {
        // Reads currentTarget once, so the whole redraw uses a single target even if a tour step
        // changes the field later.
        final Target target = currentTarget;
        LatLngBounds bounds = null;

        // Set target name blocks
        targetNameView.setTarget(null, target);
        nextTargetDescView.setTarget(null, null);

        // Without a map or a target nothing is drawn and bounds stays null, so the camera is not
        // moved. Types other than the three cases below also leave bounds null.
        if((null != googleMap) && (null != target)) {
            switch (target.getType()) {
                case FINISHLINE:
                    // The visibility swap happens only when the mark layout is not already
                    // showing, so repeated redraws for the same kind of target do not reset the
                    // layouts.
                    if (markLayout.getVisibility() != View.VISIBLE) {
                        startLayout.setVisibility(View.GONE);
                        markLayout.setVisibility(View.VISIBLE);
                    }

                    // A z-index of 0.6 keeps the line end markers below the boat's heading marker
                    // (0.7) and nav arrow (0.8).
                    for(Marker marker : target.getStartFinishLine().addMarkersToGoogleMap(googleMap)) {
                        marker.setZIndex(0.6f);
                    }
                    target.getStartFinishLine().addLineToGoogleMap(googleMap);
                    bounds = updateMarkRoute();
                    break;

                case MARK:
                    if (markLayout.getVisibility() != View.VISIBLE) {
                        startLayout.setVisibility(View.GONE);
                        markLayout.setVisibility(View.VISIBLE);
                    }
                    // nextTarget must be non-null here: its name is shown and its mark is added to
                    // the map next to the current mark.
                    nextTargetDescView.setTarget(null, nextTarget);

                    target.getMark().addToGoogleMap(googleMap).setZIndex(0.6f);
                    nextTarget.getMark().addToGoogleMap(googleMap).setZIndex(0.6f);
                    bounds = updateMarkRoute();
                    break;

                // A start line target uses the start layout and its own route method, which draws
                // the boat's heading toward the line instead of a route to a point.
                case STARTLINE:
                    if(startLayout.getVisibility() != View.VISIBLE) {
                        markLayout.setVisibility(View.GONE);
                        startLayout.setVisibility(View.VISIBLE);
                    }

                    for(Marker marker : target.getStartFinishLine().addMarkersToGoogleMap(googleMap)) {
                        marker.setZIndex(0.6f);
                    }
                    nextTargetDescView.setTarget(null, nextTarget);
                    target.getStartFinishLine().addLineToGoogleMap(googleMap);
                    nextTarget.getMark().addToGoogleMap(googleMap).setZIndex(0.6f);
                    // updateStartLineRoute clears the yellow target line and the magenta layline
                    // before drawing, so a switch back from a mark leaves none behind.
                    bounds = updateStartLineRoute();
                    break;
            }
        }

        // bounds is non-null only when one of the three branches ran with a map present.
        if(null != bounds) {
            fitBounds(bounds);
        }
    }


    /**
     * Update geodesics and boat markers for a mark or finish line target,
     * based on current position. Returns the bounds to show on the map.
     */
    private LatLngBounds updateMarkRoute() {
        // Only reached from the MARK and FINISHLINE branches. These are the two types that set
        // endLocation, and the code after the switch dereferences it.
        Location location = boatLocation;
        final Target target = currentTarget;
        LatLng ptBow = null;
        Location endLocation = null;
        LatLng endPoint;

        switch(target.getType()) {
            case MARK:
                endLocation = currentTarget.getMark().getLocation();
                break;

            case FINISHLINE:
                // For a finish line the route goes to whichever end of the line getClosestEnd
                // picks for the boat's current position.
                endLocation = target.getStartFinishLine().getClosestEnd(location);
                break;
        }

        LatLng boatPosition = new LatLng(location.getLatitude(), location.getLongitude());
        endPoint = new LatLng(endLocation.getLatitude(), endLocation.getLongitude());

        SharedPreferences theSettings = SailWearPhoneApplication.getInstance().getPreferences();
        // The preference is stored as an int with a default of 90 and widened to float. It is used
        // both as the projection angle for ptBow and as the threshold for showing the layline.
        float tackingAngle = theSettings.getInt(getString(R.string.pref_key_tacking_angle), 90);

        // Distance and bearing to the target end
        float distanceToTarget = location.distanceTo(endLocation);
        float bearingToTarget = location.bearingTo(endLocation);

        // Update boat location marker and heading icon background.
        updateBoatMarkers(location, boatPosition);

        // Update the heading display
        targetHeadingView.update(location, target);
        vmcView.update(location, target);

        // Update the route geodesic - to end-of-mark
        List<LatLng> inPoints = new ArrayList<>();

        // The yellow line runs from the boat straight to the end point. An existing polyline is
        // moved, not re-added, so repeated redraws do not stack lines.
        inPoints.add(boatPosition);
        inPoints.add(endPoint);
        if (null != targetLine) {
            targetLine.setPoints(inPoints);
        } else {
            if (null != googleMap) {
                PolylineOptions options = new PolylineOptions()
                        .addAll(inPoints)
                        .zIndex(1.0f)
                        .color(Color.YELLOW)
                        .width(4.0f);

                targetLine = googleMap.addPolyline(options);
            }
        }

        // Updated before the bearing check, so the layline view refreshes even when the location
        // has no bearing.
        laylineView.update(location, target);

        // Update the predicted path and the layline geodesic - to end-of-mark
        if (location.hasBearing()) {
            List<LatLng> bearingPoints = new ArrayList<>();

            ptBow = GeoMath.projectPoint(location, endLocation, tackingAngle);

            bearingPoints.add(boatPosition);
            bearingPoints.add(ptBow);
            if (null != bearingLine) {
                bearingLine.setPoints(bearingPoints);
            } else {
                if (null != googleMap) {
                    PolylineOptions options = new PolylineOptions()
                            .addAll(bearingPoints)
                            .zIndex(1.0f)
                            .color(Color.GREEN)
                            .width(4.0f);

                    bearingLine = googleMap.addPolyline(options);
                }
            }

            // The layline is shown only when the target lies within the tacking angle of the bow.
            // With the default 90, a target 60° off shows it and one 120° off hides it. The hidden
            // polyline is kept for reuse.
            float relativeBearing = Math.abs(GeoMath.relativeBearing(location, endLocation));
            if (relativeBearing <= tackingAngle) {
                List<LatLng> laylinePoints = new ArrayList<>();

                laylinePoints.add(endPoint);
                laylinePoints.add(ptBow);
                if (null != laylineLine) {
                    laylineLine.setPoints(laylinePoints);
                    laylineLine.setVisible(true);
                } else {
                    if (null != googleMap) {
                        PolylineOptions options = new PolylineOptions()
                                .addAll(laylinePoints)
                                .zIndex(0.9f)
                                .color(Color.MAGENTA)
                                .width(4.0f);

                        laylineLine = googleMap.addPolyline(options);
                    }
                }
            } else {
                if (null != laylineLine) {
                    laylineLine.setVisible(false);
                }
            }
        }

        // Includes ptBow when computed, plus the point distanceToTarget ahead along the bearing to
        // the target and its mirror the same distance behind. This centres the boat: with a target
        // 800 m away at 30°, the points are 800 m at 30° and 800 m back toward 210°.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if(null != ptBow) {
            builder.include(ptBow);
        }
        builder.include(SphericalUtil.computeOffset(
                boatPosition, distanceToTarget, bearingToTarget));
        builder.include(SphericalUtil.computeOffset(
                boatPosition, -distanceToTarget, bearingToTarget));

        return builder.build();
    }


    /**
     * Update the heading geodesic and boat markers for a start line target,
     * based on current position. Returns the bounds to show on the map.
     */
    private LatLngBounds updateStartLineRoute() {
        // Called only for a STARTLINE target. nextTarget must be non-null because its mark becomes
        // the start view's first mark.
        Location location = boatLocation;
        LatLng boatPosition;
        final Target target = currentTarget;
        StartFinishLine startLine = target.getStartFinishLine();

        // The start line view gets the raw position, before any bow offset below is applied.
        startLineView.update(location, target);
        startLineView.setFirstMark(nextTarget.getMark());

        // Removes the yellow and magenta lines left by a mark route. The green bearing line is
        // kept and moved below.
        clearRoutePolylines();

        // The bow offset applies only while moving with a known bearing. The pref is read as an
        // int (default 30) and passed through CoordinateFormatter.toMeters. A null result
        // from offsetLocation leaves the raw position in use.
        if (location.hasBearing() && location.hasSpeed() && location.getSpeed() > 0) {
            SharedPreferences theSettings = SailWearPhoneApplication.getInstance().getPreferences();
            int distToBow = theSettings.getInt(getString(R.string.pref_key_gps_dist), 30);
            Location bowLocation = GeoMath.offsetLocation(location, CoordinateFormatter.toMeters(distToBow));

            if (null != bowLocation) {
                location = bowLocation;
            }
            boatPosition = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            boatPosition = new LatLng(location.getLatitude(), location.getLongitude());
        }

        // Update boat location marker and heading icon background.
        updateBoatMarkers(location, boatPosition);
        // The green line follows the boat's own heading, not a bearing to either end of the line,
        // so it shows where the current course meets the line.
        float bearingToLine = location.getBearing();

        // Update the heading geodesic - up to the start line
        List<LatLng> inPoints = new ArrayList<>();

        Location pinLocation = startLine.getPin().getLocation();
        Location rcLocation = startLine.getRc().getLocation();
        float distanceToPin = location.distanceTo(pinLocation);
        float bearingToPin = location.bearingTo(pinLocation);
        float distanceToRc = location.distanceTo(rcLocation);
        float bearingToRc = location.bearingTo(rcLocation);
        // If getIntersection returns null, the line length falls back to the farther of the two
        // ends. For example, pin 300 m and committee boat 450 m give 450 m.
        Location locPt = startLine.getIntersection(location);
        float distanceToLine = (null != locPt) ? location.distanceTo(locPt) : Math.max(distanceToRc, distanceToPin);

        inPoints.add(boatPosition);
        // The end point is distanceToLine metres along the boat's heading, so the green line stops
        // at the line crossing or at the fallback length.
        LatLng startPoint = SphericalUtil.computeOffset(boatPosition, distanceToLine, bearingToLine);
        inPoints.add(startPoint);
        if (null != bearingLine) {
            bearingLine.setPoints(inPoints);
        } else {
            if(null != googleMap) {
                PolylineOptions options = new PolylineOptions()
                        .addAll(inPoints)
                        .zIndex(1.0f)
                        .color(Color.GREEN)
                        .width(4.0f);

                bearingLine = googleMap.addPolyline(options);
            }
        }

        // Update view bounds
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(SphericalUtil.computeOffset(
                boatPosition, distanceToPin, bearingToPin));
        builder.include(SphericalUtil.computeOffset(
                boatPosition, -distanceToPin, bearingToPin));
        builder.include(SphericalUtil.computeOffset(
                boatPosition, distanceToRc, bearingToRc));
        builder.include(SphericalUtil.computeOffset(
                boatPosition, -distanceToRc, bearingToRc));

        return builder.build();
    }


    /** Update boat heading icon & nav arrow markers. */
    private void updateBoatMarkers(final Location location, final LatLng boatPosition) {
        // Nothing is drawn before the map is ready. The heading label is converted only when the
        // preference is on and the location has a bearing.
        if(null != googleMap) {
            SharedPreferences theSettings = SailWearPhoneApplication.getInstance().getPreferences();
            float bearing = location.getBearing();
            float magDeclDegrees = 0.0f;
            boolean isTrueBearing = theSettings.getBoolean(getString(R.string.pref_key_race_compass_heading), false);
            if(location.hasBearing() && isTrueBearing) {
                GeomagneticField geomagneticField = new GeomagneticField(
                        (float)location.getLatitude(),
                        (float)location.getLongitude(),
                        0,
                        location.getTime());
                magDeclDegrees = geomagneticField.getDeclination();
                // Subtracts the local declination, adding 360 first so the result cannot go
                // negative. A bearing of 2° with +4° declination gives (2 + 360 − 4) % 360 = 358°.
                // The same declination is passed to the renderer.
                bearing = (bearing + 360.0f - magDeclDegrees) % 360.0f;
            }
            // Rounded whole degrees with a degree sign. Without a bearing the label shows dashes.
            String labelText =
                    (location.hasBearing())
                    ? String.format("%d\u00b0", Math.round(bearing))
                    : "--\u00b0";

            // The heading marker is created only once headingIconRenderer exists, which happens in
            // the first layout callback. Until then, redraws skip it.
            if(null != headingMarker) {
                headingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(headingIconRenderer.createLabeledBitmap(labelText, magDeclDegrees)));
                headingMarker.setPosition(boatPosition);
            } else if(null != headingIconRenderer) {
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(headingIconRenderer.createLabeledBitmap(labelText, magDeclDegrees)))
                        .alpha(0.25f)
                        .anchor(0.5f, 0.5f)
                        .zIndex(0.7f)
                        .flat(true)
                        .position(boatPosition);

                headingMarker = googleMap.addMarker(options);
            }

            // The nav arrow needs no renderer, so it is created on the first redraw that has a
            // map.
            if(null != navArrowMarker) {
                navArrowMarker.setPosition(boatPosition);
            } else {
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nav_arrow))
                        .anchor(0.5f, 0.5f)
                        .zIndex(0.8f)
                        .flat(true)
                        .position(boatPosition);

                navArrowMarker = googleMap.addMarker(options);
            }

            // The arrow rotates by the unconverted GPS bearing, while the label above may show the
            // declination-adjusted value.
            if(location.hasBearing()) {
                navArrowMarker.setRotation(location.getBearing());
            }
        }
    }


    /** Called when the map is ready to be used. */
    @Override
    public void onMapReady(final GoogleMap map) {
        // Turns off rotation gestures, the compass and the map toolbar before drawing.
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        googleMap = map;

        // May run before the layout callback. In that case the heading marker and camera fit wait
        // for that callback's own redraw.
        updateTargetDisplay();
    }


    /** Result from StartLineSetup Activity.    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from openStartLineSetup. RESULT_OK plays the start-race tour, and
        // any other result finishes the activity, so no tour is left half-open.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                showStartRaceTutorial();
            } else {
                finish();
            }
        }
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race);

        analytics = FirebaseAnalytics.getInstance(this);

        // Initialize some default data for tour display
        boatLocation = new Location("sailwear");
        boatLocation.setLatitude(0f);
        boatLocation.setLongitude(0f);
        boatLocation.setBearing(45.0f);
        boatLocation.setSpeed(3.0f);
        // The time feeds the GeomagneticField declination lookup in updateBoatMarkers.
        boatLocation.setTime(System.currentTimeMillis());


        LatLng origin = new LatLng(0, 0);
        // pos1 is 500 m east of the origin and pos2 is 500 m north. A line between them is
        // perpendicular to the boat's 45° heading, because (500, −500)·(1, 1) = 0, and its
        // midpoint lies dead ahead at about 354 m.
        LatLng pos1 = SphericalUtil.computeOffset(origin, 500, 90f);
        LatLng pos2 = SphericalUtil.computeOffset(origin, 500, 0f);

        // The pin waypoint is the north point and the committee-boat waypoint is the east point.
        StartFinishLine line = new StartFinishLine(
                new Waypoint(getString(R.string.tour_pin_name), pos2.latitude, pos2.longitude),
                new Waypoint(getString(R.string.tour_rc_name), pos1.latitude, pos1.longitude));

        // Both targets share one StartFinishLine, so switching from start to finish in the tour
        // keeps the same geometry on the map.
        startLineTarget = new Target(line, Target.TargetType.STARTLINE);
        finishLineTarget = new Target(line, Target.TargetType.FINISHLINE);

        RouteWaypoint routeWpt = new RouteWaypoint(
                getString(R.string.tour_wpt_name), 0d, .005, RouteWaypoint.Rounding.STARBOARD);

        routeTarget = new Target(routeWpt);


        RouteWaypoint nextWpt = new RouteWaypoint(
                getString(R.string.tour_next_wpt_name), .01, .01, Waypoint.WaypointIcon.ORANGE_TETRA, RouteWaypoint.Rounding.PORT);

        nextTarget = new Target(nextWpt);

        targetHeadingView = findViewById(R.id.target_heading);
        vmcView = findViewById(R.id.percent_vmc);
        laylineView = findViewById(R.id.layline);

        targetNameView = findViewById(R.id.target_name);
        targetNameView.setNoTargetString(getString(R.string.no_target));

        nextTargetDescView = findViewById(R.id.target_next_name);

        timerButton = findViewById(R.id.timer_button);

        markLayout = findViewById(R.id.mark_layout);
        startLayout = findViewById(R.id.start_layout);
        startLineView = findViewById(R.id.start_info);

        // currentTarget is still null here. It is chosen near the end of onCreate, and the first
        // map redraw updates these views again.
        targetHeadingView.update(boatLocation, currentTarget);
        laylineView.update(boatLocation, currentTarget);
        vmcView.update(boatLocation, currentTarget);

        // Matches the two-minute countdown that the 3a start-tour step later sets on the start
        // line view.
        timerButton.setText("2:00");


        // getMapAsync and the layout listener complete in either order. The null checks in
        // updateTargetDisplay, updateBoatMarkers and fitBounds handle both orders.
        SailwareMapFragment mapFragment = ((SailwareMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));
        mapFragment.getMapAsync(this);
        setupMapView(mapFragment);

        ActionBar theActionBar = getSupportActionBar();
        if (null != theActionBar) {
            theActionBar.hide();
        }

        // Keeps the display awake for the whole tour, as on a live race screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before either tour is built, because every overlay takes the fade animations
        // from these fields.
        initAnimations();

        // Only the presence of the "StartlinePremium" extra matters, not its value. It selects the
        // start line target and the setup activity. Otherwise the route waypoint target and the
        // race tour are used.
        if(getIntent().hasExtra("StartlinePremium")) {
            currentTarget = startLineTarget;
            openStartLineSetup();
        } else {
            currentTarget = routeTarget;
            showRaceTutorial();
        }

        // A null savedInstanceState limits the start event to first creation, so a recreated
        // activity does not log it again.
        if(null == savedInstanceState && SailwearApp.isReady()) {
            if(getIntent().hasExtra("StartlinePremium")) {
                analytics.logEvent("help_tour_start", null);
            } else {
                analytics.logEvent("help_tour_race", null);
            }
        }
    }
}
