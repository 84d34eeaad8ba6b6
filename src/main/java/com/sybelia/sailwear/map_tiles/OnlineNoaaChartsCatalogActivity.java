/*
 * Lets the user choose the chart the app uses: either a tile set from the online NOAA catalog or a
 * local .mbtiles file. On creation it reads the saved choice from shared preferences as JSON,
 * falling back to a bundled raw resource, and shows it. It then fetches the catalog through
 * Retrofit and RxJava into a filterable list. Tapping an entry fetches that set's metadata, saves
 * it under the same preference key and finishes. Picking a file first needs storage permission
 * through PermissionsActivity, then saves a file path instead. Every network subscription is added
 * to one CompositeDisposable, which is cleared in onDestroy.
 */
package com.sybelia.sailwear.map_tiles;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sybelia.sailwear.FileSelectorDialogFragment;
import com.sybelia.sailwear.FileSelectorDialogFragment.FileSelectorListener;
import com.sybelia.sailwear.FileSelectorDialogFragment.FileSelectorType;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.json_models.FileOrMetadataPrefModel;
import com.sybelia.sailwear.map_tiles.json_models.MbtileSetModel;
import com.sybelia.sailwear.map_tiles.json_models.MbtilesCatalogModel;
import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.PermissionsActivity;
import com.sybelia.sailwearlibrary.RawResourceReader;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The activity is its own listener for search text, list taps, pull-to-refresh and file selector
 * callbacks, so all of that UI state lives in the fields below.
 */
public class OnlineNoaaChartsCatalogActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, FileSelectorListener {

    ListView chartList;
    /**
     * searchView and searchMenuItem are only assigned in onCreateOptionsMenu, so they stay null
     * until the options menu has been built.
     */
    SearchView searchView;
    MenuItem searchMenuItem;
    SwipeRefreshLayout refreshLayout;
    TextView currentChartView;

