/*
 * Base for the chart list screens: saveChartPreference stores the picked chart, either a file or
 * online metadata, as JSON under the preference key that SailwareMapFragment reads when its map
 * becomes ready, then logs a "Chart" analytics event.
 */
package com.sybelia.sailwear.map_tiles;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.json_models.FileOrMetadataPrefModel;
import com.sybelia.sailwearlibrary.SailwearApp;

import java.io.File;

public abstract class BaseChartFragment extends ListFragment {
    void saveChartPreference(FileOrMetadataPrefModel chart) {
        // Save preference
        SharedPreferences.Editor editor = SailWearPhoneApplication.getInstance().getPreferences().edit();
        editor.putString(
                SailWearPhoneApplication.getInstance().getString(R.string.pref_key_chart_online_metadata),
                new Gson().toJson(chart)
        );
        // apply writes in the background, so the save does not block the calling thread.
        editor.apply();

        // Send analytics
        if (SailwearApp.isReady()) {
            String itemName;
            // The event names a file chart by its file name alone and an online chart by its
            // metadata name, e.g. "File: harbor.mbtiles".
            if (chart.isIsfile()) {
                itemName = "File: " + new File(chart.getFilepath()).getName();
            } else {
                itemName = "NOAA: " + chart.getMetadata().getName();
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            FirebaseAnalytics.getInstance(SailWearPhoneApplication.getInstance()).logEvent("Chart", bundle);
        }
    }
}
