/*
 * Retrofit endpoint that fetches the chart catalog JSON as an Observable; the leading slash
 * resolves the path against the host root.
 */
package com.sybelia.sailwear.map_tiles;

import com.sybelia.sailwear.map_tiles.json_models.MbtilesCatalogModel;

import io.reactivex.Observable;
import retrofit2.http.GET;

public interface MbtilesCatalogService {
    /**
     * @return the {@link MbtilesCatalogModel} catalog
     */
    @GET("/mbtiles/mbtiles_catalog.json")
    Observable<MbtilesCatalogModel> fetchCatalog();
}
