/*
 * Lets the user set the pin and committee ends of a start line, either from a waypoint picked in
 * ChooseWaypointActivity or from the current GPS position, and returns them as a StartFinishLine.
 * Location updates run between onResume and onPause, and every fix is appended to recentLocations.
 * A location button click records the click time and sets awaitingLocation; the next fix then
 * resolves the position, interpolating between fixes that bracket the click, and useLocation
 * routes it to the end named by lastClickedId. onOk also returns the finish-line and auto-finish
 * choices and remembers them in the activity's private preferences.
 */
package com.sybelia.sailwear;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;
import com.sybelia.sailwearlibrary.BoundedQueue;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.PermissionsActivity;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Waypoint;

import java.util.concurrent.TimeUnit;

public class SetStartLineActivity extends AppCompatActivity  {

    private TextView pinLatLonView, pinNameView;

    private TextView committeeNameView, committeeLatLonView;

    private Waypoint pinWaypoint, rcWaypoint;

    /**
     * View id of the last location button clicked; useLocation picks the end to fill from it, and
     * the permission result clicks that view again.
     */
    private int lastClickedId;

    private ProgressDialog progressDialog = null;

    /**
     * Wall-clock time of the last location click, compared with fix times to find fixes just
     * before and after it.
     */
    private long requestStartTime;

    /**
     * True from a location click until useLocation applies a fix.
     */
    private boolean awaitingLocation;

    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, which also
     * delivers location callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Bounded to two entries; getFirst is read as the older and getLast as the newer retained fix.
     */
    private BoundedQueue<Location> recentLocations = new BoundedQueue<>(2);

    private LocationCallback locationCallback;

    private CheckBox finishLineCheckBox, autoFinishCheckBox;

    private ImageButton pinButton;

    /**
     * Updates every second, no faster than every 250 ms, at high accuracy.
     */
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create().setInterval(1000).setFastestInterval(250).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Exact coordinate equality through LatLng; false when either fix is null.
     */
    private boolean isSameLocation(Location first, Location second) {

        if (first != null && second != null) {

            LatLng l1 = new LatLng(first.getLatitude(), first.getLongitude());
            LatLng l2 = new LatLng(second.getLatitude(), second.getLongitude());

            return l1.equals(l2);
        }

        return false;
    }

