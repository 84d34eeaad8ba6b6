/*
 * Lists File objects by name in the platform's single-line list row, and can make every row
 * clickable or not at once through one shared flag.
 */
package com.sybelia.sailwear.map_tiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {
    private boolean enabled = true;
    private final Context context;

    public FileListAdapter(Context context, int textViewResourceId, List<File> items) {
        super(context, textViewResourceId, items);
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so only new rows are inflated
        // and searched for their text view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new ViewHolder();
            holder.label = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        File item = getItem(position);
        // Shows only the last path part, e.g. "charts/a.mbtiles" appears as "a.mbtiles".
        holder.label.setText(item.getName());

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // The flag applies to every position alike.
        return enabled;
    }

    private static class ViewHolder {
        TextView label;
    }
}
