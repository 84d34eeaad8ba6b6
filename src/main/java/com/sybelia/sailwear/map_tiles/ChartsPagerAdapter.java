/*
 * Supplies the two pages of the chart catalog pager: position 0 builds a new online catalog
 * fragment and position 1 a new offline one.
 */
package com.sybelia.sailwear.map_tiles;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ChartsPagerAdapter extends FragmentStateAdapter {
    public ChartsPagerAdapter(NoaaChartsCatalogActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new OnlineChartCatalogFragment();
            case 1:
                return new OfflineChartCatalogFragment();
        }
        // Not reached, since getItemCount limits positions to 0 and 1.
        return null;
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
