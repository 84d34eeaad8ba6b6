/*
 * Robolectric tests of the chart features: reading .mbtiles files, choosing online and offline
 * charts in the catalogue screens, importing files, and drawing the chosen chart over the preview
 * map. Every test starts with a local chart service from TestSupport. After each test the service
 * is stopped and test purchases are cleared, so a subscription granted in one test does not reach
 * the next. Selections are checked through the JSON the screens save under the chart metadata
 * preference, which Gson reads back into FileOrMetadataPrefModel. makeMbtiles builds the small
 * SQLite chart files that several tests share.
 */
package com.sybelia.sailwear.map_tiles;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.TestSupport;
import com.sybelia.sailwear.map_tiles.json_models.FileOrMetadataPrefModel;

import org.junit.After;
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
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private SailWearPhoneApplication app;
    /**
     * The chart service started for each test; tearDown stops it with no delay.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        // The screens fetch the catalogue, chart metadata and tiles from this server, which
        // TestSupport starts for the app.
        server = TestSupport.startChartService(app);
        // Runs pending work so each test begins from a settled state.
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Drops purchases made through BillingClient, such as the subscription
        // chartOverlayNeedsChartAccess grants, so they don't carry into later tests.
        BillingClient.clearPurchasesForTest();
    }

    /** An .mbtiles file with one tile at zoom 10, column 163, TMS row 628 (XYZ row 395). */
    static File makeMbtiles(File file, String name, boolean withZooms) {
        // The CREATE statements below have no IF NOT EXISTS, so they throw on a file that already
        // holds these tables; each call needs a fresh path.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // With withZooms false only the name is written, so tests can see the provider's
        // fallbacks: the zoom range of the stored tiles, and no bounds.
        String[][] meta = withZooms ? new String[][] {{"name", name}, {"bounds", "-123.0,37.4,-122.2,38.0"}, {"minzoom", "8"}, {"maxzoom", "12"}}
                : new String[][] {{"name", name}};
        for (String[] kv : meta) db.execSQL("INSERT INTO metadata VALUES (?, ?)", kv);
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", 10);
        tile.put("tile_column", 163);
        // The row is stored counting from the south (TMS). Zoom 10 has 1024 rows, so map row 395
        // is stored as 1023 - 395 = 628.
        tile.put("tile_row", 628);
        tile.put("tile_data", new byte[] {1, 2, 3});
        db.insert("tiles", null, tile);
        db.close();
        return file;
    }

    /**
     * Returns the saved chart selection as JSON, or null while nothing has been chosen.
     */
    private String chartPref() {
        return app.getPreferences().getString(app.getString(R.string.pref_key_chart_online_metadata), null);
    }

    private Fragment page(NoaaChartsCatalogActivity activity, int position) throws InterruptedException {
        // false jumps straight to the page without smooth scrolling.
        activity.pager.setCurrentItem(position, false);
        // The page's fragment is not there straight after the switch, so the test waits for the
        // fragment tagged "f" plus the position before returning it.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    @Test
    public void mbtilesProviderFlipsRowsAndReadsMetadata() {
        MbtilesTileProvider provider = new MbtilesTileProvider(makeMbtiles(new File(app.getCacheDir(), "a.mbtiles"), "Bay", true));
        // The provider takes map (XYZ) rows and flips them, so row 395 finds the tile stored as
        // 628. Asking for 628 directly, or for another zoom, gives NO_TILE.
        Tile tile = provider.getTile(163, 395, 10);
        assertArrayEquals(new byte[] {1, 2, 3}, tile.data);
        assertSame(TileProvider.NO_TILE, provider.getTile(163, 628, 10));
        assertSame(TileProvider.NO_TILE, provider.getTile(163, 395, 11));
        assertEquals("Bay", provider.getName());
        // Bounds come from the "west,south,east,north" metadata string: south is 37.4 and east is
        // -122.2.
        assertEquals(37.4, provider.getBounds().southwest.latitude, 1e-9);
        assertEquals(-122.2, provider.getBounds().northeast.longitude, 1e-9);
        assertEquals(8, provider.getMinZoom());
        assertEquals(12, provider.getMaxZoom());

        MbtilesTileProvider noZooms = new MbtilesTileProvider(makeMbtiles(new File(app.getCacheDir(), "b.mbtiles"), "B", false));
        // Without minzoom and maxzoom, both limits fall back to 10, the only zoom level that has a
        // tile, and the bounds are null.
        assertEquals(10, noZooms.getMinZoom());
        assertEquals(10, noZooms.getMaxZoom());
        assertNull(noZooms.getBounds());
    }

    @Test
    public void onlineCatalogueListsFiltersAndSelects() throws Exception {
        // Before any choice is made, the label names 50000_1, the first entry of the test
        // catalogue.
        NoaaChartsCatalogActivity activity = Robolectric.buildActivity(NoaaChartsCatalogActivity.class).setup().get();
        assertTrue(activity.currentChartView.getText().toString().contains("50000_1"));
        OnlineChartCatalogFragment online = (OnlineChartCatalogFragment) page(activity, 0);
        // The adapter fills once the catalogue download from the test service returns its three
        // charts.
        TestSupport.waitFor(() -> online.getListAdapter() != null && online.getListAdapter().getCount() == 3);
        assertEquals("50000_1", ((com.sybelia.sailwear.map_tiles.json_models.MbtileSetModel) online.getListAdapter().getItem(0)).getName());

        // Filtering goes through the search text listener; only the US4NYH02 entry matches
        // "harbour".
        online.onQueryTextChange("harbour");
        TestSupport.waitFor(() -> online.getListAdapter().getCount() == 1);
        ListView list = online.getListView();
        // A null view is enough because the click is dispatched by position. The preference is
        // written later, hence the wait on it.
        list.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> chartPref() != null);
        FileOrMetadataPrefModel saved = new Gson().fromJson(chartPref(), FileOrMetadataPrefModel.class);
        // isfile false marks an online chart, described by metadata rather than by a file path.
        assertFalse(saved.isIsfile());
        assertEquals("US4NYH02", saved.getMetadata().getName());
        // The metadata has no description, so the catalogue's is kept.
        assertEquals("Harbour entrance (test chart)", saved.getMetadata().getDescription());
        // bounds[0] is the chart's west longitude.
        assertEquals(-74.3f, saved.getMetadata().getBounds()[0], 1e-6);
        assertTrue(activity.currentChartView.getText().toString().contains("US4NYH02"));
    }

    @Test
    public void aCatalogueRequestFailingAfterTheScreenClosedIsDropped() throws Exception {
        // This service takes the request and fails it only once the screen has gone.
        java.net.ServerSocket service = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        // The timeout keeps accept() from blocking the test for ever if the app never connects.
        service.setSoTimeout(10_000);
        // Points the app's chart service at this socket instead of the shared test server.
        app.getPreferences().edit().putString(app.getString(R.string.pref_key_chart_service_url),
                "http://127.0.0.1:" + service.getLocalPort()).commit();
        ActivityController<NoaaChartsCatalogActivity> controller = Robolectric.buildActivity(NoaaChartsCatalogActivity.class).setup();
        // Opening the online page sends the catalogue request.
        page(controller.get(), 0);
        // Keeping the accepted connection open leaves the request pending while the activity is
        // torn down.
        java.net.Socket request = service.accept();
        // The screen is fully destroyed before the request fails.
        controller.pause().stop().destroy();
        // What the callback throws would crash the app; here it is kept.
        Throwable[] crash = {null};
        // Only errors that RxJava cannot deliver, or that callbacks throw, reach this handler.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(e -> crash[0] = e);
        try {
            // Closing the connection without any reply makes the app's request fail.
            request.close();
            service.close();
            // The sleep lets the network failure arrive before idle() runs the main-thread work it
            // schedules.
            Thread.sleep(500);
            TestSupport.idle();
        } finally {
            // Resetting in finally keeps the handler from outliving this test, even when the steps
            // above throw.
            io.reactivex.plugins.RxJavaPlugins.reset();
        }
        // Null means the late failure was dropped without raising an error.
        assertNull(crash[0]);
    }

    @Test
    public void offlineChartsSelectAndDelete() throws Exception {
        // getMapFile gives a path in the app's chart folder, so both files appear in the offline
        // list.
        File inUse = makeMbtiles(MbtilesFileActivity.getMapFile(app, "inuse.mbtiles"), "In use", true);
        File other = makeMbtiles(MbtilesFileActivity.getMapFile(app, "other.mbtiles"), "Other", true);
        NoaaChartsCatalogActivity activity = Robolectric.buildActivity(NoaaChartsCatalogActivity.class).setup().get();
        OfflineChartCatalogFragment offline = (OfflineChartCatalogFragment) page(activity, 1);
        TestSupport.waitFor(() -> offline.getListAdapter() != null && offline.getListAdapter().getCount() == 2);
        ListView list = offline.getListView();
        // The test does not fix the order of the two files, so the in-use row is found by
        // comparing the first item with the file.
        int inUseRow = offline.getListAdapter().getItem(0).equals(inUse) ? 0 : 1;
        list.performItemClick(null, inUseRow, 0);
        // The offline choice is read back at once, with no wait. It stores the file's absolute
        // path with isfile true.
        FileOrMetadataPrefModel saved = new Gson().fromJson(chartPref(), FileOrMetadataPrefModel.class);
        assertTrue(saved.isIsfile());
        assertEquals(inUse.getAbsolutePath(), saved.getFilepath());

        // The action-mode callback and the current mode are private, so reflection reaches them to
        // drive the delete item without a real action bar.
        Field callback = OfflineChartCatalogFragment.class.getDeclaredField("actionModeCallback");
        callback.setAccessible(true);
        android.view.ActionMode.Callback actions = (android.view.ActionMode.Callback) callback.get(offline);
        MenuItem delete = new RoboMenuItem(R.id.menu_delete);
        Field mode = OfflineChartCatalogFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);

        // A long click on the selected file starts the action mode. mode is read only after it,
        // because the long click is what sets it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(inUseRow, null, list), inUseRow, 0);
        actions.onActionItemClicked((android.view.ActionMode) mode.get(offline), delete);
        // For the chart in use, the dialog is a refusal: pressing its positive button leaves the
        // file in place.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(inUse.exists());

        // 1 - inUseRow is the other row, since the list has two.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1 - inUseRow, null, list), 1 - inUseRow, 0);
        actions.onActionItemClicked((android.view.ActionMode) mode.get(offline), delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming deletes the file and the adapter drops it, leaving one entry.
        assertFalse(other.exists());
        assertEquals(1, offline.getListAdapter().getCount());
    }

    @Test
    public void importCopiesSqliteFilesAndRefusesOthers() throws Exception {
        // The source lies in the app's data folder, outside the chart folder, so the copy can be
        // told apart from it.
        File source = makeMbtiles(new File(app.getCacheDir().getParentFile(), "upload.mbtiles"), "Up", true);
        // The file is handed over through the "MbtilesUri" extra; the second case below uses the
        // intent's data instead.
        Intent intent = new Intent(app, MbtilesFileActivity.class).putExtra("MbtilesUri", Uri.fromFile(source));
        ActivityController<MbtilesFileActivity> controller = Robolectric.buildActivity(MbtilesFileActivity.class, intent).setup();
        // The activity asks before importing, and its positive button starts the copy.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File imported = MbtilesFileActivity.getMapFile(app, "upload.mbtiles");
        // The activity finishes once the copy is done.
        TestSupport.waitFor(() -> controller.get().isFinishing());
        assertTrue(imported.exists());
        // An equal length shows that the whole file was copied.
        assertEquals(source.length(), imported.length());

        // A text file with the .mbtiles name checks that the import looks at the content, not the
        // extension.
        File text = new File(app.getCacheDir().getParentFile(), "notes.mbtiles");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a database, only some text".getBytes());
        }
        // ACTION_VIEW with the file as data is the other way the activity accepts a file.
        intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(text), app, MbtilesFileActivity.class);
        ActivityController<MbtilesFileActivity> second = Robolectric.buildActivity(MbtilesFileActivity.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> second.get().isFinishing());
        // After confirming, the activity still finishes, but no copy is made.
        assertFalse(MbtilesFileActivity.getMapFile(app, "notes.mbtiles").exists());
    }

    /**
     * Each call builds a new preview screen, so it reads the preferences as they stand now. It
     * waits until the screen's map has been set.
     */
    private GoogleMap previewMap() throws InterruptedException {
        ChartPreviewActivity activity = Robolectric.buildActivity(ChartPreviewActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.map != null);
        return activity.map;
    }

    @Test
    public void chartOverlayNeedsChartAccess() throws Exception {
        File chart = makeMbtiles(MbtilesFileActivity.getMapFile(app, "bay.mbtiles"), "Bay", true);
        FileOrMetadataPrefModel model = new FileOrMetadataPrefModel();
        model.setIsfile(true);
        model.setFilepath(chart.getAbsolutePath());
        // The map type preference is set to "5" and the chart selection to the file above. Both
        // are written with commit, so the next screen reads them.
        app.getPreferences().edit().putString(app.getString(R.string.pref_key_map_type), "5")
                .putString(app.getString(R.string.pref_key_chart_online_metadata), new Gson().toJson(model)).commit();

        GoogleMap normal = previewMap();
        // Without a subscription the chart is ignored: the map stays normal with no overlay.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, normal.getMapType());
        assertTrue(normal.tileOverlays.isEmpty());

        // After TestSupport.subscribe the same settings give the chart: the base map is switched
        // off and one overlay draws the file.
        TestSupport.subscribe(app);
        GoogleMap charted = previewMap();
        assertEquals(GoogleMap.MAP_TYPE_NONE, charted.getMapType());
        assertEquals(1, charted.tileOverlays.size());
        assertTrue(charted.tileOverlays.get(0).getTileProvider() instanceof ChartTileProvider);
        // The zoom limits follow the chart's minzoom 8 and maxzoom 12.
        assertEquals(8, charted.getMinZoomLevel(), 0);
        assertEquals(12, charted.getMaxZoomLevel(), 0);

        model = new FileOrMetadataPrefModel();
        model.setIsfile(false);
        // Online metadata in the same JSON shape the catalogue uses, for a chart whose tiles the
        // test service returns.
        model.setMetadata(new Gson().fromJson("{\"name\":\"US5SFB01\",\"bounds\":[-123,37.4,-122.2,38],\"minzoom\":8,\"maxzoom\":12}",
                com.sybelia.sailwear.map_tiles.json_models.MetadataModel.class));
        app.getPreferences().edit().putString(app.getString(R.string.pref_key_chart_online_metadata), new Gson().toJson(model)).commit();
        GoogleMap online = previewMap();
        TileProvider provider = online.tileOverlays.get(0).getTileProvider();
        assertTrue(provider instanceof NoaaTileProvider);
        // NoaaTileProvider fetches XYZ column 163, row 395, zoom 10 from the test service. A body
        // whose first byte is 0x89 shows that tile bytes came back, not an empty tile.
        Tile tile = provider.getTile(163, 395, 10);
        assertNotNull(tile.data);
        assertEquals((byte) 0x89, tile.data[0]);
    }

    @Test
    public void singleScreenCatalogueSelectsAChartAndCloses() throws Exception {
        OnlineNoaaChartsCatalogActivity activity = Robolectric.buildActivity(OnlineNoaaChartsCatalogActivity.class).setup().get();
        // The single-screen catalogue fills its own list from the same three-entry catalogue.
        TestSupport.waitFor(() -> activity.chartList.getAdapter() != null && activity.chartList.getAdapter().getCount() == 3);
        // Row 1 of the catalogue is US5SFB01; choosing it saves the chart and closes the screen.
        activity.chartList.performItemClick(null, 1, 0);
        TestSupport.waitFor(activity::isFinishing);
        FileOrMetadataPrefModel saved = new Gson().fromJson(chartPref(), FileOrMetadataPrefModel.class);
        assertEquals("US5SFB01", saved.getMetadata().getName());
    }
}
