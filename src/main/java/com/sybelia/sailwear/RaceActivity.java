/*
 * Runs the live race screen on the phone. The activity binds to GpsForegroundService. A listener
 * on the service posts each callback as a message to RaceHandler, which redraws map overlays,
 * instrument views and the timer on the main looper. Startup runs in a chain: onStart checks
 * location settings, then the fine-location permission, then starts the service. Results from the
 * route, timer and start-line screens are held in pending fields until the service is bound.
 * refreshRaceDisplay then pushes them into the service. When the race finishes, the Race is stored
 * in a tagged RaceFragment and a summary dialog decides when the activity closes.
 */
package com.sybelia.sailwear;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;
import com.sybelia.sailwear.map_tiles.SailwareMapFragment;
import com.sybelia.sailwearlibrary.AverageLocation;
import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.DynamicTrack;
import com.sybelia.sailwearlibrary.GeoMath;
import com.sybelia.sailwearlibrary.PermissionsActivity;
import com.sybelia.sailwearlibrary.Race;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Target;
import com.sybelia.sailwearlibrary.Track;
import com.sybelia.sailwearlibrary.views.LaylineView;
import com.sybelia.sailwearlibrary.views.StartLineView;
import com.sybelia.sailwearlibrary.views.TargetDescView;
import com.sybelia.sailwearlibrary.views.TargetView;
import com.sybelia.sailwearlibrary.views.VmcView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the map-ready callback, camera-move listener, legacy location-settings result callback
 * and popup-menu handler for its own screen.
 */
