/*
 * Lists race files in two-line rows, parsing each file name as leading digits, an underscore, a
 * name and a gpx or gpz extension in any case. The name part goes on the first line. The digits,
 * read as epoch milliseconds, are formatted relative to the current time on the second line. A
 * flag set by the caller enables or disables every row at once.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaceFileAdapter extends ArrayAdapter<File> {
    private final Context context;
    private boolean itemsEnabled = true;

    public RaceFileAdapter(Context context, int textViewResourceId, List<File> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    public void setItemsEnabled(boolean itemsEnabled) {
        this.itemsEnabled = itemsEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        FileRowViewHolder holder;

        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            itemView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            holder = new FileRowViewHolder();
            holder.nameText = itemView.findViewById(android.R.id.text1);

            holder.dateText = itemView.findViewById(android.R.id.text2);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (FileRowViewHolder) itemView.getTag();
        }
        // Example: 1500000000000_Harbour Race.GPX gives group 1 the digits and group 2 Harbour
        // Race. matches() requires the whole name to fit, so a name such as race.gpx, with no
        // leading digits and underscore, fails.
        Pattern pattern = Pattern.compile("(\\d+)_(.*?)\\.(?i)gp(x|z)");
        Matcher matcher = pattern.matcher(getItem(position).getName());
        boolean isMatch = matcher.matches();

        if (isMatch) {
            holder.nameText.setText(matcher.group(2));
            // formatSameDayTime shows only the time for a timestamp on today's date, and the date
            // otherwise.
            holder.dateText.setText(DateUtils.formatSameDayTime(Long.parseLong(matcher.group(1)),
                    System.currentTimeMillis(), DateFormat.MEDIUM, DateFormat.MEDIUM));
        } else {
            // On a mismatch the name row tells so and the date row is left empty.
            holder.nameText.setText(getContext().getString(R.string.pattern_match_error));
            holder.dateText.setText("");
        }

        return itemView;
    }
    @Override
    public boolean isEnabled(int position) {
        return itemsEnabled;
    }

    private static class FileRowViewHolder {
        TextView nameText;
        TextView dateText;
    }
}
