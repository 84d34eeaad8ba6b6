/*
 * Fills a grid with cells that show a label and an icon taken from two parallel lists at the same
 * position, while the item for each position is the class from the third list. The count follows
 * the class list, so the label and image lists must hold at least as many entries or getView
 * throws. Each inflated cell keeps its child views in a holder set as its tag, and recycled cells
 * reuse that holder.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityGridAdapter extends BaseAdapter {
    private ArrayList<String> labels;
    private ArrayList<Integer> imageResIds;
    private ArrayList<Class> activityClasses;
    private Activity activity;

    public ActivityGridAdapter(Activity activity, ArrayList<String> labels, ArrayList<Integer> imageResIds,
                               ArrayList<Class> activityClasses) {
        super();
        this.labels = labels;
        this.imageResIds = imageResIds;
        this.activityClasses = activityClasses;
        this.activity = activity;
    }

    @Override
    public Class getItem(int position) {
        return activityClasses.get(position);
    }

    @Override
    public int getCount() {
        return activityClasses.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart; callers go by position or
        // getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        ActivityGridViewHolder holder;

        if(convertView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            holder = new ActivityGridViewHolder();
            gridView = inflater.inflate(R.layout.grid_item, parent, false);
            holder.label = gridView.findViewById(R.id.textView1);
            holder.icon = gridView.findViewById(R.id.imageView1);
            gridView.setTag(holder);

        } else {
            gridView = convertView;
            holder = (ActivityGridViewHolder) gridView.getTag();
        }

        holder.label.setText(labels.get(position));
        holder.icon.setImageResource(imageResIds.get(position));

        return gridView;
    }

    private static class ActivityGridViewHolder {
        TextView label;
        ImageView icon;
    }
}
