/*
 * Serves as the home screen: a grid of six cells, each launching an activity, plus a first-run
 * help dialog and service checks. populateGridItems builds three parallel lists that
 * ActivityGridAdapter turns into cells, and a click resolves the target class by grid position.
 * onCreate shows the help dialog when a preference and the saved state allow it, then runs the
 * EULA check. onResume re-checks Google Play services on each resume and closes the activity when
 * they are unavailable and the user dismisses the error. onSaveInstanceState records whether the
 * help dialog was open so that it can be restored after recreation.
 */
package com.sybelia.sailwear;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwear.tour.TourListActivity;
import com.sybelia.sailwearlibrary.SailwearApp;

import java.util.ArrayList;

public class MainGridActivity extends AppCompatActivity {
    /**
     * Element i of titles, iconIds and activities describes the same cell, so the three lists must
     * stay the same length and order.
     */
    private ArrayList<String> titles;
    private ArrayList<Integer> iconIds;
    private ArrayList<Class> activities;
    private GridView gridView;
    private ActivityGridAdapter adapter;
    /**
     * Kept so onSaveInstanceState can tell whether the dialog is still on screen.
     */
    private AlertDialog initialHelpDialog;
    private FirebaseAnalytics analytics;

    /**
     * Returns true only on SUCCESS. A resolvable error shows the Play services dialog, whose
     * cancel closes the activity; any other error shows a generic alert whose OK closes it.
     * onResume ignores the return value.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        if (availability.isUserResolvableError(resultCode)) {
            Dialog errorDialog = availability.getErrorDialog(this, resultCode,
                    9000);
            if (errorDialog != null) {
                errorDialog.show();
                // The listener is attached after show(), which is enough because it only reacts to
                // a later cancel.
                errorDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                // Returning here prevents the generic alert from also appearing.
                return false;
            }
        }

        // Reached when the error cannot be resolved by the user or no resolution dialog was
        // produced.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.error_play_services);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                finish();
            }
        });
        b.show();
        return false;
    }

    /**
     * Insertion order sets grid position: position 3, for example, is the analysis title, the
     * sextant icon and ChooseRaceActivity.
     */
    private void populateGridItems() {
        titles = new ArrayList<String>();
        titles.add(getString(R.string.race_icon_name));
        titles.add(getString(R.string.wpt_icon_name));
        titles.add(getString(R.string.rte_icon_name));
        titles.add(getString(R.string.analysis_icon_name));
        titles.add(getString(R.string.settings_icon_name));
        titles.add(getString(R.string.help_icon_name));

        iconIds = new ArrayList<Integer>();
        iconIds.add(R.mipmap.ic_race);
        iconIds.add(R.mipmap.ic_waypoints);
        iconIds.add(R.mipmap.ic_course);
        iconIds.add(R.mipmap.ic_sextant);
        iconIds.add(R.mipmap.ic_gear);
        iconIds.add(R.mipmap.ic_help);

        activities = new ArrayList<Class>();
        activities.add(RaceActivity.class);
        activities.add(ChooseWaypointActivity.class);
        activities.add(ChooseRouteActivity.class);
        activities.add(ChooseRaceActivity.class);
        activities.add(SettingsActivity.class);
        activities.add(TourListActivity.class);
    }
    
    private void showInitialHelp() {
        // Activity-private preferences; a missing key defaults to true, so the dialog appears on
        // first launch.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean showInitialHelp = prefs.getBoolean(getString(R.string.pref_key_initial_help_show), true);
        if (showInitialHelp) {
            final SharedPreferences.Editor editor = prefs.edit();

            View layout = View.inflate(this, R.layout.initial_help_alert, null);
            CheckBox checkbox = layout.findViewById(R.id.alert_checkbox);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking the box stores false and unticking restores true, applied at once
                    // whichever button later closes the dialog.
                    editor.putBoolean(getString(R.string.pref_key_initial_help_show), !isChecked);
                    editor.apply();
                }
            });
            checkbox.setText(R.string.dont_show_again);
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setIcon(R.mipmap.ic_launcher);
            b.setTitle(R.string.initial_help_title);
            b.setView(layout);
            b.setNeutralButton(R.string.settings_icon_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MainGridActivity.this, SettingsActivity.class));
                    if (SailwearApp.isReady()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "initial_help_settings");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Initial-Help-Settings");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                }
            });
            b.setPositiveButton(R.string.help_icon_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MainGridActivity.this, TourListActivity.class));
                    if (SailwearApp.isReady()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "initial_help_tours");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Initial-Help-Tours");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                }
            });
            // Cancel only dismisses the dialog; the preference keeps whatever the checkbox last
            // set.
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The returned dialog is kept so that its visibility can be saved.
            initialHelpDialog = b.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_grid);
        analytics = FirebaseAnalytics.getInstance(this);

        // A fresh launch shows the dialog, subject to the preference; after recreation it is shown
        // only if it was open when state was saved, since a missing key reads as false.
        if (savedInstanceState == null || savedInstanceState.getBoolean("InitialHelp")) {
            showInitialHelp();
        }
        EulaChecker eulaBox = new EulaChecker(this);
        eulaBox.showEula();
        populateGridItems();
        adapter = new ActivityGridAdapter(this, titles, iconIds, activities);
        gridView = findViewById(R.id.gridView1);
        gridView.setAdapter(adapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps the clicked position back to the activity class from the
                // activities list.
                Class activity = adapter.getItem(position);
                startActivity(new Intent(MainGridActivity.this, activity));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume re-checks availability after the user returns from resolving the
        // error.
        checkPlayServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves false when the dialog was never created or has been dismissed, so onCreate does
        // not reopen it.
        boolean display = initialHelpDialog != null && initialHelpDialog.isShowing();
        outState.putBoolean("InitialHelp", display);
        super.onSaveInstanceState(outState);
    }
}
