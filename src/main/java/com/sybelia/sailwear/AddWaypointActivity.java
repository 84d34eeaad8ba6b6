/*
 * Collects a waypoint's name, icon and position on one screen and returns it as a Waypoint result
 * extra. The position can be typed in one of three coordinate formats, prefilled from a Waypoint
 * or LatLng extra, picked on a map, or taken from a fused-location fix. Each coordinate field
 * holds only a magnitude. The sign lives in the drawable tag of the two hemisphere buttons, and
 * onOk applies it. A location fix starts in onLocationBtn, which sets locating, shows a dialog and
 * posts a 60-second timeout. onLocationUpdate either accepts a fix of 5 m or better or keeps the
 * best fix seen so far. The timeout, a cancelled dialog, a failed request or onPause end the fix
 * through finishLocationFix and stopLocating, which share locating, pendingLocation and
 * progressDialog.
 */
package com.sybelia.sailwear;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.PermissionsActivity;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.Waypoint;

public class AddWaypointActivity extends AppCompatActivity
{
    /**
     * High-accuracy fused location request with a 16 ms interval (the interval is in
     * milliseconds), so updates arrive as fast as the provider delivers them; the one static
     * request serves every instance.
     */
    private static final LocationRequest LOCATION_REQUEST =
            LocationRequest.create()
                    .setInterval(16)
                    .setFastestInterval(16)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Used only in onOk, to log which kind of add or edit produced the result.
     */
    private FirebaseAnalytics analytics;

