/*
 * Shows the online tile-set catalog fetched over HTTP and turns a tapped entry into the saved
 * chart choice. loadCharts builds a Retrofit client on first use and fetches the list on an IO
 * thread. It shows the list with a quilted tile set prepended, and pull-to-refresh runs it again.
 * Tapping a row reuses that client to fetch the set's metadata, stores it as a non-file chart
 * preference and asks the hosting NoaaChartsCatalogActivity to show it. Both kinds of request are
 * tracked in one CompositeDisposable that is cleared with the view, and the SearchView filters the
 * adapter.
 */
package com.sybelia.sailwear.map_tiles;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.json_models.FileOrMetadataPrefModel;
import com.sybelia.sailwear.map_tiles.json_models.MbtileSetModel;
import com.sybelia.sailwear.map_tiles.json_models.MbtilesCatalogModel;
import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class OnlineChartCatalogFragment extends BaseChartFragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {
    protected SwipeRefreshLayout swipeRefresh;
    /**
     * Built on the first loadCharts call and reused afterwards. onListItemClick needs it, and that
     * need is met because onViewCreated calls loadCharts before any row exists.
     */
    protected Retrofit retrofit;

    /**
     * Both are set in onCreateOptionsMenu and stay null until the menu is built, which loadCharts
     * checks for.
     */
    MenuItem searchMenuItem;
    SearchView searchView;
    // Requests in flight, disposed with the view so no callback reaches a destroyed fragment.
    private final CompositeDisposable requests = new CompositeDisposable();

    private void loadCharts() {
        // Resetting the query and collapsing search makes the reloaded list appear unfiltered.
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchMenuItem.collapseActionView();
        }
        swipeRefresh.setRefreshing(true);
        if (retrofit == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // MbtilesCatalogModel is parsed by MbtilesCatalogDeserializer instead of Gson's
            // reflective mapping.
            gsonBuilder.registerTypeAdapter(MbtilesCatalogModel.class, new MbtilesCatalogDeserializer());

            Cache cache = new Cache(
                    SailWearPhoneApplication.getInstance().getCacheDir(),
                    10 * 1024 * 1024); // 10 MiB
            OkHttpClient client = new OkHttpClient.Builder().cache(cache).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(NoaaTileProvider.serviceUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        // The network call runs on the IO scheduler and callbacks arrive on the main thread, where
        // the views are touched.
        retrofit.create(MbtilesCatalogService.class)
                .fetchCatalog()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MbtilesCatalogModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that onDestroyView can cancel it.
                        requests.add(d);
                    }

                    @Override
                    public void onNext(MbtilesCatalogModel mbtilesCatalogModel) {
                        // Skips building the adapter once the fragment is detached, because the
                        // adapter needs getActivity(). The spinner is stopped in onComplete, not
                        // here.
                        if (isAdded()) {
                            MbtileSetModel mbtileSetModel = new MbtileSetModel();
                            mbtileSetModel.setName("50000_1");
                            mbtileSetModel.setDescription("NOAA QUILTED TILESET");
                            // Prepended so the quilted set 50000_1, which shares its name with the
                            // bundled metadata_50000_1 default, is always first. The deserialized
                            // list must be mutable for this add(0, ...) call to work.
                            mbtilesCatalogModel.getSingle_chart_tilsets().add(0, mbtileSetModel);
                            MbtileSetAdapter adapter = new MbtileSetAdapter(getActivity(),
                                    android.R.layout.simple_list_item_2, mbtilesCatalogModel.getSingle_chart_tilsets());
                            setListAdapter(adapter);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Emptying and detaching the adapter keeps entries from a previous load
                        // from showing after a failed refresh.
                        MbtileSetAdapter adapter = (MbtileSetAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.clear();
                        }

                        setListAdapter(null);

                        // Error loading chart catalog
                        swipeRefresh.setRefreshing(false);
                        // The application's resources serve a fragment that has been detached.
                        showError(SailWearPhoneApplication.getInstance().getString(R.string.online_chart_list_error_msg));
                    }

                    @Override
                    public void onComplete() {
                        // Stops the spinner on success; onNext leaves it running until this point.
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    private void showError(String errorMsg) {
        // A dialog is built only while the fragment is attached and its activity is not finishing;
        // otherwise a late network error is dropped without a message.
        if (isAdded() && !getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.online_chart_error_title);
            builder.setMessage(errorMsg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.noaa_online_chart_catalog, container, false);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        FirebaseAnalytics.getInstance(getContext());
        this.setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The spinner stays on during the metadata fetch until onError or onComplete stops it.
        swipeRefresh.setRefreshing(true);
        MetadataService service = retrofit.create(MetadataService.class);
        final MbtileSetModel set = (MbtileSetModel) getListView().getItemAtPosition(position);
        service.fetchMetadata(set.getName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MetadataModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        requests.add(d);
                    }

                    @Override
                    public void onNext(MetadataModel metadataModel) {
                        if (metadataModel.getDescription() == null &&
                                set.getDescription() != null) {
                            // Fall back to the tile set's description when the metadata has none.
                            metadataModel.setDescription(set.getDescription());
                        }
                        // Setting isfile to false marks this choice as online metadata, so the
                        // offline fragment's in-use check will not block deleting any file on its
                        // account.
                        FileOrMetadataPrefModel fileOrMetadataPrefModel = new FileOrMetadataPrefModel();
                        fileOrMetadataPrefModel.setIsfile(false);
                        fileOrMetadataPrefModel.setMetadata(metadataModel);
                        saveChartPreference(fileOrMetadataPrefModel);
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof NoaaChartsCatalogActivity) {
                            ((NoaaChartsCatalogActivity) activity).showCurrentChart(metadataModel.getName(), metadataModel.getDescription());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        swipeRefresh.setRefreshing(false);
                        // Error loading chart metadata
                        showError(SailWearPhoneApplication.getInstance().getString(R.string.online_chart_metadata_error_msg, set.getName()));
                    }

                    @Override
                    public void onComplete() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        loadCharts();
    }

    @Override
    public void onDestroyView() {
        // clear() disposes all pending requests but keeps the container usable, so a recreated
        // view can register new ones.
        requests.clear();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        loadCharts();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit action; filtering already happens
        // as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        MbtileSetAdapter adapter = (MbtileSetAdapter) getListAdapter();
        if (adapter != null) {
            Filter filter = adapter.getFilter();
            // Null and empty text both reset the filter to show every entry.
            if (TextUtils.isEmpty(newText)) {
                filter.filter("");
            } else {
                filter.filter(newText);
            }

            return true;
        }

        // There is nothing to filter until the catalog has loaded and set an adapter.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chart_search_options, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // The searchable configuration is looked up from the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        // Tabs are disabled while the search view is attached to the window and re-enabled when it
        // detaches. Both casts require the host to be NoaaChartsCatalogActivity.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((NoaaChartsCatalogActivity) activity).setTabsEnabled(false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((NoaaChartsCatalogActivity) activity).setTabsEnabled(true);
                }
            }
        });
    }
}
