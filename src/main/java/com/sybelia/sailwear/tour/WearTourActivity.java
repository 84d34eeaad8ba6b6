/*
 * Plays a five-step guided tour over a mock watch screen built from fixed sample data rather than
 * live positions. onCreate makes a fixed location at 0,0 heading 45 degrees at 3 m/s, a start
 * line, and a route waypoint. It then binds the views and starts the tour. Each step's overlay
 * click reshapes the screen for the step that follows: mark advance gives way to the layline view
 * on the route, then start mode with a two-minute countdown, then the timer picker at 2:00. The
 * last tap closes the activity and logs a completion event.
 */
package com.sybelia.sailwear.tour;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;
import com.sybelia.sailwear.R;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Target;
import com.sybelia.sailwearlibrary.TimerPicker;
import com.sybelia.sailwearlibrary.Waypoint;
import com.sybelia.sailwearlibrary.views.TargetDescView;
import com.sybelia.sailwearlibrary.views.VmcTargetLaylineStartView;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import java.util.concurrent.TimeUnit;

public class WearTourActivity extends AppCompatActivity {

    private TourGuide tourOverlay;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private FrameLayout screenLayout;
    private LinearLayout markAdvanceLayout;
    /**
     * Fake position fix used by every layline update; its values do not change after onCreate.
     */
    private Location location;
    /**
     * Start-line target, shown only once the layline view is switched into start mode.
     */
    private Target startlineTarget;
    /**
     * Route waypoint target, shown first in the description view and the layline view.
     */
    private Target routeTarget;
    private VmcTargetLaylineStartView laylineView;
    private TargetDescView targetDescView;
    private TimerPicker timerPicker;
    private FirebaseAnalytics analytics;


