package com.sybelia.sailwear.map_tiles.json_models;

import java.util.List;

/**
 * Catalog of tile sets, split into single chart and quilted tile sets.
 */
public class MbtilesCatalogModel 
{
    /**
     * Both lists are null until set. Getters and setters pass the same list object through, so
     * changes made through a getter's result change the catalog itself.
     */
    List<MbtileSetModel> single_chart_tilsets;
    List<MbtileSetModel> quilted_tilesets;
    
    /**
     * Sets up the instance
     */
    public MbtilesCatalogModel()
    {
        
    }

    /**
     * @return the quilted_tilesets
     */
    public List<MbtileSetModel> getQuilted_tilesets() 
    {
    
        return quilted_tilesets;
    }

    
    /**
     * @return the single_chart_tilsets
     */
    public List<MbtileSetModel> getSingle_chart_tilsets() 
    {
        return single_chart_tilsets;

    }

    /**
     * @param quilted_tilesets the quilted_tilesets to set
     */
    public void setQuilted_tilesets(List<MbtileSetModel> quilted_tilesets) 
    {
        this.quilted_tilesets = quilted_tilesets;
    }

    
    /**
     * @param single_chart_tilsets the single_chart_tilsets to set
     */
    public void setSingle_chart_tilsets(List<MbtileSetModel> single_chart_tilsets) 
    {
        this.single_chart_tilsets = single_chart_tilsets;
    }
}
