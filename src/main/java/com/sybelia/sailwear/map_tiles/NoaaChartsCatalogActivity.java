/*
 * Shows the chart catalog as two swipeable tabs, Online and Offline, filled by ChartsPagerAdapter,
 * plus a line naming the chart currently in use. The current chart comes from a stored JSON
 * preference, or a bundled raw metadata resource when none is stored. Gson parses it into either a
 * file path or a metadata entry. While a contextual action mode is open, tab switching is
 * disabled, and it is enabled again when the mode finishes. onPreviewChart opens
 * ChartPreviewActivity.
 */
package com.sybelia.sailwear.map_tiles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.sybelia.sailwear.R;
import com.sybelia.sailwear.SailWearPhoneApplication;
import com.sybelia.sailwear.map_tiles.json_models.FileOrMetadataPrefModel;
import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;
import com.sybelia.sailwearlibrary.RawResourceReader;

import java.io.File;

public class NoaaChartsCatalogActivity extends AppCompatActivity {

    void showCurrentChart(String heading, String detail){
        currentChartView.setText(getString(R.string.online_chart_current, heading, detail));
    }

    /**
     * Disables both pager swiping and taps on the tabs. The TabLayout's first child is cast to
     * LinearLayout as the strip holding one view per tab.
     */
    void setTabsEnabled(boolean enabled){
        pager.setUserInputEnabled(enabled);
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setEnabled(enabled);
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(enabled);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        setTabsEnabled(true);
        super.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Locking the tabs keeps the user on the page that opened the action mode until it ends.
        setTabsEnabled(false);
        super.onActionModeStarted(mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_catalog);
        FirebaseAnalytics.getInstance(this);

        currentChartView = findViewById(R.id.current_chart);

        chartAdapter = new ChartsPagerAdapter(this);
        pager = findViewById(R.id.pager);
        pager.setAdapter(chartAdapter);
        tabLayout = findViewById(R.id.tab_layout);
        new TabLayoutMediator(
            tabLayout, pager, (tab, position) -> {
                // Only positions 0 and 1 get a label. Any other tab would be left without text.
                switch (position){
                    case 0:
                        tab.setText("Online");
                        break;
                    case 1:
                        tab.setText("Offline");
                        break;
                }
            }
        ).attach();

        SharedPreferences pref = SailWearPhoneApplication.getInstance().getPreferences();
        // With no stored value, the bundled raw resource supplies the default metadata, so the
        // parse below also runs on first launch.
        String rawMetadata = pref.getString(getString(R.string.pref_key_chart_online_metadata),
                RawResourceReader.readRawResource(getResources(), R.raw.metadata_50000_1));
        Gson gson = new Gson();
        FileOrMetadataPrefModel pref_model = gson.fromJson(rawMetadata, FileOrMetadataPrefModel.class);
        // A null model falls back to the no-charts message, as does a non-file model without
        // metadata.
        if (pref_model != null){
            if (pref_model.isIsfile()) {
                // For an offline chart only the file's name is shown, not the full stored path.
                File file = new File(pref_model.getFilepath());
                showCurrentChart(getString(R.string.offline_chart), file.getName());
            }else{
                MetadataModel mmodel = pref_model.getMetadata();
                if (mmodel != null) {
                    showCurrentChart(mmodel.getName(), mmodel.getDescription());
                }else{
                    showCurrentChart(getString(R.string.no_charts), "");
                }
            }
        }else{
            showCurrentChart(getString(R.string.no_charts), "");
        }
    }

    TextView currentChartView;
    ChartsPagerAdapter chartAdapter;
    ViewPager2 pager;
    TabLayout tabLayout;

    /**
     * The View parameter gives this the signature of a layout click handler. No extras are passed,
     * so the preview gets its bounds from its own map fragment.
     */
    public void onPreviewChart(View view){
        //Launch a map preview of the current chart
        Intent previewActivity = new Intent(this, ChartPreviewActivity.class);
        startActivity(previewActivity);
    }
}