    /**
     * Built lazily by the first loadCatalog call and reused afterwards; onItemClick dereferences
     * it, which works because list items only exist after loadCatalog has run.
     */
    Retrofit retrofitClient;
    FirebaseAnalytics analytics;
    // Requests in flight, disposed when the activity is destroyed.
    private final CompositeDisposable requests = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_chart_catalog);
        this.analytics = FirebaseAnalytics.getInstance(this);

        this.chartList = findViewById(R.id.listview);
        this.chartList.setOnItemClickListener(this);

        this.refreshLayout = findViewById(R.id.swiperefresh);
        this.refreshLayout.setOnRefreshListener(this);

        this.currentChartView = findViewById(R.id.current_chart);

        // Initialize the default metadata based on if there is an imported file or the default quilted catalog.
        final String metadataJson = SailWearPhoneApplication.getInstance().getPreferences()
                .getString(getString(R.string.pref_key_chart_online_metadata),
                        RawResourceReader.readRawResource(getResources(), R.raw.metadata_50000_1));
        // A missing or unparsable pick yields null here, and the null checks below then show the
        // "no charts" text.
        final Gson gson = new Gson();
        final FileOrMetadataPrefModel metadataPref = gson.fromJson(metadataJson, FileOrMetadataPrefModel.class);
        if (metadataPref != null) {
            // For an imported file, only the file name is shown, not its directory.
            if (metadataPref.isIsfile()) {
                final File f = new File(metadataPref.getFilepath());
                this.showCurrentChart(getString(R.string.offline_chart), f.getName());
            } else {
                final MetadataModel metadata = metadataPref.getMetadata();
                if (metadata != null) {
                    this.showCurrentChart(metadata.getName(), metadata.getDescription());
                } else {
                    this.showCurrentChart(getString(R.string.no_charts), "");
                }
            }
        } else {
            this.showCurrentChart(getString(R.string.no_charts), "");
        }

        this.loadCatalog();
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending requests keeps their callbacks from touching the views of a
        // destroyed activity.
        requests.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart_search_options, menu);
        final SearchManager m = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        this.searchMenuItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) this.searchMenuItem.getActionView();
        // Binds the search view to this activity's searchable configuration; typed text is
        // delivered through onQueryTextChange.
        this.searchView.setSearchableInfo(m.getSearchableInfo(getComponentName()));
        this.searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about_offline_charts:
                this.showAboutDialog();
                return true;
            case R.id.preview_chart:
                startActivity(new Intent(this, ChartPreviewActivity.class));
                return true;
            case R.id.offline_chart:
                this.openFileSelector();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used in openFileSelector. Only one permission is
        // requested, so index 0 of PermResults holds its result.
        if (requestCode == 1 && resultCode == RESULT_OK &&
                data != null && data.hasExtra("PermResults")) {
            final int[] permissionResults = data.getIntArrayExtra("PermResults");
            if (permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileSelector();
            }
        }
    }

    private void loadCatalog() {
        // The first call comes from onCreate, before the menu exists, so searchView is still null
        // then. Later calls clear and collapse the search so the UI matches the freshly loaded,
        // unfiltered list.
        if (this.searchView != null) {
            this.searchView.setQuery("", false);
            this.searchView.clearFocus();
            this.searchMenuItem.collapseActionView();
        }

        // The spinner stays up until onComplete or onError turns it off.
        this.refreshLayout.setRefreshing(true);
        if (this.retrofitClient == null) {
            // Use GSON for JSON parsing.
            final GsonBuilder gsonBuilder = new GsonBuilder();
            // The catalog JSON goes through a custom deserializer rather than Gson's default
            // reflection.
            gsonBuilder.registerTypeAdapter(MbtilesCatalogModel.class, new MbtilesCatalogDeserializer());

            final Gson gson = gsonBuilder.create();

            // OkHttpClient for caching.
            final Cache cache = new Cache(getCacheDir(), 10 * 1024 * 1024);
            final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.cache(cache);

            // Use Retrofit + RxJava to connect to the NOAA endpoints.
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(NoaaTileProvider.serviceUrl());
            builder.client(httpClientBuilder.build());
            builder.addConverterFactory(GsonConverterFactory.create(gson));
            builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            this.retrofitClient = builder.build();
        }

        // A new service proxy is created on every call; the request is only sent once subscribe
        // runs below.
        final Observable<MbtilesCatalogModel> catalogRequest = this.retrofitClient.create(MbtilesCatalogService.class)
                .fetchCatalog();

        // The network work runs on the io scheduler, and the callbacks are moved to the main
        // thread because they update views.
        catalogRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MbtilesCatalogModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        requests.add(disposable);
                    }

                    @Override
                    public void onComplete() {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure, any old list is emptied and detached, so a stale catalog is
                        // never shown next to the error.
                        final MbtileSetAdapter adapter = (MbtileSetAdapter) chartList.getAdapter();
                        if (adapter != null) {
                            adapter.clear();
                        }
                        chartList.setAdapter(null);
                        refreshLayout.setRefreshing(false);
                        showErrorDialog(getString(R.string.online_chart_list_error_msg));
                    }

                    @Override
                    public void onNext(MbtilesCatalogModel catalog) {
                        // A quilted entry named "50000_1" is prepended at index 0, so it is always
                        // the first row. Each response is parsed into a fresh list, so reloading
                        // does not add it twice.
                        final MbtileSetModel quiltedCatalog = new MbtileSetModel();
                        quiltedCatalog.setName("50000_1");
                        quiltedCatalog.setDescription("NOAA QUILTED TILESET");

                        catalog.getSingle_chart_tilsets().add(0, quiltedCatalog);
                        final MbtileSetAdapter mbtileChartAdapter = new MbtileSetAdapter(OnlineNoaaChartsCatalogActivity.this,
                                android.R.layout.simple_list_item_2, catalog.getSingle_chart_tilsets());
                        chartList.setAdapter(mbtileChartAdapter);
                    }
                });
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets the SearchView perform its default submit action; filtering happens
        // on each text change instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The adapter is null before the first catalog arrives or after an error. In that case
        // nothing is filtered and false is returned.
        final MbtileSetAdapter adapter = (MbtileSetAdapter) this.chartList.getAdapter();
        if (adapter != null) {
            final Filter filter = adapter.getFilter();
            // TextUtils.isEmpty covers both null and "", and both reset the filter with "" so the
            // full list comes back.
            if (TextUtils.isEmpty(s)) {
                filter.filter("");
            } else {
                filter.filter(s);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        this.refreshLayout.setRefreshing(true);

        MetadataService retrofitClient = this.retrofitClient.create(MetadataService.class);
        // The item is read through the list view, so position i refers to the currently filtered
        // rows, not the full catalog.
        final MbtileSetModel selected = (MbtileSetModel) chartList.getItemAtPosition(i);
        retrofitClient.fetchMetadata(selected.getName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MetadataModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        requests.add(disposable);
                    }

                    // onNext has already saved the choice at this point, so finishing returns to
                    // the caller with the new chart stored.
                    @Override
                    public void onComplete() {
                        refreshLayout.setRefreshing(false);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the activity stays open and the user can pick another set or
                        // refresh.
                        refreshLayout.setRefreshing(false);
                        showErrorDialog(getString(R.string.online_chart_metadata_error_msg,
                                selected.getName()));
                    }

                    @Override
                    public void onNext(MetadataModel metadataModel) {
                        // Metadata doesn't always have a description; fall back to the catalog's one.
                        if (metadataModel.getDescription() == null && selected.getDescription() != null) {
                            metadataModel.setDescription(selected.getDescription());
                        }
                        showCurrentChart(metadataModel.getName(), metadataModel.getDescription());
                        final FileOrMetadataPrefModel modelToSave = new FileOrMetadataPrefModel();
                        modelToSave.setIsfile(false);
                        modelToSave.setMetadata(metadataModel);
                        saveChartMetadata(modelToSave);
                    }
                });
    }

    /**
     * Both values fill the online_chart_current format string; an empty description still shows
     * the name.
     */
    private void showCurrentChart(String name, String description) {
        this.currentChartView.setText(getString(R.string.online_chart_current, name, description));
    }

    /**
     * Writes under the same key that onCreate reads, so the next launch shows this choice. apply()
     * saves asynchronously.
     */
    private void saveChartMetadata(FileOrMetadataPrefModel model) {
        final SharedPreferences prefs = SailWearPhoneApplication.getInstance().getPreferences();
        final SharedPreferences.Editor editor = prefs.edit();
        final Gson gson = new Gson();
        editor.putString(getString(R.string.pref_key_chart_online_metadata), gson.toJson(model));
        editor.apply();

        // Analytics are only logged when SailwearApp reports ready. The "File: " or "NOAA: "
        // prefix keeps imported files and catalog sets apart in the logged item name.
        if (SailwearApp.isReady()) {
            String itemName;
            if (model.isIsfile()) {
                final File importFile = new File(model.getFilepath());
                itemName = "File: " + importFile.getName();
            } else {
                final MetadataModel metadata = model.getMetadata();
                itemName = "NOAA: " + metadata.getName();
            }
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            this.analytics.logEvent("Chart", b);
        }
    }
    @Override
    public void onRefresh() {
        this.loadCatalog();
    }

    private void showAboutDialog() {
        final AlertDialog.Builder aboutBox = new AlertDialog.Builder(this);
        aboutBox.setTitle(R.string.about_offline_tiles_title);
        aboutBox.setView(R.layout.about_offline_tiles);
        aboutBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dlg = aboutBox.create();
        dlg.show();
    }

    private void showErrorDialog(String message) {
        // If the activity is already finishing, for example when an error arrives late, no dialog
        // is shown.
        if (!this.isFinishing()) {
            final AlertDialog.Builder errorBox = new AlertDialog.Builder(this);
            errorBox.setTitle(R.string.online_chart_error_title);
            errorBox.setMessage(message);
            errorBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dlg = errorBox.create();
            dlg.show();
        }
    }

    private void openFileSelector() {
        // If permission is not granted, this will prompt to grant permission and then call back to the on activity
        // result override telling the result. If granted, then this will open the file selector list.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final String tag = getString(R.string.tag_fragment_import);
            final ArrayList<String> extensions = new ArrayList<>();
            // Only files with the .mbtiles extension are offered.
            extensions.add(".mbtiles");
            final FileSelectorDialogFragment fragment = FileSelectorDialogFragment.newInstance(FileSelectorType.FileSelector,
                    R.string.ok, R.string.cancel, R.string.import_file, R.drawable.ic_folder,
                    R.drawable.ic_file, extensions);
            fragment.show(this.getSupportFragmentManager(), tag);
        } else {
            final Intent i = new Intent(this, PermissionsActivity.class);
            i.putExtra("Perms", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            // Request code 1 is the value checked in onActivityResult.
            startActivityForResult(i, 1);
        }
    }

    @Override
    public void onFileSelected(String filePath, String fileName) {
        if (filePath != null && fileName != null) {
            // The chosen directory goes into this activity's own private preferences, which are
            // separate from the application preferences used by saveChartMetadata.
            final SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
            editor.putString(getString(R.string.pref_key_file_import_path), filePath);
            editor.apply();
            final FileOrMetadataPrefModel modelToSave = new FileOrMetadataPrefModel();
            modelToSave.setIsfile(true);
            // The full path is built from the directory and the name, for example "/sdcard/charts"
            // + "/" + "bay.mbtiles" gives "/sdcard/charts/bay.mbtiles".
            modelToSave.setFilepath(filePath + File.separator + fileName);
            this.saveChartMetadata(modelToSave);
            this.showCurrentChart(getString(R.string.offline_chart), fileName);
            // A file choice needs no network round trip, so the activity closes straight away.
            finish();
        }
    }

    @Override
    public boolean canOpenDatabase(String filePath, String fileName) {
        // The file selector uses this to check a candidate file: the file is opened read-only as
        // SQLite and then closed at once. NO_LOCALIZED_COLLATORS means Android does not need its
        // locale metadata table in the file.
        final String dbPath = filePath + File.separator + fileName;
        boolean isOpened;

        try {
            final SQLiteDatabase database = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            database.close();
            isOpened = true;
        } catch (SQLiteException e) {
            isOpened = false;
        }
        return isOpened;
    }
}
