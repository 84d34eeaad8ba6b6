package com.sybelia.sailwear.map_tiles;

import com.sybelia.sailwear.map_tiles.json_models.MbtilesCatalogModel;

/**
 * The path is absolute, so it is resolved from the root of the base URL.
 */
public interface MbtilesCatalogService {
    /**
     * @return the {@link MbtilesCatalogModel} catalog
     */
    @retrofit2.http.GET("/mbtiles/mbtiles_catalog.json")
    io.reactivex.Observable<MbtilesCatalogModel> fetchCatalog();
}
