/*
 * Shows each Route in the platform's two-line list row, with the text of toString on the first
 * line and its total distance on the second. The distance is formatted by CoordinateFormatter.
 * Filtering comes from FilterableListAdapter. Rows are recycled, and a holder kept in each row's
 * tag saves the lookups.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.Route;

import java.util.List;

/**
 * Route adapter for use with a ListView that holds Route items.
 */
public class RouteAdapter extends FilterableListAdapter<Route> implements Filterable {
    /**
     * Holds a row's two text views, found once when the row is inflated and reused each time the
     * row is rebound.
     */
    private static class RouteViewHolder {
        TextView nameView;
        TextView distanceView;
    }

    public RouteAdapter(Context context, List<Route> objects) {
        super(context, objects);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteViewHolder holder;

        // Only a new row is inflated. A recycled convertView must be a row built here, because its
        // tag is cast back to RouteViewHolder.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but not attaching it gives the row the list's layout
            // params; the list adds the row itself.
            convertView = vi.inflate(android.R.layout.simple_list_item_2, parent, false);
            holder = new RouteViewHolder();
            holder.nameView = convertView.findViewById(android.R.id.text1);
            holder.distanceView = convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (RouteViewHolder) convertView.getTag();
        }

        holder.nameView.setText(getItem(position).toString());
        holder.distanceView.setText(CoordinateFormatter.formatDistance(getItem(position).distance()));

        return convertView;
    }
}
