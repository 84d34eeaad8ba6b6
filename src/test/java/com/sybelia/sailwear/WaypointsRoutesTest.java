/*
 * Tests the route and waypoint service and the activities built on it: the waypoint and route
 * editors, list screens, GPX import and export, sharing, map pickers and course preview. setUp
 * binds a fresh RouteAndWaypointService through TestSupport.service and registers listeners that
 * copy the latest waypoint and route lists into one-element arrays, so each test checks what the
 * service last published. Activities are driven by calling their handlers directly and by
 * delivering results to their captured intents. waitFor covers the work the service does on its
 * own threads.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sybelia.sailwear.rte_wpt_service.GpxImportDialogActivity;
import com.sybelia.sailwear.rte_wpt_service.RouteAndWaypointService;
import com.sybelia.sailwear.rte_wpt_service.WaypointInUseException;
import com.sybelia.sailwearlibrary.GpxFile;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.Waypoint;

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
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaypointsRoutesTest {

    private SailWearPhoneApplication app;
    private RouteAndWaypointService service;
    /**
     * One-element arrays let the listener lambdas replace the list while the fields stay final.
     * Null means no list has been published yet.
     */
    private final List<Waypoint>[] waypoints = new List[1];
    private final List<Route>[] routes = new List[1];

    @Before
    public void setUp() throws Exception {
        app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        // bindService waits for both lists, so every test starts with the service loaded.
        service = bindService();
    }

    private RouteAndWaypointService bindService() throws InterruptedException {
        RouteAndWaypointService s = TestSupport.service(app, RouteAndWaypointService.class);
        // Reset before the listeners are added, so the wait below needs lists from this service
        // and not ones left from an earlier instance.
        waypoints[0] = null;
        routes[0] = null;
        s.addWaypointListener(w -> waypoints[0] = w);
        s.addRouteListener(r -> routes[0] = r);
        // The service publishes both lists after the listeners are added, possibly from another
        // thread. If it does not, waitFor fails after about 10 s.
        TestSupport.waitFor(() -> waypoints[0] != null && routes[0] != null);
        return s;
    }

    private List<String> names(List<? extends Waypoint> list) {
        List<String> names = new ArrayList<>();
        for (Waypoint w : list) names.add(w.getName());
        // Sorted so that the comparisons do not depend on the order the service keeps.
        Collections.sort(names);
        return names;
    }

    private static Route route(String name, Waypoint... marks) {
        List<RouteWaypoint> points = new ArrayList<>();
        // Every mark gets PORT rounding. A later test checks that this survives a save and reload.
        for (Waypoint mark : marks) points.add(new RouteWaypoint(mark, RouteWaypoint.Rounding.PORT));
        return new Route(name, points);
    }

    @Test
    public void editorResultsAddRenameAndDeleteWaypoints() throws Exception {
        ChooseWaypointActivity list = Robolectric.buildActivity(ChooseWaypointActivity.class).setup().get();
        // The list must report itself bound before its FAB handler is used.
        TestSupport.waitFor(list::isBound);
        list.onFabClick(null);
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AddWaypointActivity.class.getName(), add.getComponent().getClassName());
        Waypoint a = new Waypoint("A", 50.1, -1.1);
        // The same captured add intent is reused for several results, because the activity acts on
        // each result it receives.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("Waypoint", a));
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("Waypoint", new Waypoint("B", 50.2, -1.2)));
        assertEquals(Arrays.asList("A", "B"), names(waypoints[0]));

        // A second "B" is refused with a question for another name.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("Waypoint", new Waypoint("B", 51, -1)));
        // The second "B" is not added, so the count stays at two while the dialog is open.
        assertEquals(2, waypoints[0].size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Route R holds A and the first published waypoint. After the rename its marks read A2 and
        // B, which shows the renamed mark's name reaches the route as well.
        service.addRoute(route("R", a, waypoints[0].get(0)));
        list.startEditWaypoint(a);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The returned waypoint has a new name and position. It replaces a rather than being
        // added, since the list still holds two names.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("Waypoint", new Waypoint("A2", 50.15, -1.1)));
        assertEquals(Arrays.asList("A2", "B"), names(waypoints[0]));
        assertEquals(Arrays.asList("A2", "B"), names(routes[0].get(0).getWaypoints()));

        // This is a mark that route R uses, so removing it throws until the route is removed.
        Waypoint inRoute = waypoints[0].get(0);
        assertThrows(WaypointInUseException.class, () -> service.removeWaypoint(inRoute));
        service.removeRoute(routes[0].get(0));
        service.removeWaypoint(inRoute);
        assertEquals(1, waypoints[0].size());

        // An edit to a taken name asks for another, and the name given then renames the mark.
        Waypoint left = waypoints[0].get(0);
        // Adds a new "A" so that the edit below collides with it.
        service.addWaypoint(new Waypoint("A", 50.1, -1.1));
        list.startEditWaypoint(left);
        edit = shadowOf(list).getNextStartedActivity();
        // Returning the name "A" for the remaining mark clashes with the new one. The question
        // dialog's positive button then starts a rename editor.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("Waypoint", new Waypoint("A", 50.2, -1.2)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The rename editor is a new started activity, and its result "C" becomes the mark's name.
        Intent rename = shadowOf(list).getNextStartedActivity();
        shadowOf(list).receiveResult(rename, Activity.RESULT_OK, new Intent().putExtra("Waypoint", new Waypoint("C", 50.2, -1.2)));
        // The "A" added above and the renamed "C" are what remain.
        assertEquals(Arrays.asList("A", "C"), names(waypoints[0]));
    }

    @Test
    public void stoppingBeforeTheServiceConnectsReleasesTheBinding() {
        // Created and started only, with no idle, so the service connection has not been delivered
        // yet.
        ActivityController<ChooseWaypointActivity> controller = Robolectric.buildActivity(ChooseWaypointActivity.class).create().start();
        assertFalse(controller.get().isBound());
        controller.stop();
        TestSupport.idle();
        assertFalse(controller.get().isBound());
        // No bound connections remain, so stop unbinds even though onServiceConnected never ran.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void dataSurvivesTheServiceAndExportsAndShares() throws Exception {
        Waypoint a = new Waypoint("A", 50.1, -1.1, Waypoint.WaypointIcon.RED_BUOY);
        Waypoint b = new Waypoint("B", 50.2, -1.2);
        service.addWaypoint(a);
        service.addWaypoint(b);
        service.addRoute(route("Course", a, b));
        // onUnbind and then onDestroy follow the system's teardown order, after which the service
        // writes its files.
        service.onUnbind(new Intent());
        service.onDestroy();
        // The service saves on threads of its own.
        TestSupport.waitFor(() -> new File(app.getFilesDir(), "routes.gpz").exists() && new File(app.getFilesDir(), "waypoints.gpz").exists());

        // A new service instance loads from those files, and the reset listeners show what it
        // loaded.
        RouteAndWaypointService again = bindService();
        assertEquals(Arrays.asList("A", "B"), names(waypoints[0]));
        assertEquals("Course", routes[0].get(0).getName());
        // The PORT rounding set by route() survives the save and reload.
        assertEquals(RouteWaypoint.Rounding.PORT, routes[0].get(0).getWaypoints().get(0).getRounding());

        ChooseWaypointActivity list = Robolectric.buildActivity(ChooseWaypointActivity.class).setup().get();
        // Waits for two rows so that the export includes both waypoints.
        TestSupport.waitFor(() -> list.isBound() && ((android.widget.ListView) list.findViewById(R.id.list)).getAdapter().getCount() == 2);
        File out = new File(app.getCacheDir(), "export.gpx");
        // The URI is passed straight to the export method, so no document picker is involved.
        list.saveGpxToUri(Uri.fromFile(out));
        GpxFile read = new GpxFile();
        // Reads the written file back with the library parser to check that both waypoints are in
        // it.
        assertTrue(read.readFile(out));
        assertEquals(Arrays.asList("A", "B"), names(read.getWaypoints()));

        // The share intent carries a content URI under the app's FileProvider authority, not a
        // file URI.
        Intent share = again.createWaypointShareIntent(waypoints[0]);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.sybelia.sailwear.fileprovider", uri.getAuthority());
    }

    @Test
    public void gpxImportMergesRenamesAndAsksAboutDuplicates() throws Exception {
        // The stored waypoints are Buoy at 50.0, -1.0 and Loose at 50.5, -1.5.
        service.addWaypoint(new Waypoint("Buoy", 50.0, -1.0));
        service.addWaypoint(new Waypoint("Loose", 50.5, -1.5));
        File gpx = new File(app.getCacheDir(), "import.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            // The imported waypoints are a Loose at a different position and a New.
            GpxFile.writeWaypoints(w, Arrays.asList(new Waypoint("Loose", 50.6, -1.6), new Waypoint("New", 50.7, -1.7)));
        }
        String loose = new String(java.nio.file.Files.readAllBytes(gpx.toPath()));
        java.io.StringWriter routesGpx = new java.io.StringWriter();
        GpxFile.writeRoutes(routesGpx, Collections.singletonList(route("Far", new Waypoint("Buoy", 51.0, -1.0))));
        String rte = routesGpx.toString();
        try (FileWriter w = new FileWriter(gpx)) {
            // Joins the waypoint document up to its closing gpx tag with the route document from
            // its rte element. The result is one file with two waypoints and a route "Far", whose
            // Buoy lies at 51.0, one degree north of the stored Buoy.
            w.write(loose.substring(0, loose.lastIndexOf("</gpx>")) + rte.substring(rte.indexOf("<rte>")));
        }
        GpxImportDialogActivity activity = Robolectric.buildActivity(GpxImportDialogActivity.class,
                new Intent(app, GpxImportDialogActivity.class).putExtra("GpxPath", Uri.fromFile(gpx))).setup().get();
        TestSupport.waitFor(activity::isBound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Kept so that the wait below can tell when a new dialog has replaced this one.
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // The four waypoints are Buoy, Loose, New and _Buoy.
        TestSupport.waitFor(() -> waypoints[0].size() == 4);
        // The distant "Buoy" of the route comes in as "_Buoy"; "New" is added.
        assertEquals(Arrays.asList("Buoy", "Loose", "New", "_Buoy"), names(waypoints[0]));
        // Route Far now uses the renamed mark and not the stored Buoy.
        assertEquals(Collections.singletonList("_Buoy"), names(routes[0].get(0).getWaypoints()));
        // The duplicate "Loose" is asked about; Yes replaces it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        AlertDialog duplicate = (AlertDialog) ShadowDialog.getLatestDialog();
        duplicate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The replaced Loose has the imported latitude 50.6 in place of 50.5.
        for (Waypoint w : waypoints[0]) if (w.getName().equals("Loose")) assertEquals(50.6, w.getLatitude(), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGpxFileThatDoesNotParseIsReportedAndBackClosesTheReport() throws Exception {
        File gpx = new File(app.getCacheDir(), "bad.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            // The text breaks off inside an attribute, so parsing fails.
            w.write("<gpx><wpt lat=");
        }
        GpxImportDialogActivity bad = Robolectric.buildActivity(GpxImportDialogActivity.class,
                new Intent(app, GpxImportDialogActivity.class).putExtra("GpxPath", Uri.fromFile(gpx))).setup().get();
        TestSupport.waitFor(bad::isBound);
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A different dialog appears once the failed read is reported.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        // cancel() acts as the Back key on the report, and after that the activity finishes.
        ShadowDialog.getLatestDialog().cancel();
        TestSupport.idle();
        assertTrue(bad.isFinishing());
    }

    @Test
    public void menuExportAfterACancelledSingleExportWritesEveryRoute() throws Exception {
        Waypoint a = new Waypoint("A", 50.1, -1.1);
        service.addWaypoint(a);
        service.addRoute(route("R1", a));
        service.addRoute(route("R2", a));
        ChooseRouteActivity list = Robolectric.buildActivity(ChooseRouteActivity.class).setup().get();
        android.widget.ListView rows = list.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.isBound() && rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // A long click on row 0 starts the action mode for R1 alone.
        list.onItemLongClick(rows, new android.view.View(list), 0, 0);
        // actionMode is private, so it is read by reflection to call the action handler the way
        // the system would.
        java.lang.reflect.Field modeField = WaypointRouteListActivity.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        list.onActionItemClicked((android.view.ActionMode) modeField.get(list), new RoboMenuItem(R.id.menu_export));
        // Cancelling the save picker ends the single export without writing anything.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        // The menu export that follows must write every route, not only the route chosen before.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.export_file));
        File out = new File(app.getCacheDir(), "routes.gpx");
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        GpxFile read = new GpxFile();
        assertTrue(read.readFile(out));
        // Both R1 and R2 are in the file.
        assertEquals(2, read.getRoutes().size());
    }

    @Test
    public void coursePreviewOfARouteWithoutMarksOrOfNoRoute() {
        // A route with no marks. The test only requires that setup does not throw.
        Robolectric.buildActivity(CoursePreviewActivity.class,
                new Intent(app, CoursePreviewActivity.class).putExtra("Route", route("Empty"))).setup();
        TestSupport.idle();
        // No Route extra at all, which must not throw either.
        Robolectric.buildActivity(CoursePreviewActivity.class).setup();
        TestSupport.idle();
    }

    @Test
    public void leavingTheEditorWhileLocatingEndsTheRequest() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<AddWaypointActivity> controller = Robolectric.buildActivity(AddWaypointActivity.class).setup();
        // Starts a location request, which depends on the fine location permission granted above.
        controller.get().onLocationBtn(null);
        android.location.LocationManager manager = app.getSystemService(android.location.LocationManager.class);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // Leaving the editor pauses and then stops it.
        controller.pause().stop();
        TestSupport.idle();
        // No location listeners remain, and the latest dialog is no longer showing.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * format is the spinner position: 0 is decimal degrees, 1 is degrees.minutes.decimal and 2 is
     * degrees.minutes.seconds.tenths, as the test below shows. south and west flip the hemisphere.
     */
    private Waypoint typeWaypoint(int format, String lat, String lon, boolean south, boolean west) {
        AddWaypointActivity editor = Robolectric.buildActivity(AddWaypointActivity.class).setup().get();
        ((Spinner) editor.findViewById(R.id.latlon_spinner)).setSelection(format);
        TestSupport.idle();
        ((EditText) editor.findViewById(R.id.wpt_name)).setText("Typed");
        ((EditText) editor.findViewById(R.id.wpt_lat)).setText(lat);
        ((EditText) editor.findViewById(R.id.wpt_lon)).setText(lon);
        // Each toggle flips the hemisphere, which makes that coordinate negative.
        if (south) editor.toggleLatHemisphere(null);
        if (west) editor.toggleLonHemisphere(null);
        // onOk sets the result intent that is read on the next line.
        editor.onOk(null);
        return shadowOf(editor).getResultIntent().getParcelableExtra("Waypoint");
    }

    @Test
    public void coordinatesTypedInEachFormatAndHemisphere() {
        // Decimal degrees with west gives a longitude of -1.25.
        Waypoint w = typeWaypoint(0, "51.508333", "1.25", false, true);
        assertEquals(51.508333, w.getLatitude(), 1e-6);
        assertEquals(-1.25, w.getLongitude(), 1e-6);
        // 51.30.500 is 51 + 30.5/60 = 51.508333, and south makes it negative. 1.15.000 is 1 +
        // 15/60 = 1.25.
        w = typeWaypoint(1, "51.30.500", "1.15.000", true, false);
        assertEquals(-51.508333, w.getLatitude(), 1e-6);
        assertEquals(1.25, w.getLongitude(), 1e-6);
        w = typeWaypoint(2, "51.30.30.0", "1.15.00.0", true, true);
        assertEquals(-51.508333, w.getLatitude(), 1e-6);
        assertEquals(-1.25, w.getLongitude(), 1e-6);
    }

    @Test
    public void mapPickerReturnsTheTappedPoint() throws Exception {
        LatLngMapPickerActivity picker = Robolectric.buildActivity(LatLngMapPickerActivity.class).setup().get();
        // The private map field is read by reflection and is set once the map is ready.
        java.lang.reflect.Field field = LatLngMapPickerActivity.class.getDeclaredField("map");
        field.setAccessible(true);
        TestSupport.waitFor(() -> {
            try { return field.get(picker) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        GoogleMap map = (GoogleMap) field.get(picker);
        map.onMapClickListener.onMapClick(new LatLng(48.5, -4.25));
        map.onMapClickListener.onMapClick(new LatLng(48.6, -4.5));
        // Two taps leave a single marker, so a second tap moves the pick rather than adding
        // another.
        assertEquals(1, map.markers.size());
        picker.onOk(null);
        // The result is the last tapped point.
        assertEquals(new LatLng(48.6, -4.5), shadowOf(picker).getResultIntent().getParcelableExtra("latlng"));
    }

    @Test
    public void routeEditorBuildsRoundingsAndReorders() throws Exception {
        AddRouteActivity editor = Robolectric.buildActivity(AddRouteActivity.class).setup().get();
        String[] marks = {"M1", "M2", "M3"};
        // The index chosen in the rounding dialog for each mark. From the assertions below, 0 is
        // NONE, 1 is STARBOARD and 2 is PORT.
        int[] roundings = {1, 2, 0};
        for (int i = 0; i < marks.length; i++) {
            editor.addWaypoint(null);
            Intent choose = shadowOf(editor).getNextStartedActivity();
            assertEquals(ChooseWaypointActivity.class.getName(), choose.getComponent().getClassName());
            shadowOf(editor).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("Waypoint", new Waypoint(marks[i], 50 + i, -1)));
            AlertDialog rounding = (AlertDialog) ShadowDialog.getLatestDialog();
            // Checks the row by index before confirming.
            rounding.getListView().setItemChecked(roundings[i], true);
            rounding.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
        }
        // The private drop listener of the list's TouchInterceptor. onDrop(2, 0) moves M3 to the
        // top, giving M3, M1, M2.
        java.lang.reflect.Field drop = com.sybelia.sailwear.TouchInterceptor.class.getDeclaredField("dropListener");
        drop.setAccessible(true);
        ((com.sybelia.sailwear.TouchInterceptor.DropListener) drop.get(editor.findViewById(R.id.wpt_list))).onDrop(2, 0);
        ((EditText) editor.findViewById(R.id.rte_name)).setText("Up/Down");
        // The preview shows a marker a mark, frames them all and takes the route's name.
        editor.onPreviewCourse(null);
        // The preview is built from the intent that the editor started.
        CoursePreviewActivity preview = Robolectric.buildActivity(CoursePreviewActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        // The map fragment's private map field is read by reflection.
        java.lang.reflect.Field mapField = com.google.android.gms.maps.SupportMapFragment.class.getDeclaredField("map");
        mapField.setAccessible(true);
        GoogleMap map = (GoogleMap) mapField.get(preview.getSupportFragmentManager().findFragmentById(R.id.map));
        assertEquals(3, map.markers.size());
        // The marks sit at latitudes 50, 51 and 52, so framing them all centres the camera on 51,
        // -1.
        assertEquals(new LatLng(51, -1), map.getCameraPosition().target);
        // The name was typed as "Up/Down". The slash is dropped, giving "UpDown" both in the
        // preview title and in the saved route.
        assertEquals("UpDown", preview.getSupportActionBar().getTitle());
        editor.onOk(null);
        Route route = shadowOf(editor).getResultIntent().getParcelableExtra("Route");
        assertEquals("UpDown", route.getName());
        assertEquals(Arrays.asList("M3", "M1", "M2"), Arrays.asList(route.getWaypoints().get(0).getName(),
                route.getWaypoints().get(1).getName(), route.getWaypoints().get(2).getName()));
        // Each rounding stays with its mark through the reorder: M3 is NONE, M1 is STARBOARD and
        // M2 is PORT.
        assertEquals(RouteWaypoint.Rounding.NONE, route.getWaypoints().get(0).getRounding());
        assertEquals(RouteWaypoint.Rounding.STARBOARD, route.getWaypoints().get(1).getRounding());
        assertEquals(RouteWaypoint.Rounding.PORT, route.getWaypoints().get(2).getRounding());
    }

    @Test
    public void waypointMapShowsMarkersEditsAndAddsFromTheMap() throws Exception {
        service.addWaypoint(new Waypoint("A", 50.1, -1.1));
        service.addWaypoint(new Waypoint("B", 50.2, -1.2));
        ChooseWaypointMapActivity activity = Robolectric.buildActivity(ChooseWaypointMapActivity.class).setup().get();
        // The private map field is read by reflection.
        java.lang.reflect.Field field = ChooseWaypointMapActivity.class.getDeclaredField("map");
        field.setAccessible(true);
        TestSupport.waitFor(() -> {
            try { return activity.isBound() && field.get(activity) != null && ((GoogleMap) field.get(activity)).markers.size() == 2; }
            catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        GoogleMap map = (GoogleMap) field.get(activity);
        // Tapping an existing marker's info window opens the editor with that waypoint.
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.get(0));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddWaypointActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.hasExtra("Waypoint"));

        // A long click adds a marker at that point. Its info window then opens the editor with
        // only the position, under the extra "Latlng".
        map.onMapLongClickListener.onMapLongClick(new LatLng(50.3, -1.3));
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.get(map.markers.size() - 1));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(new LatLng(50.3, -1.3), add.getParcelableExtra("Latlng"));
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("Waypoint", new Waypoint("C", 50.3, -1.3)));
        // C is added through the service and appears in the published list.
        assertEquals(Arrays.asList("A", "B", "C"), names(waypoints[0]));
        // The map's markers catch up with the new list, which may happen after a delay.
        TestSupport.waitFor(() -> map.markers.size() >= 3);
    }
}
