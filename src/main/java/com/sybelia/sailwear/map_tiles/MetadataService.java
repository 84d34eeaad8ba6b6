package com.sybelia.sailwear.map_tiles;

import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;

import retrofit2.q.s;

/**
 * Get the metadata for a single chart
 */
public interface MetadataService {
    /**
     * @param chartName chart name
     * @return the chart's {@link MetadataModel}
     */
    @retrofit2.q.f_2("tiles/{chart_name}/metadata.json")
    d.a.e_2<MetadataModel> fetchMetadata(@s(encoded = true, value = "chart_name") String chartName);
}
