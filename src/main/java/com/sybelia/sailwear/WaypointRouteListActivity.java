/*
 * Base for a searchable list screen whose subclasses supply the filterable adapter through
 * setListAdapter and handle item selection, long-press actions and the floating button. Typing in
 * the search view filters the adapter, and expanding the search hides the button and, through
 * onPrepareOptionsMenu, every other menu item. A long press starts an action mode that disables
 * the rows and remembers the position, and action items go to onItemAction with that item. A
 * loading dialog appears on every start and closes when routes or waypoints arrive.
 */
package com.sybelia.sailwear;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.Waypoint;

import java.util.List;

public abstract class WaypointRouteListActivity extends GpxFileActivity implements SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback {

    private ListView listView;
    private FloatingActionButton fab;
    /**
     * Stays null until setListAdapter runs; onQueryTextChange checks for that, while the other
     * callbacks use it directly.
     */
    private FilterableListAdapter adapter;
    /**
     * The adapter the list view had at creation, put back in onStop.
     */
    private ListAdapter originalAdapter;
    private boolean fabEnabled = true;
    private ActionMode actionMode;
    /**
     * Position in the filtered list, since it indexes adapter.getItem; it is kept across
     * recreation under mListPosition.
     */
    private int selectedPosition;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private boolean longClickEnabled = true;
    private ProgressDialog progressDialog;

    public abstract void onListItemSelected(Object item);
    public abstract boolean onItemAction(ActionMode actionMode, MenuItem menuItem, Object routeOrWpt, int selectedPos);
    public abstract void onFabClick(View view);

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty or null text filters with an empty string, which the adapter treats as matching
        // all items.
        if (adapter != null) {
            Filter filter = adapter.getFilter();
            if (TextUtils.isEmpty(newText)) {
                filter.filter("");
            } else {
                filter.filter(newText);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRoutesChanged(List<Route> routes) {
        // Either callback closes the loading dialog before the base class handles the new data.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        super.onRoutesChanged(routes);
    }

    @Override
    public void onWaypointsChanged(List<Waypoint> waypoints) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        super.onWaypointsChanged(waypoints);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Passes the item at the long-pressed position in the current filtered list.
        return onItemAction(mode, item, adapter.getItem(selectedPosition), selectedPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wpt_rte_list);
        listView = findViewById(R.id.list);
        // Set the empty view
        listView.setEmptyView(findViewById(R.id.empty));
        originalAdapter = listView.getAdapter();
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        fab = findViewById(R.id.fab);
        // The "NoFab" extra hides the fab for the whole activity; fabEnabled stops
        // onDestroyActionMode and a collapsing search from showing it again.
        if (getIntent().hasExtra("NoFab")) {
            fab.hide();
            fabEnabled = false;
        }

        // Created once here, shown in every onStart, and dismissed by the route and waypoint
        // callbacks or in onStop.
        progressDialog = new ProgressDialog(this);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("mListPosition");
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.choose_wpt_rte, menu);
        // Rows report disabled through the adapter's isEnabled while the mode is open, so taps do
        // nothing until onDestroyActionMode enables them again.
        adapter.setItemsEnabled(false);
        adapter.notifyDataSetChanged();
        fab.hide();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        // Assumes the menu already holds an action_search item whose action view is a SearchView.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // invalidateOptionsMenu reruns onPrepareOptionsMenu, which hides or shows the
                // other items by the search view's iconified state.
                invalidateOptionsMenu();
                fab.hide();

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                invalidateOptionsMenu();
                if (fabEnabled) fab.show();
                return true;
            }
        });
        searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter.setItemsEnabled(true);
        adapter.notifyDataSetChanged();
        if (fabEnabled) fab.show();
        actionMode = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        onListItemSelected(adapter.getItem(i));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (longClickEnabled) {
            // Only one action mode at a time; a long press while one is open returns false.
            if (actionMode != null) return false;
            actionMode = startActionMode(this);
            // The grey selector marks the chosen row until onDestroyActionMode sets it back to
            // transparent.
            listView.setSelector(new ColorDrawable(Color.GRAY));
            view.setSelected(true);
            selectedPosition = i;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // when the search widget is expanded, we want to hide
        // all of the other items that represent functionality
        // that is no longer applicable.

        boolean showItems = searchView.isIconified();

        // get the number of items in this menu
        final int size = menu.size();

        // iterate through all of the menu items, and toggle
        // their visibility state...
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setVisible(showItems);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("mListPosition", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Puts back the adapter from creation, so the list no longer shows the adapter set by
        // setListAdapter until that is set again.
        listView.setAdapter(originalAdapter);
        // onStart shows the dialog again.
        progressDialog.dismiss();
    }

    public void setListAdapter(FilterableListAdapter adapter) {
        this.adapter = adapter;
        this.listView.setAdapter(adapter);
    }

    public void setLongClickEnabled(boolean enabled) {
        this.longClickEnabled = enabled;
    }

    /**
     * Scrolls the list to the position; it does not change selectedPosition.
     */
    public void selectPosition(int pos) {
        listView.setSelection(pos);
    }
}
