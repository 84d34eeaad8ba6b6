package com.sybelia.sailwear.map_tiles.json_models;

/**
 * Models a single tile set entry, a tiled mbtiles file and its
 * description and download locations.
 *
 */
public class MbtileSetModel {

    /**
     * Unset string fields stay null. MbtileSetAdapter lower-cases name and description when it
     * filters, so any set shown there needs both.
     */
    String name;
    String description;
    String updates_url;
    String url;
    String basename;
    /**
     * Zoom levels stay 0 when not set. Nothing here checks that minzoom is not above maxzoom.
     */
    long minzoom;
    long maxzoom;
    String format;
    
    /**
     * Empty ctor if needed for Json support
     */
    public MbtileSetModel()
    {
        
    }
    /**
     * @return the name
     */
    public String getName() 
    {
        return name;
    }

    
    /**
     * The description of this set
     * @return the description
     */
    public String getDescription() 
    {
        return description;
    }
    
    /**
     * @return the updates_url
     */
    public String getUpdates_url() 
    {
        return updates_url;
    }

    
    /**
     * @return the url
     */
    public String getUrl() 
    {
        return url;
    }

    
    /**
     * @return the basename
     */
    public String getBasename() 
    {
        return basename;

    }

    /**
     * @return the minzoom
     */
    public long getMinzoom() 
    {
        return minzoom;
    }

    
    /**
     * @return the maxzoom
     */
    public long getMaxzoom() 
    {
        return maxzoom;
    }

    
    /**
     * @return the format
     */
    public String getFormat() 
    {
        return format;
    }

    
    /**
     * @param name the name to set
     */
    public void setName(String name) 
    {
        this.name = name;
    }
    
    /**
     * @param description the description to set
     */
    public void setDescription(String description) 
    {
        this.description = description;
    }

    /**
     * @param updates_url the updates_url to set
     */
    public void setUpdates_url(String updates_url) 
    {
        this.updates_url = updates_url;
    }

    
    /**
     * @param url the url to set
     */
    public void setUrl(String url) 
    {
        this.url = url;
    }

    
    /**
     * @param basename the basename to set
     */
    public void setBasename(String basename) 
    {
        this.basename = basename;
    }

    
    /**
     * @param minzoom the minzoom to set
     */
    public void setMinzoom(long minzoom) 
    {
        this.minzoom = minzoom;
    }

    
    /**
     * @param maxzoom the maxzoom to set
     */
    public void setMaxzoom(long maxzoom) 
    {
        this.maxzoom = maxzoom;
    }

    
    /**
     * @param format the format to set
     */
    public void setFormat(String format)
    {
        this.format = format;
    }

}
