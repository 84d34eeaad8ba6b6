/*
 * Lists RouteWaypoint items in the row layout given to the constructor. That layout must contain
 * the views wpt_item_name and mark_icon. Each row shows the item's toString and sets its icon from
 * getIconRes. setItemsEnabled switches all rows between enabled and disabled together, because
 * isEnabled ignores the position. Rows are recycled through a holder stored in each view's tag.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.sailwearlibrary.RouteWaypoint;

import java.util.List;

/**
 * Waypoint adapter for use with a ListView that holds Waypoint items.
 */
public class WaypointAdapter extends ArrayAdapter<RouteWaypoint> {
    private static class WaypointViewHolder {
        TextView nameView;
        ImageView iconView;
    }
    private final Context context;
    private final int resource;
    /**
     * Starts true, so every row can be selected until setItemsEnabled(false) is called.
     */
    private boolean enabled = true;

    public WaypointAdapter(Context context, int resource, List<RouteWaypoint> objects) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
    }

    /**
     * Only stores the flag; the list sees the new value the next time it calls isEnabled.
     */
    public void setItemsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WaypointViewHolder holder;

        // A new row is inflated from the given resource. A recycled row must come from this
        // adapter, because its tag is cast to WaypointViewHolder.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(resource, parent, false);
            holder = new WaypointViewHolder();
            holder.nameView = convertView.findViewById(R.id.wpt_item_name);
            holder.iconView = convertView.findViewById(R.id.mark_icon);
            convertView.setTag(holder);
        } else {
            holder = (WaypointViewHolder) convertView.getTag();
        }

        holder.nameView.setText(getItem(position).toString());
        // getIconRes supplies a drawable resource id that is set on mark_icon.
        holder.iconView.setImageResource(getItem(position).getIconRes());

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returns the same value for every position.
        return enabled;
    }
}
