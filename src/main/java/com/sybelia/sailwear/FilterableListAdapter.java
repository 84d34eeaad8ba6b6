package com.sybelia.sailwear;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that keeps an unfiltered list of items plus a filter and a filtered list of items
 *
 * @param <T> the type of items in the adapter
 */
public abstract class FilterableListAdapter<T> extends BaseAdapter implements Filterable {
    private final Context context;
    private List<T> items;
    private List<T> filteredItems;
    private boolean itemsEnabled = true;
    private Filter filter;

    /**
     * filteredItems is a copy, but items is kept by reference, so changes to the caller's list
     * appear only at the next filter run.
     */
    public FilterableListAdapter(Context context, List<T> items) {
        super();
        filter = new ItemFilter();
        this.context = context;
        this.filteredItems = new ArrayList<T>();
        this.filteredItems.addAll(items);
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public void setItemsEnabled(boolean itemsEnabled) {
        this.itemsEnabled = itemsEnabled;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public T getItem(int i) {
        // Positions index the filtered list, not the full one.
        return filteredItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the filtered position, so it changes whenever the filter result changes.
        return i;
    }

    @Override
    public boolean isEnabled(int i) {
        // Every row is enabled or disabled together.
        return itemsEnabled;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            // Case-insensitive substring match on each item's toString(). performFiltering runs on
            // the Filter's worker thread; filteredItems changes only in publishResults on the UI
            // thread.
            String filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();

            List<T> filteredList = new ArrayList<T>();



            // if `constraint` is empty return the original names
            if (filterString.isEmpty()) {
                // An empty query yields a full copy of items.
                filteredList.addAll(items);
            } else {
                // compare item of original items with constraint
                // and add the matching items in filteredList
                for(T item : items){
                    // check if item has constraint pattern in it
                    if(item.toString().toLowerCase().contains(filterString)){
                        // add item to Filtered items
                        filteredList.add(item);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            filteredItems.clear();
            filteredItems.addAll((List<T>)filterResults.values);
            notifyDataSetChanged();
        }
    }
}