    /**
     * Request code 2 picks the pin and 3 the committee; onActivityResult routes the returned
     * waypoint by that code.
     */
    private void startChooseWaypoint(int requestCode) {

        Intent intent = new Intent(this, ChooseWaypointActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void dismissProgress() {

        // The isShowing check lets the timeout and cancel paths both call this without harm.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    // Our location callback.

    private void onLocationReceived(Location location) {

        // Fixes arriving with no click pending are only stored by the add at the end.
        if (awaitingLocation) {

            // Widest gap allowed between the click and each fix used for interpolation.
            long maxInterval = TimeUnit.SECONDS.toMillis(1);

            if (recentLocations.size() > 0) {

                Location lastLocation = recentLocations.getLast();

                // period1 is how long before the click the newest stored fix was taken; period2 is
                // how long after the click this new fix was taken.
                long period1 = requestStartTime - lastLocation.getTime();
                long period2 = location.getTime() - requestStartTime;

                // Example: stored fix at 10,000 ms, click at 10,400 ms, new fix at 10,900 ms gives
                // period1 400 and period2 500, both under one second, so the point lies 400/900 of
                // the way from the stored fix to the new one.
                if (period1 > 0 && period1 < maxInterval && period2 > 0 && period2 < maxInterval) {

                    // We have two separate position readings surrounding the time of the button click. Perform interpolation,
                    // unless the two positions are the same.

                    if (!isSameLocation(lastLocation, location)) {

                        interpolateLocation(lastLocation, location, period1);

                    } else {  // Positions are the same

                        useLocation(location.getLatitude(), location.getLongitude());
                    }
                    
                } else if (period1 < 0) {
                    
                    // The newest stored fix is later than the click, so the older stored fix and
                    // the newest stored one are tried as the bracketing pair instead.
                    Location first = recentLocations.getFirst();

                    period1 = requestStartTime - first.getTime();
                    period2 = lastLocation.getTime() - requestStartTime;
                    
                    // If the older stored fix is also after the click, or either gap is a second
                    // or more, the oldest fix is used as is.
                    if (period1 > 0 && period1 < maxInterval && period2 > 0 && period2 < maxInterval) {

                        // We have two separate position readings surrounding the time of the button click. Perform interpolation,
                        // unless the two positions are the same.

                        if (!isSameLocation(first, lastLocation)) {

                            interpolateLocation(first, lastLocation, period1);

                        } else {  // Positions are the same

                            useLocation(first.getLatitude(), first.getLongitude());
                        }

                    } else {

                        // Use the oldest location available.

                        useLocation(first.getLatitude(), first.getLongitude());
                    }
                    
                } else {

                    // Use last location available.

                    useLocation(location.getLatitude(), location.getLongitude());
                }

            } else {

                // No previous locations. Just use this one.

                useLocation(location.getLatitude(), location.getLongitude());
            }

            // A fix was applied, so the pending timeout is removed and the dialog closed.
            handler.removeCallbacks(timeoutRunnable);

            if (progressDialog.isShowing()) progressDialog.dismiss();
        }

        // Every fix is stored, including the one just used, so a later click can be bracketed by
        // it.
        recentLocations.add(location);
    }

    private void requestLocationUpdates() {

        // Without fine-location permission nothing is requested, and a location click then waits
        // until the timeout closes the dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);

            // The last known fix is fetched first to seed recentLocations before continuous
            // updates begin.
            client.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {

                @Override
                public void onComplete(Task<Location> task) {

                    Location location = null;

                    try {

                        location = task.getResult();

                    } catch (Exception e) {

                        // A failed lookup is reported and treated as no fix; updates are still
                        // requested below.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // The cached fix is kept only if it reports accuracy of 10 m or better and is
                    // at most 5 seconds old, so a coarse or stale fix does not become one side of
                    // an interpolation.
                    if (location != null && location.hasAccuracy() && location.getAccuracy() <= 10.0f && (System.currentTimeMillis() - location.getTime() <= TimeUnit.SECONDS.toMillis(5))) {

                        recentLocations.add(location);
                    }

                    // Delivered on the main looper, so onLocationReceived runs on the same thread
                    // as the click handlers and the timeout.
                    client.requestLocationUpdates(LOCATION_REQUEST, locationCallback, Looper.getMainLooper());
                }
            });
        }
    }
    
    private void requestLocationPermission() {

        // Request code 1; onActivityResult reads the first entry of "PermResults" as the outcome
        // of the single permission passed in "Perms".
        Intent intent = new Intent(this, PermissionsActivity.class);
        String[] perms = new String[1];
        perms[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        intent.putExtra("Perms", perms);
        startActivityForResult(intent, 1);
    }

    // Dismisses the progress dialog when no location arrives in time.

    private final Runnable timeoutRunnable = new Runnable() {

        @Override public void run() {

            dismissProgress();
        }
    };

    /**
     * An id other than the two location buttons changes neither end but still clears
     * awaitingLocation; captured points take the R.string.custom name.
     */
    private void useLocation(double lat, double lon) {

        switch (lastClickedId) {

            case R.id.committee_location:
                setCommittee(new Waypoint(getString(R.string.custom), lat, lon));
                break;

            case R.id.pin_location:
                setPin(new Waypoint(getString(R.string.custom), lat, lon));
                break;
        }

        awaitingLocation = false;
    }

    private void interpolateLocation(Location secondLastLocation, Location lastLocation, long period1) {

        // Here period2 is the whole gap between the two fixes; both callers require positive
        // sub-periods, so fraction lies strictly between 0 and 1 and interpolate moves that far
        // along the great-circle path.
        long period2 = lastLocation.getTime() - secondLastLocation.getTime();

        double fraction = period1 / ((double) period2);

        LatLng latLng = SphericalUtil.interpolate(new LatLng(secondLastLocation.getLatitude(), secondLastLocation.getLongitude()), new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), fraction);

        useLocation(latLng.latitude, latLng.longitude);
    }

    private void setPin(Waypoint pin) {

        // Null is ignored, so a start line without a pin leaves the current pin display unchanged.
        if (pin != null) {

            // Set pin waypoint and display the name.
            pinWaypoint = pin;
            pinNameView.setText(getString(R.string.set_start_pin, pinWaypoint.getName()));

            // Display the lat/lon below pin button.
            pinLatLonView.setText(CoordinateFormatter.formatLatitude(pin.getLatitude()) + "\n" + CoordinateFormatter.formatLongitude(pin.getLongitude()));
            pinLatLonView.setVisibility(View.VISIBLE);

            // Only the pin button takes the waypoint's icon; setCommittee changes no button.
            pinButton.setImageResource(pin.getIconRes());
        }
    }

    private void setCommittee(Waypoint committee) {

        if (committee != null) {

            rcWaypoint = committee;
            committeeNameView.setText(getString(R.string.set_start_rc, rcWaypoint.getName()));
            committeeLatLonView.setText(CoordinateFormatter.formatLatitude(committee.getLatitude()) + "\n" + CoordinateFormatter.formatLongitude(committee.getLongitude()));
            committeeLatLonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On recreation only the saved ends are restored; the "Startline" extra and the stored
     * checkbox choices are read only on first creation.
     */
    private void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("Pin")) {

                setPin(savedInstanceState.getParcelable("Pin"));
            }

            if (savedInstanceState.containsKey("RC")) {

                setCommittee(savedInstanceState.getParcelable("RC"));
            }

        } else {

            if (this.getIntent().hasExtra("Startline")) {

                StartFinishLine startLine = this.getIntent().getParcelableExtra("Startline");
                setPin(startLine.getPin());
                setCommittee(startLine.getRc());
            }

            // Set check box to recall whether startline on map defaults to finish line, as well as auto-finish.

            if (SailWearPhoneApplication.getInstance().hasRaceAccess() == true) {

                // Activity-private preferences, the same file onOk writes these keys to.
                SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);

                finishLineCheckBox.setChecked(preferences.getBoolean(getString(R.string.pref_key_startline_use_finish), false));
                autoFinishCheckBox.setChecked(preferences.getBoolean(getString(R.string.pref_key_startline_auto_finish), false));
                // Auto-finish can be toggled only while the finish-line box is checked.
                autoFinishCheckBox.setEnabled(finishLineCheckBox.isChecked());

            } else {

                // Without race access auto-finish stays disabled and the stored choices are not
                // loaded.
                autoFinishCheckBox.setEnabled(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 1:

                // A granted result repeats the click that needed permission; updates are started
                // by onResume, which runs after this callback.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("PermResults") && (data.getIntArrayExtra("PermResults"))[0] == PackageManager.PERMISSION_GRANTED) {

                    // Re-execute request for location, if a location button was clicked.

                    View locationButton = findViewById(lastClickedId);

                    if (locationButton != null) onLocationBtn(locationButton);
                }
                break;

            case 2:     // Pin

                // The picker returns its choice under "Waypoint"; a missing bundle leaves the pin
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {

                    Bundle b = data.getExtras();

                    if (b != null) {

                        Waypoint pin = b.getParcelable("Waypoint");

                        setPin(pin);
                    }
                }
                break;

            case 3:     // Committee

                // Same handling as the pin case, applied to the committee end.
                if (resultCode == Activity.RESULT_OK) {

                    Bundle b = data.getExtras();

                    if (b != null) {

                        Waypoint committee = b.getParcelable("Waypoint");

                        setCommittee(committee);
                    }
                }
                break;
        }
    }

    public void onCancel(View view) {

        // The result stays RESULT_CANCELED either way; when an end was set it carries a
        // "Startline" extra in which the other end may be null.
        setResult(Activity.RESULT_CANCELED);

        // Return pin/rc, if set.

        if (pinWaypoint != null || rcWaypoint != null) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("Startline", new StartFinishLine(pinWaypoint, rcWaypoint));
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }

        finish();
    }