public class RaceActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
                                                               ResultCallback<LocationSettingsResult>,
                                                               PopupMenu.OnMenuItemClickListener {
    /**
     * Set only once the map fragment's view has been laid out; fitMapToBounds does nothing while
     * it is null, so the camera is not moved before the view has a size.
     */
    private View mapView;
    /**
     * Built in the same first-layout callback as mapView; the heading marker is not created until
     * this exists.
     */
    private CompassBitmap compassIconFactory;
    /**
     * Yellow boat-to-mark line, created on first use and then updated with setPoints;
     * clearTargetLines removes it when the target is a start line.
     */
    private Polyline targetLine;
    /**
     * Green heading line shared by start-line and mark modes; it is never cleared, only
     * re-pointed.
     */
    private Polyline bearingLine;
    /**
     * Magenta line from the mark to the projected heading point, hidden rather than removed when
     * the mark is outside the tacking angle.
     */
    private Polyline vmgLine;
    /**
     * Line and markers for the service's start line, removed and redrawn on every
     * updateStartFinishOverlay call.
     */
    private Polyline startFinishLineOverlay;
    /**
     * Semi-transparent compass marker labelled with the heading, drawn under arrowMarker by
     * z-index.
     */
    private Marker headingMarker;
    /**
     * Boat arrow, rotated to the raw GPS bearing whenever the location has one.
     */
    private Marker arrowMarker;
    private List<Marker> startFinishMarkers;
    /**
     * Route overlay markers and line; both are removed and rebuilt on each updateRouteOverlay so a
     * changed route never leaves stale marks.
     */
    private List<Marker> routeMarkers;
    private Polyline routeLine;
    private Polyline trackLine;
    /**
     * Tack-angle markers from a DynamicTrack, rebuilt in updateTrackOverlay; the last entry
     * supplies the angle shown in the tack toast.
     */
    private List<Track.TackingAngleMarker> tackAngleMarkers;
    private TargetView targetHeading;
    private LaylineView laylineView;
    private VmcView vmcView;
    private TargetDescView targetNameView;
    private TargetDescView nextTargetNameView;
    private LinearLayout targetDescsLayout;
    /**
     * Indeterminate dialog shown while the service waits for a first fix, closed by the first
     * fitMapToBounds or by onDestroy.
     */
    private ProgressDialog progressDialog;
    private LinearLayout startLayout;
    private LinearLayout markLayout;
    private StartLineView startLineView;
    private Button timerButton;
    private Button followBoatButton;
    /**
     * Only valid while serviceBound is true; every use outside the connection callbacks is guarded
     * by that flag or reached only through guarded paths.
     */
    private GpsForegroundService gpsService;

    /**
     * Looked up by tag in onCreate so a recreated activity keeps the same instance and its
     * finished Race; onPause removes it only when the activity is finishing.
     */
    private RaceFragment raceFragment;

    /**
     * Holds the activity through a WeakReference, so a message still queued after the activity has
     * been collected is simply dropped.
     */
    private static class RaceHandler extends Handler {
        private final WeakReference<RaceActivity> activityRef;

        public RaceHandler(RaceActivity activity) {
            // The no-argument Handler constructor uses the current thread's Looper; this runs
            // while the activity is being constructed, which happens on the main thread.
            super();
            activityRef = new WeakReference<RaceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RaceActivity activity = activityRef.get();
            if (activity != null) {
                // Codes: 1 location update, 2 timer tick carrying a Long of milliseconds left, 3
                // race finished carrying the Race, 4 tack detected.
                switch (msg.what) {
                    case 1:
                        // A location message can still be queued after unbinding, and
                        // updateRaceState dereferences gpsService, so it is skipped unless bound.
                        if (activity.serviceBound) {
                            activity.updateRaceState();
                        }
                        break;
                    case 2:
                        Long millisRemaining = (Long) msg.obj;
                        activity.updateTimerText(millisRemaining);
                        break;
                    case 3:
                        activity.finishRace((Race)msg.obj);
                        break;
                    case 4:
                        activity.showCurrentTackAngle();
                        break;
                }
            }
        }
    }

    GoogleMap googleMap;
    private boolean serviceBound = false;
    private Route pendingRoute = null;
    private StartFinishLine pendingStartLine = null;
    private StartFinishLine pendingFinishLine = null;
    private boolean useAsFinish = false;
    private boolean autoFinish = false;
    private long countdownMillis = 0;
    private long timeOfDayMillis = 0;
    private boolean followingBoat = false;
    private AverageLocation averageLocation = null;

    /**
     * Each callback only posts a message, so the UI work in handleMessage runs on the handler's
     * looper whatever thread the service calls from.
     */
    private GpsForegroundService.RaceListener serviceListener = new GpsForegroundService.RaceListener() {
        private Handler handler = new RaceHandler(RaceActivity.this);

        @Override
        public void onRaceFinished(Race race) {
            Message message = handler.obtainMessage(3, race);
            handler.sendMessage(message);
        }

        @Override
        public void onLocationUpdate() {
            Message message = handler.obtainMessage(1);
            handler.sendMessage(message);
        }

        @Override
        public void onTimerTick(long millisRemaining) {
            Message message = handler.obtainMessage(2, millisRemaining);
            // Timer ticks jump ahead of queued location redraws so the countdown text does not lag
            // behind them.
            handler.sendMessageAtFrontOfQueue(message);
        }

        @Override
        public void onTack() {
            Message message = handler.obtainMessage(4);
            handler.sendMessage(message);
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GpsForegroundService.ServiceBinder serviceBinder = (GpsForegroundService.ServiceBinder) service;
            gpsService = serviceBinder.getService();
            // The listener is registered before serviceBound is set; messages it posts are handled
            // only after this callback returns on the main thread, so they see the flag as true.
            gpsService.addListener(serviceListener);
            serviceBound = true;
            // Covers binding to a service that is already tracking, for example after the activity
            // was recreated mid-race.
            if (GpsForegroundService.running) {
                keepScreenOn();
            }
            // Applies any route, start line or timer values that arrived through onActivityResult
            // before the service was bound.
            refreshRaceDisplay();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so handler messages and UI actions stop using gpsService.
            gpsService.removeListener(serviceListener);
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race);
        FirebaseAnalytics.getInstance(this);

        targetDescsLayout = findViewById(R.id.target_descs_layout);
        targetHeading = findViewById(R.id.target_heading);
        vmcView = findViewById(R.id.percent_vmc);
        laylineView = findViewById(R.id.layline);
        targetNameView = findViewById(R.id.target_name);
        // Clears the target label until the service supplies a target.
        targetNameView.setTarget(null, null);
        nextTargetNameView = findViewById(R.id.target_next_name);
        timerButton = findViewById(R.id.timer_button);
        markLayout = findViewById(R.id.mark_layout);
        startLayout = findViewById(R.id.start_layout);
        startLineView = findViewById(R.id.start_info);
        followBoatButton = findViewById(R.id.follow_boat);
        SailwareMapFragment mapFragment = (SailwareMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // googleMap stays null until onMapReady runs; every overlay method checks it, so drawing
        // before then is skipped.
        mapFragment.getMapAsync(this);
        setupCompassOverlay(mapFragment);
        FragmentManager fm = getSupportFragmentManager();
        // On a configuration change the fragment manager has already restored the tagged fragment,
        // so a new one is added only the first time.
        raceFragment =(RaceFragment) fm.findFragmentByTag("RaceFragment");
        if (raceFragment == null) {
            raceFragment = new RaceFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(raceFragment, "RaceFragment");
            transaction.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        // Binds in onCreate and unbinds in onDestroy, so the connection spans the whole activity
        // lifetime.
        bindGpsService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from system settings re-runs the settings, permission
        // and service checks.
        checkLocationSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener before unbinding so the service no longer calls into this destroyed
        // activity.
        if (serviceBound) {
            gpsService.removeListener(serviceListener);
            unbindService(serviceConnection);
            serviceBound = false;
        }
        dismissLocationProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so values saved there by child screens are
        // applied here when the service is already bound.
        refreshRaceDisplay();

        if (serviceBound) {
            // The finish line returned with a cancelled start-line result is only handed over
            // here, not in refreshRaceDisplay, and is cleared once it has been passed on.
            if (pendingFinishLine != null) {
                gpsService.setPendingLine(pendingFinishLine);
                pendingFinishLine = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the fragment only when finishing drops the stored race; a configuration change
        // keeps it.
        if (isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(raceFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 route chooser, 2 timer setup or adjust, 3 permission screen, 4
        // location-settings resolution, 5 start-line setup.
        switch(requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        pendingRoute = extras.getParcelable("Route");
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // A non-zero countdown wins; a time of day is read only when the countdown
                        // is zero. Both are held until updateTimerState hands them to the service.
                        long countdownTime = extras.getLong("Countdown");
                        if (countdownTime != 0) {
                            countdownMillis = countdownTime;
                        } else {
                            long timeOfDay = extras.getLong("TimeOfDay");
                            if (timeOfDay != 0) {
                                timeOfDayMillis = timeOfDay;
                            }
                        }
                    }
                }
                break;
            case 3:
                // Without a permission result the race screen cannot track, so any missing or
                // failed result closes it.
                if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("PermResults")) {
                    finish();
                } else {
                    int[] perms = data.getIntArrayExtra("PermResults");
                    // Only ACCESS_FINE_LOCATION was requested, so the first entry is the only one
                    // checked.
                    if (perms[0] == PackageManager.PERMISSION_GRANTED)
                        startGpsService();
                    else
                        finish();
                }
                break;
            case 4:
                // A successful settings resolution continues to the permission check, a cancelled
                // one closes the screen, and any other result code is ignored.
                if (resultCode == Activity.RESULT_OK) {
                    checkLocationPermission();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The three values are applied together in updateStartFinishOverlay and
                        // then reset.
                        pendingStartLine = extras.getParcelable("Startline");
                        useAsFinish = extras.getBoolean("UseAsFinish");
                        autoFinish = extras.getBoolean("AutoFinish");
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled start-line setup may still return a line, which is kept as the
                    // pending finish line for onResume.
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            pendingFinishLine = extras.getParcelable("Startline");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Legacy settings callback; each status code either advances to the permission check, launches
     * a resolution or does nothing.
     */
    @Override
    public void onResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        int resultCode = status.getStatusCode();
        switch (resultCode) {
            case LocationSettingsStatusCodes.SUCCESS:
                checkLocationPermission();
                return;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // The resolution result comes back through onActivityResult with request code
                    // 4.
                    status.startResolutionForResult(this, 4);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                ContentResolver contentResolver = getContentResolver();
                // An unavailable settings change is acted on only in airplane mode. If the GPS
                // provider is still enabled, the check proceeds to permissions. Otherwise the user
                // is sent to location settings, or the screen closes on cancel.
                int airplaneSetting = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0);
                if (airplaneSetting != 0) {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    boolean providerEnabled = false;
                    try {
                        // A failure querying the provider is logged and treated as a disabled GPS
                        // provider, which leads to the settings dialog.
                        providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                    if (providerEnabled) {
                        checkLocationPermission();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.location_enable_alert_title);
                        builder.setMessage(R.string.location_enable_alert_msg);
                        builder.setPositiveButton(R.string.settings_icon_name, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Opening settings does not close this screen; onStart repeats the
                                // checks when the user returns.
                                RaceActivity.this.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RaceActivity.this.finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Places a toast just below anchorView, centred horizontally on it. The anchor position is
     * measured in window coordinates, and the toast's natural width comes from measuring its view
     * with unspecified specs.
     */
    public void positionToast(Toast toast, View anchorView, Window window, int xOffset, int yOffset) {
        Rect rectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        // Offsets of the anchor from the visible frame's left and top edges.
        int appLeft = location[0] - rectangle.left;
        int appTop = location[1] - rectangle.top;
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // UNSPECIFIED specs let the toast view take its natural size, bounded only by the display
        // metrics passed as hints.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED);
        toast.getView().measure(widthSpec, heightSpec);
        int toastWidth = toast.getView().getMeasuredWidth();
        // Centres the toast under the anchor: anchor width 600 and toast width 400 give x = appLeft
        // + 100 + xOffset.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, appLeft + ((anchorView.getWidth() - toastWidth) / 2) + xOffset,
                appTop + anchorView.getHeight() + yOffset);
    }

    /**
     * Keeps the map north-up with no rotate gestures, built-in compass or toolbar, because heading
     * is drawn by the activity's own markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // A user gesture or an API animation sets followingBoat, which makes updateRaceState stop
        // refitting the camera, and shows the button that turns refitting back on.
        if ((reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE ||
                reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) && googleMap != null) {
            followingBoat = true;
            followBoatButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears followingBoat and hides the button, so the next location update fits the map to the
     * target again.
     */
    public void onFollowBoat(View view) {
        if (googleMap != null) {
            followBoatButton.setVisibility(View.GONE);
            followingBoat = false;
        }
    }

    /**
     * With no active timer it opens setup. If the timer is active and isTimerPaused is false it
     * calls resumeTimer. If it is paused and there is no separate start time it opens the adjust
     * screen.
     */
    public void onTimer(View view) {
        if (serviceBound) {
            if (!gpsService.isTimerActive()) {
                openTimerSetup();
            } else if (!gpsService.isTimerPaused()) {
                gpsService.resumeTimer();
            } else if (!gpsService.hasSeparateStartTime()) {
                openTimerAdjust();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.adjust_timer:
                // Adjusting is offered only when the service has no separate start time, the same
                // rule onTimer uses.
                if (serviceBound && !gpsService.hasSeparateStartTime()) {
                    openTimerAdjust();
                    break;
                }
                break;
            case R.id.course:
                Intent routeIntent = new Intent(this, ChooseRouteActivity.class);
                startActivityForResult(routeIntent, 1);
                break;
            case R.id.new_timer:
                if (serviceBound) {
                    openTimerSetup();
                }
                break;
            case R.id.race_info:
                if (serviceBound) {
                    showRaceInfo();
                }
                break;
            case R.id.startline:
                // The start-line tool is opened only when this access check passes; otherwise the
                // purchase screen gets a FeatureUse extra naming the feature.
                if (SailWearPhoneApplication.getInstance().hasAccessFrom2018()) {
                    checkStartLine();
                } else {
                    Intent purchaseIntent = new Intent(this, PurchaseDialogActivity.class);
                    purchaseIntent.putExtra("FeatureUse", "Start Line");
                    startActivity(purchaseIntent);
                }
                break;
            default:
                // Returning false lets other handlers see menu items this screen does not handle.
                return false;
        }
        return true;
    }

    /**
     * Builds the race popup each time it is shown, with this activity as its click listener.
     */
    public void showPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.race_popup);
        popup.show();
    }

    /**
     * Ends the race only when bound and the service is running; the service returns the finished
     * Race, which goes through the same path as a service-reported finish.
     */
    public void onStopRace(View view) {
        if (serviceBound && GpsForegroundService.running) {
            finishRace(gpsService.finishRace());
        }
    }

    /**
     * The screen-on flag is cleared first. A race with no track points closes the screen at once,
     * otherwise the summary dialog decides when to finish. The analytics event is logged in both
     * cases.
     */
    private void finishRace(Race race) {
        getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        raceFragment.setRace(race);
        if (race.getTrack() != null && race.getTrack().size() > 0) {
            showRaceSummary();
        } else {
            finish();
        }
        if (SailwearApp.isReady()) {
            Bundle bundle = new Bundle();
            bundle.putString("race_duration", CoordinateFormatter.formatDuration(race.getRaceDuration()));
            bundle.putLong("has_course_long", race.getRoute() != null ? 1L : 0L);
            bundle.putLong("has_start_line_long", race.getStartLine() != null ? 1L : 0L);
            bundle.putLong("has_finish_line_long", race.getFinishLine() != null ? 1L : 0L);
            // The used_timer_long flag is 1 when the race has a separate start time and 0
            // otherwise.
            bundle.putLong("used_timer_long", !race.hasSeparateStartTime() ? 0L : 1L);
            FirebaseAnalytics.getInstance(this).logEvent("race_complete", bundle);
        }
    }

    /**
     * Target stepping is passed to the service; the new target appears on the next location
     * update.
     */
    public void nextTarget(View view) {
        if (serviceBound && GpsForegroundService.running) {
            gpsService.advanceTarget();
        }
    }

    public void prevTarget(View view) {
        if (serviceBound && GpsForegroundService.running) {
            gpsService.retreatTarget();
        }
    }

    /**
     * Fits the bounds into a map of the given pixel size using 256-pixel tiles. Longitude span is
     * a fraction of 360 degrees, with wrap across the antimeridian fixed by adding 360. For
     * example, southwest 170 and northeast -170 give -340 + 360 = 20 degrees, a fraction of about
     * 0.056.
     */
    private int computeZoomLevel(LatLngBounds bounds, int mapWidth, int mapHeight) {
        double lngDelta = bounds.northeast.longitude - bounds.southwest.longitude;
        double lngFraction = (lngDelta < 0.0d ? lngDelta + 360.0d : lngDelta) / 360.0d;
        // Zoom is the smaller of the height-based and width-based levels, then clamped by Math.min
        // with googleMap.getMaxZoomLevel() and Math.max with googleMap.getMinZoomLevel(). Infinite or huge values from
        // zoomForExtent therefore end up at one of those two limits instead of passing through as
        // int overflow.
        return Math.max(Math.min(Math.min((int) zoomForExtent(mapHeight, 256, (latitudeToMercatorY(bounds.northeast.latitude) - latitudeToMercatorY(bounds.southwest.latitude)) / Math.PI), (int) zoomForExtent(mapWidth, 256, lngFraction)), (int) googleMap.getMaxZoomLevel()), (int) googleMap.getMinZoomLevel());
    }

    /**
     * Called only from the location message while bound. Feeds the latest fix into the moving
     * average and switches between start and mark layouts by target type. A type not listed leaves
     * bounds null, so the camera does not move.
     */
    private void updateRaceState() {
        LatLngBounds bounds = null;
        Target target = gpsService.getCurrentTarget();
        targetNameView.setTarget(null, target);
        nextTargetNameView.setTarget(null, gpsService.getNextTarget());
        if (averageLocation == null) {
            averageLocation = new AverageLocation();
        }
        SharedPreferences preferences = SailWearPhoneApplication.getInstance().getPreferences();
        // The averaging window preference is a string of seconds, default "3", giving 3000 ms.
        long avgMs = TimeUnit.SECONDS.toMillis(Long.parseLong(preferences.getString(getString(R.string.pref_key_race_gps_avg_time), "3")));
        // The range is reset only when the preference changes, so unchanged settings do not
        // disturb AverageLocation.
        if (averageLocation.getAverageRange() != avgMs) {
            averageLocation.setAverageRange(avgMs);
        }
        averageLocation.add(gpsService.getLastLocation());
        if (target != null) {
            switch (target.getType()) {
                case STARTLINE:
                    if (startLayout.getVisibility() != View.VISIBLE) {
                        markLayout.setVisibility(View.GONE);
                        startLayout.setVisibility(View.VISIBLE);
                    }
                    bounds = boundsForStartLine(target);
                    break;
                case MARK:
                case FINISHLINE:
                    if (markLayout.getVisibility() != View.VISIBLE) {
                        startLayout.setVisibility(View.GONE);
                        markLayout.setVisibility(View.VISIBLE);
                    }
                    bounds = boundsForMarkTarget(target);
                    break;
            }
        } else {
            LatLng ll = new LatLng(averageLocation.getLatitude(), averageLocation.getLongitude());
            updateBoatMarkers(averageLocation, ll);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(ll);
            bounds = builder.build();
        }
        // Refitting is skipped while followingBoat is true, so a map the user has panned stays
        // where they left it.
        if (!(bounds == null || followingBoat)) {
            fitMapToBounds(bounds);
        }
    }

    /**
     * All distances are measured from averageLocation rather than the raw fix. When the boat is
     * moving with a bearing, the position is pushed forward by the GPS-distance preference
     * (default 30, converted with CoordinateFormatter.toMeters). If GeoMath.offsetLocation returns
     * null, the averaged position is kept.
     */
    private LatLngBounds boundsForStartLine(Target target) {
        Location userLocation = averageLocation;
        LatLng userLatLng;
        float lineLength = 0.0f;
        StartFinishLine startLine = target.getStartFinishLine();
        startLineView.update(userLocation, target);
        // Removes the yellow and magenta mark-mode lines; the green heading line is kept and
        // re-pointed below.
        clearTargetLines();
        if (!userLocation.hasBearing() || !userLocation.hasSpeed() || userLocation.getSpeed() <= 0.0f) {
            userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        } else {
            SharedPreferences preferences = SailWearPhoneApplication.getInstance().getPreferences();
            double gpsOffset = CoordinateFormatter.toMeters(preferences.getInt(getString(R.string.pref_key_gps_dist), 30));
            Location adjustedLocation = GeoMath.offsetLocation(userLocation, gpsOffset);
            if (adjustedLocation != null) {
                userLocation = adjustedLocation;
            }
            userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }
        updateBoatMarkers(userLocation, userLatLng);
        float lineBearing = userLocation.getBearing();
        List<LatLng> bearingPoints = new ArrayList<>();
        Location pin = startLine.getPin().getLocation();
        Location rc = startLine.getRc().getLocation();
        float pinDistance = userLocation.distanceTo(pin);
        float pinBearing = userLocation.bearingTo(pin);
        float rcDistance = userLocation.distanceTo(rc);
        float rcBearing = userLocation.bearingTo(rc);
        // The green line runs along the heading to where it meets the start line, or when there is
        // no intersection as far as the farther line end.
        Location intersection = startLine.getIntersection(userLocation);
        if (intersection != null) {
            lineLength = userLocation.distanceTo(intersection);
        } else {
            lineLength = Math.max(rcDistance, pinDistance);
        }
        bearingPoints.add(userLatLng);
        bearingPoints.add(SphericalUtil.computeOffset(userLatLng, lineLength, lineBearing));
        if (bearingLine != null) {
            bearingLine.setPoints(bearingPoints);
        } else if (googleMap != null) {
            PolylineOptions bearingOpts = new PolylineOptions().addAll(bearingPoints).zIndex(1.0f).color(Color.GREEN).width(4.0f);
            bearingLine = googleMap.addPolyline(bearingOpts);
        }
        // Each line end and its mirror through the boat are included, which keeps the boat
        // centred. For example, a pin 200 m due east also adds a point 200 m due west.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(SphericalUtil.computeOffset(userLatLng, pinDistance, pinBearing));
        builder.include(SphericalUtil.computeOffset(userLatLng, -pinDistance, pinBearing));
        builder.include(SphericalUtil.computeOffset(userLatLng, rcDistance, rcBearing));
        builder.include(SphericalUtil.computeOffset(userLatLng, -rcDistance, rcBearing));
        return builder.build();
    }

    /**
     * The end point is the mark itself, or for a finish line the end closest to the boat. The
     * boat-to-end distance, mirrored through the boat like the start-line case, sets the camera
     * bounds.
     */
    private LatLngBounds boundsForMarkTarget(Target target) {
        Location endPoint = null;
        Location userLocation = averageLocation;
        switch (target.getType()) {
            case MARK:
                endPoint = target.getMark().getLocation();
                break;
            case FINISHLINE:
                endPoint = target.getStartFinishLine().getClosestEnd(userLocation);
                break;
        }
        LatLng boatLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        LatLng markLatLng = new LatLng(endPoint.getLatitude(), endPoint.getLongitude());
        float distToEndPoint = userLocation.distanceTo(endPoint);
        float bearingToEndPoint = userLocation.bearingTo(endPoint);
        updateBoatMarkers(userLocation, boatLatLng);
        LatLng headingLatLng = null;
        // Instrument views and target lines update only while the service is running; the bounds
        // are still computed otherwise.
        if (GpsForegroundService.running) {
            targetHeading.update(userLocation, target);
            vmcView.update(userLocation, target);
            List<LatLng> targetPoints = new ArrayList<>();
            targetPoints.add(boatLatLng);
            targetPoints.add(markLatLng);
            if (targetLine != null) {
                targetLine.setPoints(targetPoints);
            } else if (googleMap != null) {
                PolylineOptions targetOpts = new PolylineOptions().addAll(targetPoints).zIndex(1.0f).color(Color.YELLOW).width(4.0f);
                targetLine = googleMap.addPolyline(targetOpts);
            }
            laylineView.update(userLocation, target);
            if (userLocation.hasBearing()) {
                // The heading point is projected by GeoMath.projectPoint from the boat, the end
                // point and the service's tacking angle.
                float degreesFromWind = gpsService.getTackingAngle();
                List<LatLng> bearingPoints = new ArrayList<>();
                headingLatLng = GeoMath.projectPoint(userLocation, endPoint, degreesFromWind);
                bearingPoints.add(boatLatLng);
                bearingPoints.add(headingLatLng);
                if (bearingLine != null) {
                    bearingLine.setPoints(bearingPoints);
                } else if (googleMap != null) {
                    PolylineOptions bearingOpts = new PolylineOptions().addAll(bearingPoints).zIndex(1.0f).color(Color.GREEN).width(4.0f);
                    bearingLine = googleMap.addPolyline(bearingOpts);
                }
                // When the mark lies within the tacking angle of the heading, the magenta line
                // joins the mark to the heading point; otherwise the existing line is hidden.
                if (Math.abs(GeoMath.relativeBearing(userLocation, endPoint)) <= degreesFromWind) {
                    List<LatLng> vmgPoints = new ArrayList<>();
                    vmgPoints.add(markLatLng);
                    vmgPoints.add(headingLatLng);
                    if (vmgLine != null) {
                        vmgLine.setPoints(vmgPoints);
                        vmgLine.setVisible(true);
                    } else if (googleMap != null) {
                        PolylineOptions vmgOpts = new PolylineOptions().addAll(vmgPoints).zIndex(0.9f).color(Color.MAGENTA).width(4.0f);
                        vmgLine = googleMap.addPolyline(vmgOpts);
                    }
                } else if (vmgLine != null) {
                    vmgLine.setVisible(false);
                }
            }
        }
        // The heading point is included so the projected heading line stays on screen.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (headingLatLng != null) {
            builder.include(headingLatLng);
        }
        builder.include(SphericalUtil.computeOffset(boatLatLng, distToEndPoint, bearingToEndPoint));
        builder.include(SphericalUtil.computeOffset(boatLatLng, -distToEndPoint, bearingToEndPoint));
        return builder.build();
    }

    /**
     * Setup and adjust both use request code 2, so onActivityResult reads their extras the same
     * way.
     */
    private void openTimerSetup() {
        startActivityForResult(new Intent(this, TimerSetupActivity.class), 2);
    }

    private void openTimerAdjust() {
        startActivityForResult(new Intent(this, TimerAdjustActivity.class), 2);
    }

    /**
     * Applies a pending countdown by starting the timer without resuming it. A pending time of day
     * is turned into a countdown and both started and resumed. For example, a time of day of now
     * plus 150000 ms gives a 150000 ms countdown. Each pending value is zeroed once applied.
     */
    private void updateTimerState() {
        if (serviceBound) {
            if (countdownMillis != 0) {
                timerButton.setText(CoordinateFormatter.formatDuration(countdownMillis));
                gpsService.startTimer(countdownMillis);
                startLineView.clearTimer();
                startLineView.setTimeUntilStart(countdownMillis);
                countdownMillis = 0;
            }
            if (timeOfDayMillis != 0) {
                long countdown = timeOfDayMillis - System.currentTimeMillis();
                gpsService.startTimer(countdown);
                gpsService.resumeTimer();
                startLineView.setTimeUntilStart(countdown);
                startLineView.setTimerRunning(true);
                timeOfDayMillis = 0;
            }
            // When isTimerPaused is false, an active timer shows its base time as a stopped
            // display. With no timer and no separate start time, the label resets to the default
            // timer text.
            if (!gpsService.isTimerPaused()) {
                if (gpsService.isTimerActive()) {
                    timerButton.setText(CoordinateFormatter.formatDuration(gpsService.getTimerBaseMillis()));
                    startLineView.setTimerRunning(false);
                    startLineView.setTimeUntilStart(gpsService.getTimerBaseMillis());
                } else if (!gpsService.hasSeparateStartTime()) {
                    timerButton.setText(R.string.timer);
                    startLineView.clearTimer();
                }
            }
        }
    }

    /**
     * The timer button always shows the tick; the start-line view updates only while the start
     * layout is on screen.
     */
    private void updateTimerText(Long millisRemaining) {
        timerButton.setText(CoordinateFormatter.formatDuration(millisRemaining));
        if (startLayout.getVisibility() == View.VISIBLE) {
            startLineView.setTimerRunning(true);
            startLineView.setTimeUntilStart(millisRemaining);
        }
    }

    private void updateTargetDisplay() {
        if (serviceBound) {
            // The label is refreshed only when a start line is pending or the service has a route.
            if (pendingStartLine != null || gpsService.getRoute() != null) {
                Target target = gpsService.getCurrentTarget();
                targetNameView.setTarget(null, target);
            }
        }
    }

    /**
     * Rebuilds the tack markers and shows the most recent angle rounded to whole degrees; nothing
     * happens without core access or markers.
     */
    private void showCurrentTackAngle() {
        if (SailWearPhoneApplication.getInstance().hasCoreAccess()) {
            updateTrackOverlay();
            if (tackAngleMarkers != null && tackAngleMarkers.size() > 0) {
                showTackAngleToast(Math.round(tackAngleMarkers.get(tackAngleMarkers.size() - 1).getAngle()));
            }
        }
    }

    private void showTackAngleToast(int angle) {
        Toast t = Toast.makeText(this, getString(R.string.race_tack_angle_msg, angle), Toast.LENGTH_LONG);
        // Anchored to the target description row with no extra offset.
        positionToast(t, targetDescsLayout, getWindow(), 0, 0);
        t.show();
    }

    /**
     * Padding is 20% of the smaller map side, for example 216 px for a 1080 x 1920 map. The zoom
     * is computed for the padded size 1296 x 2136. The first successful fit also closes the
     * waiting-for-location dialog.
     */
    private void fitMapToBounds(LatLngBounds bounds) {
        if (googleMap != null && mapView != null) {
            dismissLocationProgress();
            double minDimension;
            int mapWidth = mapView.getWidth();
            int mapHeight = mapView.getHeight();
            if (mapHeight >= mapWidth) {
                minDimension = mapWidth;
            } else {
                minDimension = mapHeight;
            }
            int padding = (int) (0.2d * minDimension);
            int zoom = computeZoomLevel(bounds, mapWidth + padding, mapHeight + padding);
            // The bounds are fitted only when the zoom lies strictly between googleMap.getMaxZoomLevel() and
            // googleMap.getMinZoomLevel(). Otherwise the camera centres on the averaged position at the clamped
            // zoom, which covers the single-point bounds used when there is no target.
            if (zoom < googleMap.getMaxZoomLevel() && zoom > googleMap.getMinZoomLevel()) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, padding));
                return;
            }
            LatLng target = new LatLng(averageLocation.getLatitude(), averageLocation.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        }
    }

    /**
     * Converts latitude to Mercator y by atanh(sin(lat)), clamps it to plus or minus pi, then
     * halves it. Dividing a difference by pi in computeZoomLevel then gives a fraction of the full
     * 2pi world height. Latitude 0 gives 0.
     */
    private double latitudeToMercatorY(double latitude) {
        double sinLatitude = Math.sin((Math.PI * latitude) / 180.0d);
        return Math.max(Math.min(Math.log((1.0d + sinLatitude) / (1.0d - sinLatitude)) / 2.0d, Math.PI), -Math.PI) / 2.0d;
    }

    /**
     * Returns floor(log2((extent / tileSize) / fraction)); the constant is ln 2. The division is
     * integer, so a 500 px extent with 256 px tiles gives 1. An extent below one tile gives 0 and
     * negative infinity, which computeZoomLevel clamps to the minimum zoom. A zero fraction gives
     * positive infinity, which is clamped to the maximum zoom.
     */
    private double zoomForExtent(int mapExtent, int tileSize, double fraction) {
        return Math.floor(Math.log(((double) (mapExtent / tileSize)) / fraction) / 0.6931471805599453d);
    }

    private void updateBoatMarkers(Location userLocation, LatLng boatLatLng) {
        // With a separate start time the button shows elapsed race time; otherwise a running timer
        // shows its base time.
        if (gpsService.hasSeparateStartTime()) {
            timerButton.setText(CoordinateFormatter.formatDuration(gpsService.getElapsedTime()));
        } else if (gpsService.isTimerActive() && !gpsService.isTimerPaused()) {
            timerButton.setText(CoordinateFormatter.formatDuration(gpsService.getTimerBaseMillis()));
        }
        if (googleMap != null) {
            SharedPreferences preferences = SailWearPhoneApplication.getInstance().getPreferences();
            float bearing = userLocation.getBearing();
            float declination = 0.0f;
            boolean useTrueHeading = preferences.getBoolean(getString(R.string.pref_key_race_compass_heading), false);
            // With the compass-heading preference on, declination at the boat's position and fix
            // time is subtracted. For example, bearing 10 and declination 15 give (10 + 360 - 15)
            // % 360 = 355.
            if (userLocation.hasBearing() && useTrueHeading) {
                GeomagneticField field = new GeomagneticField((float) userLocation.getLatitude(), (float) userLocation.getLongitude(), 0.0f, userLocation.getTime());
                declination = field.getDeclination();
                bearing = (bearing + 360.0f) - declination;
                bearing %= 360.0f;
            }
            // Without a bearing the label reads "--°" and declination stays 0.
            String bearingString = userLocation.hasBearing() ? String.format("%d°", Math.round(bearing)) : "--°";
            if (headingMarker != null) {
                // headingMarker is only created once compassIconFactory exists, so the factory is
                // set whenever this branch runs.
                headingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(compassIconFactory.createLabeledBitmap(bearingString, declination)));
                headingMarker.setPosition(boatLatLng);
            } else if (compassIconFactory != null) {
                MarkerOptions headingOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(compassIconFactory.createLabeledBitmap(bearingString, declination))).alpha(0.25f).anchor(0.5f, 0.5f).zIndex(0.7f).flat(true).position(boatLatLng);
                headingMarker = googleMap.addMarker(headingOptions);
            }
            if (arrowMarker != null) {
                arrowMarker.setPosition(boatLatLng);
            } else {
                // The arrow is created even before the compass factory is ready; its z-index 0.8
                // puts it above the heading marker (0.7) and course marks (0.6).
                MarkerOptions arrowOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nav_arrow)).anchor(0.5f, 0.5f).zIndex(0.8f).flat(true).position(boatLatLng);
                arrowMarker = googleMap.addMarker(arrowOptions);
            }
            if (userLocation.hasBearing()) {
                arrowMarker.setRotation(userLocation.getBearing());
            }
            // The track line is copied from the service's polyline options, reusing one Polyline
            // after the first draw.
            if (preferences.getBoolean(getString(R.string.pref_key_race_show_track), true)) {
                PolylineOptions lineOpts = gpsService.getTrackPolyline();
                if (lineOpts != null) {
                    if (trackLine != null) {
                        trackLine.setPoints(lineOpts.getPoints());
                    } else {
                        trackLine = googleMap.addPolyline(lineOpts);
                    }
                }
            }
        }
    }

    /**
     * Removes and nulls both lines, so the next mark-mode update creates them again.
     */
    private void clearTargetLines() {
        if (targetLine != null) {
            targetLine.remove();
            targetLine = null;
        }
        if (vmgLine != null) {
            vmgLine.remove();
            vmgLine = null;
        }
    }

    private void clearStartFinishOverlays() {
        if (startFinishMarkers != null) {
            for (Marker m : startFinishMarkers) {
                m.remove();
            }
            startFinishMarkers = null;
        }
        if (startFinishLineOverlay != null) {
            startFinishLineOverlay.remove();
            startFinishLineOverlay = null;
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; startGpsService separately calls
     * startService.
     */
    private void bindGpsService() {
        Intent intent = new Intent(this, GpsForegroundService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The hint appears while its "ask" flag, kept in this activity's own preferences, is true. The
     * GPS-distance or boat-length preference must also be missing or still equal to 30. Otherwise
     * the setup screen opens directly.
     */
    private void checkStartLine() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        boolean shouldAsk = preferences.getBoolean(getString(R.string.pref_key_race_startline_pref_check), true);
        SharedPreferences appPrefs = SailWearPhoneApplication.getInstance().getPreferences();
        boolean bGpsDist = appPrefs.contains(getString(R.string.pref_key_gps_dist));
        int iGpsDistDefaultValue = 30;
        boolean bLoa = appPrefs.contains(getString(R.string.pref_key_loa));
        int iLoaDefaultValue = 30;

        if (shouldAsk &&
                (!bGpsDist || iGpsDistDefaultValue == appPrefs.getInt(getString(R.string.pref_key_gps_dist), iGpsDistDefaultValue) ||
                        !bLoa || iLoaDefaultValue == appPrefs.getInt(getString(R.string.pref_key_loa), iLoaDefaultValue))) {
            showStartLineHint(preferences);
        } else {
            openStartLineSetup();
        }
    }

    private void showStartLineHint(final SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();
        View v = View.inflate(this, R.layout.pref_exists_check, null);
        CheckBox dontShowCheckbox = v.findViewById(R.id.alert_checkbox);
        dontShowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ticking the box stores false, so checkStartLine skips the hint afterwards;
                // unticking stores true again.
                editor.putBoolean(getString(R.string.pref_key_race_startline_pref_check), !isChecked);
                editor.apply();
            }
        });
        dontShowCheckbox.setText(R.string.dont_show_again);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.startline_pref_check_title);
        builder.setView(v);
        // Going to settings does not continue to start-line setup; the user must open it again
        // from the menu.
        builder.setPositiveButton(R.string.settings_icon_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(RaceActivity.this, SettingsActivity.class));
            }
        });
        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStartLineSetup();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Prefills the setup screen with the service's start line, or failing that its pending line;
     * without a bound service it opens empty.
     */
    private void openStartLineSetup() {
        Intent intent = new Intent(this, SetStartLineActivity.class);
        if (serviceBound) {
            StartFinishLine startLine = gpsService.getStartLine();
            if (startLine == null) {
                startLine = gpsService.getPendingLine();
            }
            if (startLine != null) {
                intent.putExtra("Startline", startLine);
            }
        }
        startActivityForResult(intent, 5);
    }

    /**
     * Permission granted leads straight to startGpsService; otherwise the permission screen
     * answers through request code 3.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            startGpsService();
        }
    }

    /**
     * Cancellable, so the user can dismiss it without a fix; otherwise fitMapToBounds or onDestroy
     * closes it.
     */
    private void showLocationProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.location_progress_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void dismissLocationProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void requestLocationPermission() {
        Intent permissionIntent = new Intent(this, PermissionsActivity.class);
        // PermissionsActivity returns its outcome as an int array under "PermResults", read in
        // onActivityResult.
        permissionIntent.putExtra("Perms", new String[]{ Manifest.permission.ACCESS_FINE_LOCATION } );
        startActivityForResult(permissionIntent, 3);
    }

    /**
     * Asks for high accuracy with a 30 s interval and a 5 s fastest interval. Success continues to
     * the permission check. A resolvable failure shows the system dialog, answered through request
     * code 4. Other failures take no action here.
     */
    private void checkLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                checkLocationPermission();
            }
        });
        result.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(RaceActivity.this, 4);
                    } catch (IntentSender.SendIntentException sendE) {
                        FirebaseCrashlytics.getInstance().recordException(sendE);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the service is already running. If the fragment already holds a finished
     * race, the summary is shown again instead of starting a new session.
     */
    private void startGpsService() {
        if (!GpsForegroundService.running) {
            if (raceFragment.getRace() == null) {
                Intent svcIntent = new Intent(this, GpsForegroundService.class);
                startService(svcIntent);
                showLocationProgress();
                // Screen-on is set only when a new session starts; finishRace clears it.
                keepScreenOn();
            } else {
                showRaceSummary();
            }
        }
    }

    /**
     * Controlled by the race screen preference, which defaults to on.
     */
    private void keepScreenOn() {
        SharedPreferences preferences = SailWearPhoneApplication.getInstance().getPreferences();
        if (preferences.getBoolean(getString(R.string.pref_key_race_screen), true)) {
            getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void updateRouteOverlay() {
        if (serviceBound) {
            // A pending route from the chooser is handed to the service once and then cleared.
            if (pendingRoute != null) {
                gpsService.setRoute(pendingRoute);
                setFirstMark(pendingRoute);
                pendingRoute = null;
            }
            Route route = gpsService.getRoute();
            if (route != null) {
                // Fills in the first mark for the start-line view when it was not set by an
                // earlier call.
                if (!startLineView.hasFirstMark()) {
                    setFirstMark(route);
                }
                if (googleMap != null) {
                    // All route markers and the line are replaced on each refresh, and the markers
                    // sit at z-index 0.6 below the boat markers.
                    if (routeMarkers != null) {
                        for (Marker marker : routeMarkers) {
                            marker.remove();
                        }
                    }
                    routeMarkers = route.addMarkersToGoogleMap(googleMap);
                    for (Marker marker : routeMarkers) {
                        marker.setZIndex(0.6f);
                    }
                    if (routeLine != null) {
                        routeLine.remove();
                    }
                    routeLine = route.addLineToGoogleMap(googleMap);
                }
            }
        }
    }


    /**
     * Takes the first mark from the service; a null result leaves the start-line view unchanged.
     */
    private void setFirstMark(Route route) {
        RouteWaypoint firstMark = gpsService.getFirstMark();
        if (firstMark != null) {
            startLineView.setFirstMark(firstMark);
        }
    }

    private void updateStartFinishOverlay() {
        if (serviceBound) {
            StartFinishLine startLine = null;
            // A pending start line doubles as the finish line only when useAsFinish was chosen,
            // carrying autoFinish with it. Otherwise any finish line and auto-finish are cleared.
            // The three pending values are then reset.
            if (pendingStartLine != null) {
                gpsService.setStartLine(pendingStartLine);
                if (useAsFinish) {
                    gpsService.setFinishLine(pendingStartLine);
                    gpsService.setAutoFinish(autoFinish);
                } else {
                    gpsService.setFinishLine(null);
                    gpsService.setAutoFinish(false);
                }
                Route route = gpsService.getRoute();
                if (route != null) {
                    setFirstMark(route);
                }
                pendingStartLine = null;
                useAsFinish = false;
                autoFinish = false;
            }
            startLine = gpsService.getStartLine();

            // Overlays follow the service's current start line, so lines set in an earlier session
            // are also redrawn.
            if (startLine != null) {
                if (!startLineView.hasFirstMark()) {
                    Route route = gpsService.getRoute();
                    if (route != null) {
                        setFirstMark(route);
                    }
                }
                if (googleMap != null) {
                    clearStartFinishOverlays();
                    startFinishMarkers = startLine.addMarkersToGoogleMap(googleMap);
                    for (Marker marker : startFinishMarkers) {
                        marker.setZIndex(0.6f);
                    }
                    startFinishLineOverlay = startLine.addLineToGoogleMap(googleMap);
                }
            }
        }
    }

    /**
     * Removes all existing tack markers first. New ones are drawn only with core access, the
     * show-track preference on, and a DynamicTrack from the service.
     */
    private void updateTrackOverlay() {
        if (serviceBound && googleMap != null) {
            if (tackAngleMarkers != null) {
                for (Track.TackingAngleMarker marker : tackAngleMarkers) {
                    marker.getMarker().remove();
                }
                tackAngleMarkers.clear();
            }
            if (SailWearPhoneApplication.getInstance().hasCoreAccess() &&
                    SailWearPhoneApplication.getInstance().getPreferences()
                            .getBoolean(getString(R.string.pref_key_race_show_track), true)) {
                Track track = gpsService.getTrack();
                if (track instanceof DynamicTrack) {
                    if (tackAngleMarkers == null) {
                        tackAngleMarkers = new ArrayList<>();
                    }
                    for (Track.TackingAngleInfo taInfo : ((DynamicTrack)track).getTackingAngleMarkerOptions()) {
                        tackAngleMarkers.add(taInfo.createMarker(this, googleMap));
                    }
                }
            }
        }
    }

    /**
     * Route is applied before the start line so that updateStartFinishOverlay can find the route
     * when setting the first mark.
     */
    private void refreshRaceDisplay() {
        updateTimerState();
        updateRouteOverlay();
        updateStartFinishOverlay();
        updateTargetDisplay();
        updateTrackOverlay();
    }

    /**
     * The compass bitmap is scaled to the map view, so creation waits for the first layout pass.
     * The listener removes itself after one call.
     */
    private void setupCompassOverlay(SupportMapFragment mMapFragment) {
        final View v = mMapFragment.getView();
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapView = v;
                compassIconFactory = new CompassBitmap(RaceActivity.this);
                compassIconFactory.scaleToView(v);
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Shows the service's race info text in a dialog with a single dismiss button.
     */
    private void showRaceInfo() {
        String info = gpsService.getRaceInfo();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.race_info_title);
        builder.setMessage(info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showRaceSummary() {
        SharedPreferences appPreferences = SailWearPhoneApplication.getInstance().getPreferences();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final boolean autoSave = appPreferences.getBoolean(getString(R.string.pref_key_race_auto_save), true);
        builder.setTitle(R.string.race_summary_title);
        // The race comes from raceFragment, set by finishRace or kept from an earlier instance of
        // the activity.
        Race race = raceFragment.getRace();
        builder.setMessage(race.getSummaryString());
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With auto-save on, the save button only closes the screen.
                if (!autoSave) {
                    try {
                        RaceFileUtils.saveRace(RaceActivity.this, raceFragment.getRace());
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                finish();
            }
        });
        // Without auto-save, the save button saves through RaceFileUtils before finishing and the
        // second button only finishes. With auto-save, cancelling the dialog also finishes.
        if (!autoSave) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        builder.show();
    }
}
