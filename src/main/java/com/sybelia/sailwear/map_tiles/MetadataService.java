package com.sybelia.sailwear.map_tiles;

import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;

import retrofit2.http.Path;

/**
 * Get the metadata for a single chart
 */
public interface MetadataService {
    /**
     * @param chartName chart name
     * @return the chart's {@link MetadataModel}
     */
    @retrofit2.http.GET("tiles/{chart_name}/metadata.json")
    io.reactivex.Observable<MetadataModel> fetchMetadata(@Path(encoded = true, value = "chart_name") String chartName);
}