    public void onCommitteeBtn(View view) {

        startChooseWaypoint(3);
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_line);

        pinButton = findViewById(R.id.pin);
        pinNameView = findViewById(R.id.tv_pin_name);
        pinLatLonView = findViewById(R.id.tv_pin_lat_lon);

        committeeNameView = findViewById(R.id.tv_committee_name);
        committeeLatLonView = findViewById(R.id.tv_committee_lat_lon);

        finishLineCheckBox = findViewById(R.id.finishline_checkbox);
        autoFinishCheckBox = findViewById(R.id.auto_finish_checkbox);

        // Set whether finish line checkbox controls auto-finished race option.

        finishLineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Without race access a check is undone, auto-finish is cleared and disabled, and
                // the purchase screen opens for the finish-line feature.
                if (SailWearPhoneApplication.getInstance().hasRaceAccess() == true) {

                    autoFinishCheckBox.setEnabled(isChecked);

                } else {

                    finishLineCheckBox.setChecked(false);
                    autoFinishCheckBox.setChecked(false);
                    autoFinishCheckBox.setEnabled(false);

                    Intent intent = new Intent(SetStartLineActivity.this, PurchaseDialogActivity.class);
                    intent.putExtra("FeatureUse", "Finish Line");
                    startActivity(intent);
                }
            }
        });

        // Don't close dialog when touched outside.

        this.setFinishOnTouchOutside(false);

        // Every location in a result is passed to onLocationReceived in list order.
        locationCallback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult locationResult) {

                if (locationResult != null) {

                    for (Location location : locationResult.getLocations()) {

                        onLocationReceived(location);
                    }
                }
            }
        };

        // Back cancels the dialog but touching outside does not; cancelling removes the timeout
        // and closes the dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                handler.removeCallbacks(timeoutRunnable);

                dismissProgress();
            }
        });

        // Runs after the checkbox listener is attached, so restoring a checked finish-line box
        // goes through the listener's access check.
        restoreState(savedInstanceState);

        // Prompt user for ACCESS_FINE_LOCATION permission.

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) requestLocationPermission();
    }

    public void onLocationBtn(View view) {

        // Taken first so that every fix arriving after the click has a later time.
        requestStartTime = System.currentTimeMillis();

        lastClickedId = view.getId();

        awaitingLocation = true;

        progressDialog.setMessage(getString(R.string.location_progress_msg));
        progressDialog.show();

        // Abort if no location received in 1 minute.

        handler.postDelayed(timeoutRunnable, 60000);
    }
    
    public void onOk(View view) {

        // Both ends are required; with either missing an alert is shown and the activity stays
        // open.
        if (pinWaypoint == null || rcWaypoint == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.set_startline_latlon_alert_title);
            builder.setMessage(R.string.set_startline_latlon_alert_msg);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        Intent returnIntent = new Intent();

        // Recall whether or not startline is also the finish line and if there is an auto-finished race.

        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        returnIntent.putExtra("Startline", new StartFinishLine(pinWaypoint, rcWaypoint));

        boolean isChecked = finishLineCheckBox.isChecked();

        returnIntent.putExtra("UseAsFinish", isChecked);

        editor.putBoolean(getString(R.string.pref_key_startline_use_finish), isChecked);

        // AutoFinish is true only when both boxes are checked.
        isChecked = isChecked && autoFinishCheckBox.isChecked();

        returnIntent.putExtra("AutoFinish", isChecked);

        // Written only while the finish-line box is checked, so unchecking it keeps the saved
        // auto-finish choice. Example: finish unchecked, auto-finish checked returns UseAsFinish
        // false and AutoFinish false and stores only use-finish false.
        if (finishLineCheckBox.isChecked()) editor.putBoolean(getString(R.string.pref_key_startline_auto_finish), isChecked);

        // Return pin/rc.

        setResult(RESULT_OK, returnIntent);

        // apply writes the preferences asynchronously.
        editor.apply();

        finish();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The timeout and location updates stop while paused; onResume requests updates again and
        // restarts the timeout of a wait still shown.
        handler.removeCallbacks(timeoutRunnable);

        // Stops the updates requested in onResume so no fixes arrive while paused.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
    }

    public void onPinBtn(View view) {

        startChooseWaypoint(2);
    }

    @Override
    protected void onResume() {

        super.onResume();

        requestLocationUpdates();

        // A wait that onPause interrupted gets its timeout again.
        if (progressDialog.isShowing()) handler.postDelayed(timeoutRunnable, 60000);
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {

        // Only set ends are saved, matching the containsKey checks in restoreState.
        if (pinWaypoint != null) savedInstanceState.putParcelable("Pin", pinWaypoint);
        if (rcWaypoint != null) savedInstanceState.putParcelable("RC", rcWaypoint);

        super.onSaveInstanceState(savedInstanceState);
    }
}
