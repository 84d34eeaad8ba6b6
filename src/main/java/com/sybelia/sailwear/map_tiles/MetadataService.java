package com.sybelia.sailwear.map_tiles;

import com.sybelia.sailwear.map_tiles.json_models.MetadataModel;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Get the metadata for a single chart
 */
public interface MetadataService {
    /**
     * @param chartName chart name
     * @return the chart's {@link MetadataModel}
     */
    @GET("tiles/{chart_name}/metadata.json")
    Observable<MetadataModel> fetchMetadata(@Path(encoded = true, value = "chart_name") String chartName);
}
