/*
 * Shows tile set entries as two-line list rows (name above description) and filters them by a
 * case-insensitive substring match on either field. The constructor copies the incoming list into
 * allSets and keeps the caller's list itself as displayedSets, which is also the list the base
 * adapter shows. The filter searches the copy on Filter's worker thread, then publishResults
 * refills displayedSets in place and notifies the list so the rows redraw.
 */
package com.sybelia.sailwear.map_tiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sybelia.sailwear.map_tiles.json_models.MbtileSetModel;

import java.util.ArrayList;
import java.util.List;

public class MbtileSetAdapter extends ArrayAdapter<MbtileSetModel> implements Filterable
{

 
    /**
     * Copy taken once at construction; every filter pass searches this list, so sets hidden by one
     * query come back under a later or empty query.
     */
    List<MbtileSetModel> allSets;
    /**
     * Same list object handed to the superclass, so clearing or refilling it changes what getItem
     * and getCount return.
     */
    List<MbtileSetModel> displayedSets;
    /**
     * One filter instance is returned for every getFilter call.
     */
    SetFilter filter = new SetFilter();
    
    @Override
    public Filter getFilter() 
    {
        return filter;
    }
    
    public MbtileSetAdapter(Context context, int resource,
            List<MbtileSetModel> objects) 
    {
        super(context, resource, objects);
        allSets = new ArrayList<>();
        allSets.addAll(objects);
        // Kept as a reference, not a copy, because publishResults edits this list to change the
        // adapter's contents.
        displayedSets = objects;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view; recycled rows reuse the
        // ViewHolder stored in their tag instead of looking the TextViews up again.
        if(convertView == null)
        {
            LayoutInflater inflater = 
                    (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    android.R.layout.simple_list_item_2, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(
                    android.R.id.text1);
            
            holder.descriptionView = convertView.findViewById(
                    android.R.id.text2);         
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(getItem(position).getName());
        holder.descriptionView.setText(
                getItem(position).getDescription());
        return convertView;
    }
    private static class ViewHolder
    {
        TextView nameView;
        TextView descriptionView;
    }
    private class SetFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) 
        {
            // Query and fields are lowercased before comparing, so "bay" matches a set named
            // "Chesapeake Bay" or one whose description contains "BAY".
            String query = constraint.toString().toLowerCase();
            
            FilterResults result = new FilterResults();
            List<MbtileSetModel> newSets = new ArrayList<>();
            
            // An empty query puts every set back on display.
            if(query.isEmpty())
            {
                newSets.addAll(allSets);
            }
            else
            {
                for(MbtileSetModel model : allSets)
                {
                    if(model.getName().toLowerCase().contains(query)
                            || model.getDescription().toLowerCase().contains(query))
                    {
                        newSets.add(model);
                    }
                }
            }
            result.values = newSets;
            result.count = newSets.size();
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, 
                FilterResults results) 
        {
            // Clearing is harmless because allSets holds a separate copy; the list is refilled
            // from the filter results before the change is announced.
            displayedSets.clear();
            displayedSets.addAll((List<MbtileSetModel>) results.values);
            notifyDataSetChanged();
        }
        
    }

}
