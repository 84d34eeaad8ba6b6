/*
 * Turns each waypoint in the list into a row showing its text and icon, and reuses recycled row
 * views together with the ViewHolder kept in their tags.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.sailwearlibrary.Waypoint;

import java.util.List;

public class FilterableWaypointAdapter extends FilterableListAdapter<Waypoint> implements Filterable {

    /**
     * Caches the row's child views so findViewById runs only when a row view is first inflated.
     */
    private static class ViewHolder{
        /**
         * These are filled once when the row is inflated, and the same views are then updated for
         * every waypoint the row later shows.
         */
        TextView   nameView;
        ImageView  iconView;
    }

    public FilterableWaypointAdapter(Context context, List<Waypoint> items){
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Waypoint wp = getItem(position);
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // is attached as the tag. Otherwise the tag set here earlier is read back.
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with false gives the row its parent's layout params without attaching
            // it; the list attaches it.
            convertView = inflater.inflate(R.layout.wpt_list_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.wpt_item_name);
            holder.iconView = convertView.findViewById(R.id.mark_icon);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Both fields are set on every call because a recycled row still shows the previous
        // waypoint.
        holder.nameView.setText(wp.toString());
        // The row label is whatever Waypoint.toString returns, and getIconRes must give a drawable
        // resource id.
        holder.iconView.setImageResource(wp.getIconRes());

        return convertView;
    }

}