    /**
     * Every step follows the same pattern: tooltip text, a semi-opaque white overlay and a click
     * handler that reshapes the screen before clearing the overlay. All five steps highlight
     * screenLayout, so only the content inside it changes between them.
     */
    private void showIntroTour() {
        // introduction target
        TourGuide tourTarget0 = TourGuide.init(this);

        ToolTip context0 = new ToolTip();
        context0.setTitle(getString(R.string.tour_wear_intro_title));
        context0.setDescription(getString(R.string.tour_wear_intro_desc));
        context0.setGravity(Gravity.CENTER | Gravity.TOP);

        tourTarget0 = tourTarget0
                .setToolTip(context0);

        Overlay toolTipStyle0 = new Overlay();
        // A fully transparent background (alpha 00) keeps the introduction from dimming the
        // screen; the later steps use white at alpha dd.
        toolTipStyle0.setBackgroundColor(Color.parseColor("#00ffffff"));
        toolTipStyle0.setEnterAnimation(fadeInAnimation);
        toolTipStyle0.setExitAnimation(fadeOutAnimation);
        toolTipStyle0.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tourOverlay.cleanUp();
            }
        });

        tourTarget0 = tourTarget0
                .setOverlay(toolTipStyle0);
        tourTarget0.playOn(screenLayout);


        // Mark advance
        TourGuide tourTarget1 = TourGuide.init(this);

        ToolTip context1 = new ToolTip();
        context1.setTitle(getString(R.string.tour_wear_mark_advance_title));
        context1.setDescription(getString(R.string.tour_wear_mark_advance_desc));
        context1.setGravity(Gravity.CENTER | Gravity.BOTTOM);

        tourTarget1 = tourTarget1.setToolTip(context1);

        Overlay toolTipStyle1 = new Overlay();
        toolTipStyle1.setBackgroundColor(Color.parseColor("#ddffffff"));
        toolTipStyle1.setEnterAnimation(fadeInAnimation);
        toolTipStyle1.setExitAnimation(fadeOutAnimation);
        toolTipStyle1.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving this step swaps the mark-advance panel for the layline view, which is
                // drawn against the route target from the fake location.
                markAdvanceLayout.setVisibility(View.GONE);
                laylineView.setVisibility(View.VISIBLE);
                laylineView.update(location, routeTarget);
                tourOverlay.cleanUp();
            }
        });

        tourTarget1 = tourTarget1.setOverlay(toolTipStyle1);
        tourTarget1.playOn(screenLayout);


        // Information
        TourGuide tourTarget2 = TourGuide.init(this);

        ToolTip context2 = new ToolTip();
        context2.setTitle(getString(R.string.tour_wear_info_title));
        context2.setDescription(getString(R.string.tour_wear_info_desc));
        context2.setGravity(Gravity.CENTER | Gravity.BOTTOM);

        tourTarget2 = tourTarget2.setToolTip(context2);

        Overlay toolTipStyle2 = new Overlay();
        toolTipStyle2.setBackgroundColor(Color.parseColor("#ddffffff"));
        toolTipStyle2.setEnterAnimation(fadeInAnimation);
        toolTipStyle2.setExitAnimation(fadeOutAnimation);
        toolTipStyle2.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches the same view to start mode aimed at the start line; two minutes
                // converts to 120000 ms until the start.
                laylineView.setStartMode(true);
                laylineView.setTimeUntilStart(TimeUnit.MINUTES.toMillis(2));
                laylineView.update(location, startlineTarget);
                tourOverlay.cleanUp();
            }
        });

        tourTarget2 = tourTarget2.setOverlay(toolTipStyle2);
        tourTarget2.playOn(screenLayout);


        // Infotextview start text
        TourGuide tourTarget3 = TourGuide.init(this);

        ToolTip context3 = new ToolTip();
        context3.setTitle(getString(R.string.tour_wear_info_start_title));
        context3.setDescription(getString(R.string.tour_wear_info_start_desc));
        context3.setGravity(Gravity.CENTER | Gravity.BOTTOM);

        tourTarget3 = tourTarget3.setToolTip(context3);

        Overlay toolTipStyle3 = new Overlay();
        toolTipStyle3.setBackgroundColor(Color.parseColor("#ddffffff"));
        toolTipStyle3.setEnterAnimation(fadeInAnimation);
        toolTipStyle3.setExitAnimation(fadeOutAnimation);
        toolTipStyle3.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces the layline view with the timer picker preset to 2:00, matching the
                // countdown shown in the step before.
                laylineView.setVisibility(View.GONE);
                timerPicker.setVisibility(View.VISIBLE);
                timerPicker.setMinutes(2);
                timerPicker.setSeconds(0);
                tourOverlay.cleanUp();
            }
        });

        tourTarget3 = tourTarget3.setOverlay(toolTipStyle3);
        tourTarget3.playOn(screenLayout);


        // Timer
        TourGuide tourTarget4 = TourGuide.init(this);

        ToolTip context4 = new ToolTip();
        context4.setTitle(getString(R.string.tour_wear_timer_title));
        context4.setDescription(getString(R.string.tour_wear_timer_desc));
        context4.setGravity(Gravity.CENTER | Gravity.BOTTOM);

        tourTarget4 = tourTarget4.setToolTip(context4);

        Overlay toolTipStyle4 = new Overlay();
        toolTipStyle4.setBackgroundColor(Color.parseColor("#ddffffff"));
        toolTipStyle4.setEnterAnimation(fadeInAnimation);
        toolTipStyle4.setExitAnimation(fadeOutAnimation);
        toolTipStyle4.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tourOverlay.cleanUp();
                // finish() only schedules the close, so the completion event below is still
                // logged; it is skipped when SailwearApp is not ready.
                finish();
                if (SailwearApp.isReady())
                    analytics.logEvent("help_tour_wear_complete", null);
            }
        });

        tourTarget4 = tourTarget4.setOverlay(toolTipStyle4);
        tourTarget4.playOn(screenLayout);

        // wrap targets in a sequence
        Sequence tourObj = new Sequence.SequenceBuilder()
                .add(tourTarget0, tourTarget1, tourTarget2, tourTarget3, tourTarget4)
                .setDefaultOverlay(new Overlay()
                        .setBackgroundColor(Color.parseColor("#ddffffff"))
                        .setEnterAnimation(fadeInAnimation)
                        .setExitAnimation(fadeOutAnimation)
                        .setStyle(Overlay.Style.RECTANGLE)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                tourOverlay.cleanUp();
                            }
                        }))
                .setDefaultPointer(null)
                .setContinueMethod(Sequence.ContinueMethod.OVERLAY_LISTENER)
                .build();

        // and run the TourGuide !
        TourGuide tourOverlay = TourGuide.init(this);
        // Started on a TourGuide separate from the five steps, then stored in the field that every
        // step handler calls cleanUp on.
        tourOverlay.playInSequence(tourObj);

        this.tourOverlay = tourOverlay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_wear);
        analytics = FirebaseAnalytics.getInstance(this);

        // The provider name is only a label. The fix sits at 0,0 with bearing 45 degrees and speed
        // 3 (metres per second in the Location API), and it is stamped with the current time.
        location = new Location("sailwear");
        location.setLatitude(0);
        location.setLongitude(0);
        location.setBearing(45);
        location.setSpeed(3);
        location.setTime(System.currentTimeMillis());

        // create 2 waypoints to use with the sailwear library
        LatLng start = new LatLng(0, 0);
        // computeOffset takes metres and a heading in degrees clockwise from north. Heading 90
        // puts the committee boat 500 m east of 0,0 and heading 0 puts the pin 500 m north, so the
        // line runs diagonally between them and is about 707 m long.
        LatLng rc = SphericalUtil.computeOffset(start, 500, 90);
        LatLng pin = SphericalUtil.computeOffset(start, 500, 0);

        Waypoint pinWaypoint = new Waypoint(getString(R.string.tour_pin_name), pin.latitude, pin.longitude);
        Waypoint rcWaypoint = new Waypoint(getString(R.string.tour_rc_name), rc.latitude, rc.longitude);
        StartFinishLine startline = new StartFinishLine(pinWaypoint, rcWaypoint);
        startlineTarget = new Target(startline, Target.TargetType.STARTLINE);

        // Built from the values 0 and 0.005 with starboard rounding; it is the target of the
        // description view and of the first layline update.
        RouteWaypoint routeWaypoint = new RouteWaypoint(getString(R.string.tour_wpt_name), 0, 0.005, RouteWaypoint.Rounding.STARBOARD);
        routeTarget = new Target(routeWaypoint);

        // Views must be bound before showIntroTour, which passes screenLayout to every step's
        // playOn.
        screenLayout = findViewById(R.id.wear_screen);
        targetDescView = findViewById(R.id.target_desc);
        markAdvanceLayout = findViewById(R.id.wear_mark_advance);
        laylineView = findViewById(R.id.infotextview);
        timerPicker = findViewById(R.id.countdown);

        // The route target is set before the tour starts, so the description view is filled from
        // the first step.
        targetDescView.setTarget(location, routeTarget);

        // Start tour
        showIntroTour();

        // Logged only on a fresh start, not when the activity is recreated with saved state, and
        // only when SailwearApp reports ready.
        if (savedInstanceState == null) {
            if (SailwearApp.isReady())
                analytics.logEvent("help_tour_wear", null);
        }
    }

}