    /**
     * Magnitudes parsed from the coordinate fields or set from extras in onCreate; they are never
     * negative here, because the watchers reject negative input and onCreate stores Math.abs
     * values.
     */
    private double latitude, longitude;
    /**
     * True only when the field's latest text parsed and fell inside its range; onOk and the format
     * listener rely on these flags rather than on latitude and longitude themselves.
     */
    private boolean latValid = false, lonValid = false;
    private EditText nameField;
    private Spinner iconSpinner;
    private Spinner formatSpinner;
    /**
     * Each button's tag holds the drawable id it shows, and that id is the only record of
     * north/south and east/west.
     */
    private ImageButton latHemisphereButton, lonHemisphereButton;
    private EditText latField;
    private EditText lonField;
    /**
     * Stays null until the first location tap; it is created before locating is set true, so
     * onLocationUpdate, which returns early when not locating, finds it set.
     */
    private ProgressDialog progressDialog = null;
    private LocationCallback locationCallback;
    /**
     * Most accurate fix below the 5 m target seen during the current request; stopLocating applies
     * it when the request ends.
     */
    private Location pendingLocation;
    /**
     * Created with the activity on the main thread, so the timeout runs there, alongside the
     * location callbacks that use the main looper.
     */
    private Handler handler = new Handler();
    /**
     * True only after a fresh create; it gates presetting the hemispheres from the last known
     * location.
     */
    private boolean initialLaunch = false;
    /**
     * Set from a location tap until a precise fix arrives or stopLocating runs; callbacks that
     * arrive while it is false are ignored.
     */
    private boolean locating = false;
    /**
     * Posted for 60 seconds by onLocationBtn; when it fires, it ends the request with whatever fix
     * has been gathered.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishLocationFix();
        }
    };

    /**
     * Shows each WaypointIcon as an image, in values() order, so a spinner position equals the
     * icon's ordinal; onOk and onCreate depend on that mapping.
     */
    public class WaypointIconAdapter extends ArrayAdapter<Waypoint.WaypointIcon>
    {
        public WaypointIconAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId, Waypoint.WaypointIcon.values());
        }

        /**
         * Inflates a fresh row on every call without reusing convertView, and sets only the image
         * for the icon at that position.
         */
        public View createView(int position, View convertView, ViewGroup parent)
        {
            View row = getLayoutInflater().inflate(R.layout.icon_spinner_row, parent, false);

            ImageView icon = row.findViewById(R.id.image);
            Waypoint.WaypointIcon wptIcon = Waypoint.WaypointIcon.values()[position];
            icon.setImageResource(wptIcon.getResId());

            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return createView(position, convertView, parent);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            return createView(position, convertView, parent);
        }
    }

    private double parseLatLon(String value)
    {
        double result;
        switch (getFormatIndex())
        {
            case 1:
                // degrees, decimal minute - replace '.' with ':'
                value = value.replaceFirst("\\.", ":");
                break;
            case 2:
                // degrees, minute, decimal second - replace first two '.' with ':'
                value = value.replaceFirst("\\.", ":").replaceFirst("\\.", ":");
                break;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = Location.convert(value);
        else
            result = CoordinateFormatter.parseCoordinate(value);
        return result;
    }

    /**
     * Applies the best kept fix, which may show the low-accuracy warning, then dismisses the
     * dialog and removes updates. Each step checks its own state, so the method also works when no
     * request or dialog exists.
     */
    private void stopLocating()
    {
        if(pendingLocation != null)
        {
            applyLocation(pendingLocation);
            // Cleared after use so that a later call does not apply the same fix again.
            pendingLocation = null;
        }

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        locating = false;
    }

    /**
     * The position (0, 1 or 2) is the format index passed to CoordinateFormatter and used by
     * parseLatLon.
     */
    private int getFormatIndex()
    {
        return formatSpinner.getSelectedItemPosition();
    }

    /**
     * Runs only on a fresh create; re-creation restores the saved spinner position instead. The
     * preference is stored as a string holding the index, with "0" as the default.
     */
    private void loadDefaultFormat()
    {
        Context context = getApplicationContext();
        SharedPreferences prefs = SailWearPhoneApplication.getInstance().getPreferences();

        int defFormatIndex = Integer.parseInt(prefs.getString(context.getString(R.string.pref_key_units_latlon), "0"));
        formatSpinner.setSelection(defFormatIndex);
    }

    /**
     * Unboxes the Integer drawable id that setHemisphereImage stored; onCreate sets both tags
     * before anything reads them.
     */
    private int getHemisphereTag(ImageButton hemisphereBtn)
    {
        return (int) hemisphereBtn.getTag();
    }

    /**
     * Ends a location request. If no fix has been kept yet, the last known location is used
     * instead. getResult throws when the task failed, which leaves pendingLocation null.
     * stopLocating runs only once that lookup completes, so the dialog stays up meanwhile. The
     * lookup is not tied to the activity, so it completes even after the screen has stopped. A
     * precise fix that ended the request meanwhile is not replaced by the last known location.
     */
    private void finishLocationFix()
    {
        // The fallback needs fine location permission.
        if (pendingLocation == null && locating &&
                ContextCompat.checkSelfPermission(AddWaypointActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnCompleteListener(
                    new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            try {
                                pendingLocation = locating ? task.getResult() : null;
                            } catch (Exception ignored) {
                                pendingLocation = null;
                            }
                            // Runs whether the lookup failed, returned null or returned a fix; a
                            // null result closes the dialog and removes updates without applying
                            // anything.
                            stopLocating();
                        }
                    });
        } else
            stopLocating();
    }

    /**
     * Accepts a fix at once when its accuracy radius is 5 m or less, or when
     * GpsForegroundService.running is set. Otherwise it keeps the fix only if it beats the kept
     * one. For example, fixes of 12, 8 and 15 m keep the 8 m fix and show 8 m in the dialog; a
     * following 4 m fix is applied and ends the request.
     */
    private void onLocationUpdate(@NonNull Location location)
    {
        // A batch can hold several locations; once one is accepted, the rest of the batch is
        // skipped here.
        if (!locating)
            return;
        if (location.getAccuracy() <= 5.0f || GpsForegroundService.running)
        {
            applyLocation(location);
            // Dropped so that a later stopLocating cannot overwrite the precise fix with a worse
            // one.
            pendingLocation = null;
            handler.removeCallbacks(timeoutRunnable);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
            locating = false;
        }
        else if (pendingLocation == null || location.getAccuracy() < pendingLocation.getAccuracy())
        {
            pendingLocation = location;
            progressDialog.setMessage(getString(R.string.location_progress_msg_update,
                    CoordinateFormatter.formatDistance(5.0), CoordinateFormatter.formatDistance(location.getAccuracy())));
        }
    }

    /**
     * Request code 1 routes the answer to onActivityResult, which retries onLocationBtn when the
     * single requested permission is granted.
     */
    private void requestLocationPermission()
    {
        Intent permIntent = new Intent(this, PermissionsActivity.class);
        String[] permissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
        permIntent.putExtra("Perms", permissions);
        startActivityForResult(permIntent, 1);
    }

    /**
     * Takes signed degrees: the sign goes to the hemisphere buttons and the magnitude to the
     * fields. For example, -33.86, 151.2 selects south and east and writes 33.86 and 151.2 in the
     * current format.
     */
    private void setCoordinates(double lat, double lng)
    {
        int formatIndex = getFormatIndex();
        formatSpinner.setSelection(formatIndex);

        updateHemisphereIcons(lat, lng);
        latField.setText(CoordinateFormatter.formatCoordinate(Math.abs(lat), formatIndex));
        lonField.setText(CoordinateFormatter.formatCoordinate(Math.abs(lng), formatIndex));
    }

    /**
     * Uses the same 5 m threshold as onLocationUpdate, so a kept or last-known fallback fix above
     * 5 m shows this warning after being written to the fields.
     */
    private void applyLocation(@NonNull Location location)
    {
        setCoordinates(location.getLatitude(), location.getLongitude());

        if (location.getAccuracy() > 5.0f && !GpsForegroundService.running)
        {
            // Warn about the low accuracy of the fix
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add_wpt_acc_alert_title);
            builder.setMessage(R.string.add_wpt_acc_alert_msg);
            builder.setPositiveButton(R.string.ok, new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            builder.create().show();
        }
    }

    /**
     * Keeps the tag equal to the image so that getHemisphereTag, onOk and onSaveInstanceState read
     * what the user sees.
     */
    private void setHemisphereImage(ImageButton hemisphereBtn, int imageId)
    {
        hemisphereBtn.setImageResource(imageId);
        hemisphereBtn.setTag(imageId);
    }

    /**
     * Zero counts as north and east.
     */
    private void updateHemisphereIcons(double latitude, double longitude)
    {
        if (latitude >= 0.0)
            setHemisphereImage(latHemisphereButton, R.drawable.ic_north);
        else
            setHemisphereImage(latHemisphereButton, R.drawable.ic_south);

        if (longitude >= 0.0)
            setHemisphereImage(lonHemisphereButton, R.drawable.ic_east);
        else
            setHemisphereImage(lonHemisphereButton, R.drawable.ic_west);
    }

    /**
     * Code 1 is the permission screen; results[0] is the answer for the one permission requested.
     * Code 2 is the map picker, which returns a LatLng under the lowercase key "latlng".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("PermResults")) {
                    int[] results = data.getIntArrayExtra("PermResults");
                    if(results[0] == PackageManager.PERMISSION_GRANTED)
                        onLocationBtn(null);
                }
            }
        }
        else if(requestCode == 2) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("latlng"))
            {
                LatLng latLng = data.getParcelableExtra("latlng");
                setCoordinates(latLng.latitude, latLng.longitude);
            }
        }
    }

    /** Called when the user taps the Cancel button */
    public void onCancel(View view)
    {
        // Returns no data; the caller gets only RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Spinners, buttons, fields and watchers are set up before any state is prefilled or restored,
     * because those steps write through them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_waypoint);
        analytics = FirebaseAnalytics.getInstance(this);

        // Find fields from widgets
        nameField = findViewById(R.id.wpt_name);

        iconSpinner = findViewById(R.id.mark_spinner);
        ArrayAdapter<Waypoint.WaypointIcon> iconAdapter = new WaypointIconAdapter(this, R.layout.icon_spinner_row);
        iconSpinner.setAdapter(iconAdapter);

        formatSpinner = findViewById(R.id.latlon_spinner);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Re-renders each valid stored magnitude in the newly chosen format, so the text
                // stays parseable under the format that parseLatLon now applies.
                if(latValid)
                    latField.setText(CoordinateFormatter.formatCoordinate(latitude, position));
                if(lonValid)
                    lonField.setText(CoordinateFormatter.formatCoordinate(longitude, position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        latHemisphereButton = findViewById(R.id.wpt_lat_img);
        // North and east are the defaults until extras, saved state or a location say otherwise.
        latHemisphereButton.setImageResource(R.drawable.ic_north);
        latHemisphereButton.setTag(R.drawable.ic_north);
        lonHemisphereButton = findViewById(R.id.wpt_lon_img);
        lonHemisphereButton.setImageResource(R.drawable.ic_east);
        lonHemisphereButton.setTag(R.drawable.ic_east);

        latField = findViewById(R.id.wpt_lat);
        lonField = findViewById(R.id.wpt_lon);

        // Latitude magnitude must lie within 0 to 90; a negative value is rejected because the
        // sign comes from the hemisphere button. Empty text clears validity without an error. An
        // out-of-range value is still stored in latitude, but latValid stays false.
        latField.addTextChangedListener(new TextFieldWatcher(latField)
        {
            @Override
            public void onTextValueChanged(TextView view, String value)
            {
                try
                {
                    if(value.length() > 0) {
                        latitude = parseLatLon(value);
                        if (latitude < 0 || latitude > 90) {
                            view.setError(getString(R.string.lat_error));
                            latValid = false;
                        } else
                            latValid = true;
                    }
                    else
                        latValid = false;
                }
                catch (IllegalArgumentException e)
                {
                    view.setError(getString(R.string.format_error));
                    latValid = false;
                }
            }
        });

        // Same rules as latitude, with a range of 0 to 180 for longitude.
        lonField.addTextChangedListener(new TextFieldWatcher(lonField)
        {
            @Override
            public void onTextValueChanged(TextView view, String value)
            {
                try
                {
                    if(value.length() > 0) {
                        longitude = parseLatLon(value);
                        if (longitude < 0 || longitude > 180) {
                            view.setError(getString(R.string.lon_error));
                            lonValid = false;
                        } else
                            lonValid = true;
                    }
                    else
                        lonValid = false;
                }
                catch (IllegalArgumentException e)
                {
                    view.setError(getString(R.string.format_error));
                    lonValid = false;
                }
            }
        });

        // Updates are delivered on the main looper, so each location in a batch reaches
        // onLocationUpdate in order on the UI thread.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations())
                        onLocationUpdate(location);
                }
            }
        };

        if (savedInstanceState == null) // Creating
        {
            initialLaunch = true;

            // Load the default format from preferences
            loadDefaultFormat();

            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                // A Waypoint extra means editing and takes precedence over a LatLng extra; both
                // paths store magnitudes and pass the signed values to the hemisphere buttons.
                Waypoint waypoint = bundle.getParcelable("Waypoint");
                if (waypoint != null) {
                    nameField.setText(waypoint.getName());
                    latitude = Math.abs(waypoint.getLatitude());
                    latField.setText(CoordinateFormatter.formatCoordinate(latitude, getFormatIndex()));
                    longitude = Math.abs(waypoint.getLongitude());
                    lonField.setText(CoordinateFormatter.formatCoordinate(longitude, getFormatIndex()));
                    updateHemisphereIcons(waypoint.getLatitude(), waypoint.getLongitude());
                    iconSpinner.setSelection(waypoint.getIcon().ordinal());
                    setTitle(R.string.edit_wpt);
                }
                else {
                    LatLng latlng = bundle.getParcelable("Latlng");
                    if (latlng != null) {
                        latitude = Math.abs(latlng.latitude);
                        latField.setText(CoordinateFormatter.formatCoordinate(latitude, getFormatIndex()));
                        longitude = Math.abs(latlng.longitude);
                        lonField.setText(CoordinateFormatter.formatCoordinate(longitude, getFormatIndex()));
                        updateHemisphereIcons(latlng.latitude, latlng.longitude);
                    }
                }
            }
        }
        else { // Re-creating
            // Only the format and the hemisphere drawables are kept in this bundle; the field text
            // is not part of it.
            formatSpinner.setSelection(savedInstanceState.getInt("Format"));
            setHemisphereImage(latHemisphereButton, savedInstanceState.getInt("Latitude"));
            setHemisphereImage(lonHemisphereButton, savedInstanceState.getInt("Longitude"));
            if (getIntent().hasExtra("Waypoint"))
                setTitle(R.string.edit_wpt);
            initialLaunch = false;
        }

        // Preset the hemispheres from the last known location
        if(initialLaunch && (!latValid || !lonValid) &&
                ContextCompat.checkSelfPermission(AddWaypointActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null)
                                updateHemisphereIcons(location.getLatitude(), location.getLongitude());
                        }
                    });
        }
    }

    /** Called when the user taps the Location button */
    public void onLocationBtn(View view)
    {
        if (ContextCompat.checkSelfPermission(AddWaypointActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestLocationPermission();
        else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.location_progress_msg));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.removeCallbacks(timeoutRunnable);
                    finishLocationFix();
                }
            });
            progressDialog.show();
            // Set before updates are requested so that the first callback is accepted.
            locating = true;

            LocationServices.getFusedLocationProviderClient(this)
                    .requestLocationUpdates(LOCATION_REQUEST, locationCallback, Looper.getMainLooper())
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            finishLocationFix();
                        }
                    });

            // Stop waiting for a better fix after 60 seconds; a timeout left from an earlier
            // request is dropped first.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 60 * 1000);
        }
    }

    /** Called when the user taps the Location on Map button */
    public void onMapLocationBtn(View view)
    {
        // Request code 2 routes the picked position to onActivityResult.
        Intent mapIntent = new Intent(this, LatLngMapPickerActivity.class);
        startActivityForResult(mapIntent, 2);
    }

    /** Called when the user taps the OK button */
    public void onOk(View view)
    {
        if(latValid && lonValid)
        {
            if(nameField.getText().toString().length() > 0) {
                Waypoint.WaypointIcon icon = Waypoint.WaypointIcon.values()[iconSpinner.getSelectedItemPosition()];
                if (getHemisphereTag(latHemisphereButton) == R.drawable.ic_south)
                    latitude = -latitude;
                if (getHemisphereTag(lonHemisphereButton) == R.drawable.ic_west)
                    longitude = -longitude;
                Waypoint waypoint = new Waypoint(nameField.getText().toString(), latitude, longitude, icon);

                Intent data = new Intent();
                data.putExtra("Waypoint", waypoint);
                setResult(Activity.RESULT_OK, data);
                finish();

                // An edit is recognised by the title, and an add from a position by a LatLng
                // extra; the event is logged only when SailwearApp.isReady() returns true.
                if (SailwearApp.isReady())
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Mark");
                    if (getTitle().toString().equals(getString(R.string.edit_wpt))) {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "edit-mark");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Edit Mark");
                    } else {
                        Bundle extras = getIntent().getExtras();
                        if (extras == null || extras.getParcelable("Latlng") == null) {
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "add-mark");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Add Mark");
                        } else {
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "add-latlng-mark");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Add Mark LatLng");
                        }
                    }
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
            else
            {
                // Ask for a name
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.add_name_alert_title);
                builder.setMessage(R.string.add_wpt_name_alert_msg);
                builder.setPositiveButton(R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                builder.create().show();
            }
        }
        else
        {
            // Ask for a valid position
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add_wpt_latlon_alert_title);
            builder.setMessage(R.string.add_wpt_latlon_alert_msg);
            builder.setPositiveButton(R.string.ok, new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            builder.create().show();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The timeout is removed first so it cannot fire after the pause; any request still
        // running then ends with the best fix gathered so far.
        handler.removeCallbacks(timeoutRunnable);
        finishLocationFix();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stores the format index and both drawable ids, which onCreate reads back under the same
        // keys.
        savedInstanceState.putInt("Format", getFormatIndex());
        savedInstanceState.putInt("Latitude", getHemisphereTag(latHemisphereButton));
        savedInstanceState.putInt("Longitude", getHemisphereTag(lonHemisphereButton));
        super.onSaveInstanceState(savedInstanceState);
    }

    public void toggleLatHemisphere(View view)
    {
        // Any tag other than north flips to north, so the button cycles between the two states
        // only.
        if(getHemisphereTag(latHemisphereButton) == R.drawable.ic_north)
            setHemisphereImage(latHemisphereButton, R.drawable.ic_south);
        else
            setHemisphereImage(latHemisphereButton, R.drawable.ic_north);
    }

    public void toggleLonHemisphere(View view)
    {
        // Any tag other than east flips to east.
        if(getHemisphereTag(lonHemisphereButton) == R.drawable.ic_east)
            setHemisphereImage(lonHemisphereButton, R.drawable.ic_west);
        else
            setHemisphereImage(lonHemisphereButton, R.drawable.ic_east);
    }
}
