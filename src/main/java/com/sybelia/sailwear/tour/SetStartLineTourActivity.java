/*
 * Runs a five-step guided tour over the start-line setup screen. The steps highlight, in turn, the
 * buttons row, the pin button, the committee button, the pin location view and the finish-line
 * checkbox. onCreate binds the views and fills the pin and committee rows from saved state or from
 * the start line in the launching intent. It then builds and starts the tour. pinWaypoint and
 * rcWaypoint hold what was shown so that onSaveInstanceState can store it for the next restore,
 * and tapping the last step's overlay ends the activity with RESULT_OK.
 */
package com.sybelia.sailwear.tour;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sybelia.sailwear.R;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Waypoint;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class SetStartLineTourActivity extends AppCompatActivity {

    private CheckBox finishLineCheckBox;
    private TextView pinNameView;
    private TextView committeeNameView;
    private ImageButton pinButton;
    private ImageButton committeeButton;
    private TextView pinLatLonView;
    private TextView committeeLatLonView;
    /**
     * Last waypoint shown in the pin row, set only by showPin; it stays null until one is shown,
     * and a null value is left out of the saved state.
     */
    private Waypoint pinWaypoint;
    /**
     * Last waypoint shown in the committee row, set only by showRc and saved under the RC key when
     * non-null.
     */
    private Waypoint rcWaypoint;
    /**
     * Both animations are shared by every overlay in the tour, so initFadeAnimations must run
     * before any Overlay is configured with them.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Runs the whole sequence and is assigned at the end of startIntroTour; the step click
     * handlers read this field when tapped, not when they are created.
     */
    private TourGuide tourOverlay;
    private LinearLayout buttonsLayout;

    /**
     * Both fades last 600 ms and keep their final alpha afterward (fill-after), so a faded-out
     * overlay stays invisible instead of snapping back to full opacity.
     */
    private void initFadeAnimations() {
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(600);
        fadeInAnimation.setFillAfter(true);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(600);
        fadeOutAnimation.setFillAfter(true);
    }

    /**
     * Each step is its own TourGuide with tooltip text and an overlay, bound through playOn to the
     * view it highlights. The five are then chained into one Sequence set to continue through the
     * overlays' click listeners.
     */
    private void startIntroTour() {
        // init fade animations
        initFadeAnimations();

        // introduction target
        TourGuide tourTarget0 = TourGuide.init(this);

        ToolTip context0 = new ToolTip();
        context0.setTitle(getString(R.string.tour_race_start_set_intro_title));
        context0.setDescription(getString(R.string.tour_race_start_set_intro_desc));
        context0.setGravity(Gravity.CENTER | Gravity.BOTTOM);

        tourTarget0 = tourTarget0
                .setToolTip(context0);

        Overlay toolTipStyle0 = new Overlay();
        // Alpha 00 makes this first overlay fully transparent, so the introduction dims nothing;
        // the later steps use gray at alpha dd (221 of 255).
        toolTipStyle0.setBackgroundColor(Color.parseColor("#00ffffff"));
        toolTipStyle0.setEnterAnimation(fadeInAnimation);
        toolTipStyle0.setExitAnimation(fadeOutAnimation);
        toolTipStyle0.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the field, not the local variable of the same name declared at the end of
                // this method; the field is assigned before any tap can be handled.
                tourOverlay.cleanUp();
            }
        });

        tourTarget0 = tourTarget0
                .setOverlay(toolTipStyle0);
        tourTarget0.playOn(buttonsLayout);


        // second target
        TourGuide tourTarget1 = TourGuide.init(this);

        ToolTip context1 = new ToolTip();
        context1.setTitle(getString(R.string.tour_race_start_set_pin_title));
        context1.setDescription(getString(R.string.tour_race_start_set_pin_desc));
        context1.setGravity(Gravity.BOTTOM);

        tourTarget1 = tourTarget1
                .setToolTip(context1);

        Overlay toolTipStyle1 = new Overlay();
        toolTipStyle1.setBackgroundColor(Color.parseColor("#dd555555"));
        toolTipStyle1.setEnterAnimation(fadeInAnimation);
        toolTipStyle1.setExitAnimation(fadeOutAnimation);
        toolTipStyle1.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tourOverlay.cleanUp();
            }
        });

        tourTarget1 = tourTarget1
                .setOverlay(toolTipStyle1);
        tourTarget1.playOn(pinButton);


        // third target
        TourGuide tourTarget2 = TourGuide.init(this);

        ToolTip context2 = new ToolTip();
        context2.setTitle(getString(R.string.tour_race_start_set_rc_title));
        context2.setDescription(getString(R.string.tour_race_start_set_rc_desc));
        context2.setGravity(Gravity.BOTTOM);

        tourTarget2 = tourTarget2
                .setToolTip(context2);

        Overlay toolTipStyle2 = new Overlay();
        toolTipStyle2.setBackgroundColor(Color.parseColor("#dd555555"));
        toolTipStyle2.setEnterAnimation(fadeInAnimation);
        toolTipStyle2.setExitAnimation(fadeOutAnimation);
        toolTipStyle2.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tourOverlay.cleanUp();
            }
        });

        tourTarget2 = tourTarget2
                .setOverlay(toolTipStyle2);
        tourTarget2.playOn(committeeButton);


        // fourth target
        TourGuide tourTarget3 = TourGuide.init(this);

        ToolTip context3 = new ToolTip();
        context3.setTitle(getString(R.string.tour_race_start_set_loc_title));
        context3.setDescription(getString(R.string.tour_race_start_set_loc_desc));
        context3.setGravity(Gravity.BOTTOM);

        tourTarget3 = tourTarget3
                .setToolTip(context3);

        Overlay toolTipStyle3 = new Overlay();
        toolTipStyle3.setBackgroundColor(Color.parseColor("#dd555555"));
        toolTipStyle3.setEnterAnimation(fadeInAnimation);
        toolTipStyle3.setExitAnimation(fadeOutAnimation);
        toolTipStyle3.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tourOverlay.cleanUp();
            }
        });

        tourTarget3 = tourTarget3
                .setOverlay(toolTipStyle3);
        // This is the only step target looked up by id here instead of through a field bound in
        // onCreate.
        tourTarget3.playOn(findViewById(R.id.pin_location));


        // fifth target
        TourGuide tourTarget4 = TourGuide.init(this);

        ToolTip context4 = new ToolTip();
        context4.setTitle(getString(R.string.tour_race_start_set_finish_title));
        context4.setDescription(getString(R.string.tour_race_start_set_finish_desc));
        context4.setGravity(Gravity.BOTTOM);

        tourTarget4 = tourTarget4
                .setToolTip(context4);

        Overlay toolTipStyle4 = new Overlay();
        toolTipStyle4.setBackgroundColor(Color.parseColor("#dd555555"));
        toolTipStyle4.setEnterAnimation(fadeInAnimation);
        toolTipStyle4.setExitAnimation(fadeOutAnimation);
        toolTipStyle4.setStyle(Overlay.Style.RECTANGLE);
        toolTipStyle4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tourOverlay.cleanUp();
                // Only the final step reports success: tapping it clears the overlay, sets
                // RESULT_OK for the caller and closes the activity.
                setResult(RESULT_OK);
                finish();
            }
        });

        tourTarget4 = tourTarget4
                .setOverlay(toolTipStyle4);
        tourTarget4.playOn(finishLineCheckBox);


        // wrap targets in a sequence
        Sequence tourObj = new Sequence.SequenceBuilder()
                .add(tourTarget0, tourTarget1, tourTarget2, tourTarget3, tourTarget4)
                .setDefaultOverlay(new Overlay()
                        .setBackgroundColor(Color.parseColor("#dd555555"))
                        .setEnterAnimation(fadeInAnimation)
                        .setExitAnimation(fadeOutAnimation)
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
        tourOverlay.playInSequence(tourObj);

        // Published to the field after the sequence starts; the handlers dereference it only when
        // tapped, and on the UI thread that happens after this method returns.
        this.tourOverlay = tourOverlay;
    }

    /**
     * Records the pin and fills its row: the name goes through the set_start_pin format string,
     * latitude and longitude go on two lines, and the pin button takes the waypoint's own icon.
     * pin must be non-null because it is dereferenced at once.
     */
    private void showPin(Waypoint pin) {
        // add the pin
        pinWaypoint = pin;
        pinNameView.setText(getString(R.string.set_start_pin, pin.getName()));
        pinLatLonView.setText(CoordinateFormatter.formatLatitude(pin.getLatitude()) + "\n" + CoordinateFormatter.formatLongitude(pin.getLongitude()));
        pinLatLonView.setVisibility(View.VISIBLE);
        pinButton.setImageResource(pin.getIconRes());
    }

    /**
     * Works like showPin for the committee boat, except that the committee button keeps its image;
     * rc must be non-null.
     */
    private void showRc(Waypoint rc) {
        // add the rc
        rcWaypoint = rc;
        committeeNameView.setText(getString(R.string.set_start_rc, rc.getName()));
        committeeLatLonView.setText(CoordinateFormatter.formatLatitude(rc.getLatitude()) + "\n" + CoordinateFormatter.formatLongitude(rc.getLongitude()));
        committeeLatLonView.setVisibility(View.VISIBLE);
    }

    /**
     * Saved state wins: when a Bundle exists the intent is not consulted, and Pin and RC are each
     * restored only if they were saved. On first launch a Startline extra fills both rows, and its
     * pin and rc must both be non-null. With neither source the rows keep the content from the
     * layout.
     */
    private void restoreWaypoints(Bundle savedInstance) {
        if (savedInstance != null) {
            if (savedInstance.containsKey("Pin"))
                showPin(savedInstance.getParcelable("Pin"));
            if (savedInstance.containsKey("RC"))
                showRc(savedInstance.getParcelable("RC"));
        } else if (getIntent().hasExtra("Startline")) {
            StartFinishLine sl = getIntent().getParcelableExtra("Startline");
            showPin(sl.getPin());
            showRc(sl.getRc());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_line_tour);

        // Views must be bound before restoreWaypoints writes into them and before the tour uses
        // them as step targets.
        pinButton = findViewById(R.id.pin);
        committeeButton = findViewById(R.id.committee);
        pinNameView = findViewById(R.id.tv_pin_name);
        pinLatLonView = findViewById(R.id.tv_pin_lat_lon);
        committeeNameView = findViewById(R.id.tv_committee_name);
        committeeLatLonView = findViewById(R.id.tv_committee_lat_lon);
        finishLineCheckBox = findViewById(R.id.finishline_checkbox);
        buttonsLayout = findViewById(R.id.sl_btns);

        // disable closing the dialog by touching outside of it
        setFinishOnTouchOutside(false);

        // Restoring before the tour starts means the highlighted rows already show waypoint data
        // when the first tooltip appears.
        restoreWaypoints(savedInstanceState);

        startIntroTour();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null waypoints are stored, which is why restoreWaypoints checks containsKey
        // before reading each key.
        if(pinWaypoint != null) outState.putParcelable("Pin", pinWaypoint);
        if(rcWaypoint != null) outState.putParcelable("RC", rcWaypoint);
        super.onSaveInstanceState(outState);
    }

    public void onOk(View v) {
    }

    public void onCancel(View v) {
    }

    public void onCommitteeBtn(View v) {
    }

    public void onPinBtn(View v) {
    }

    public void onLocationBtn(View v) {
    }
}
