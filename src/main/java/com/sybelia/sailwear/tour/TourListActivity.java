/*
 * Lists the available tours from a string-array resource and opens the matching activity when one
 * is tapped. The tapped position indexes two parallel arrays, tourClasses and tourExtras, and a
 * non-null extra name is sent as the boolean true.
 */
package com.sybelia.sailwear.tour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.sybelia.sailwear.R;

public class TourListActivity extends AppCompatActivity {

    ListView tourList;
    String[] titles;
    /**
     * Indexed by list position together with tourExtras, so tour_list must have at most three
     * titles or a tap past index 2 throws. Entries 0 and 1 open the same activity and differ only
     * in the StartlinePremium flag.
     */
    Class[] tourClasses = {RaceTourActivity.class, RaceTourActivity.class, WearTourActivity.class};
    String[] tourExtras = {null, "StartlinePremium", null};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_list);
        titles = getResources().getStringArray(R.array.tour_list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, titles);
        tourList = findViewById(R.id.tour_list);
        tourList.setAdapter(adapter);
        tourList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TourListActivity.this, tourClasses[position]);
                if(tourExtras[position] != null)
                    intent.putExtra(tourExtras[position], true);
                startActivity(intent);
            }
        });
    }
}
