package com.sybelia.sailwear.map_tiles.json_models;

/**
 * Instances of this class contain metadata for a mbtiles file. 
 *
 */
public class MetadataModel {
    
    /**
     * Every field is independent of the others. Unset strings stay null, and minzoom and maxzoom
     * stay 0.
     */
    String name;
    String attribution;
    String description;
    String basename;
    /**
     * The array is stored and returned as is, without a copy or a length check, so a caller that
     * changes it changes this instance.
     */
    float[] bounds;
    String profile;
    String format;
    /**
     * No ordering between minzoom and maxzoom is enforced here.
     */
    long minzoom;
    long maxzoom;
    String type;
    String scheme;
    String tilejson;
    String template;
    String version;
    
    /**
     * Constructs an empty instance.
     */
    public MetadataModel()
    {
        
    }

    /**
     * @return the name field
     */
    public String getName() 
    {
        return name;
    }

    
    /**
     * @return the attribution field
     */
    public String getAttribution() 
    {
        return attribution;
    }

    
    /**
     * @return the description field
     */
    public String getDescription() 
    {
        return description;
    }

    
    /**
     * @return the basename field
     */
    public String getBasename() 
    {
        return basename;
    }

    
    /**
     * @return the bounds array field
     */
    public float[] getBounds() 
    {
        return bounds;
    }

    
    /**
     * @return the profile field
     */
    public String getProfile() 
    {
        return profile;
    }

    
    /**
     * @return the format field
     */
    public String getFormat() 
    {
        return format;
    }

    
    /**
     * @return the minzoom field
     */
    public long getMinzoom() 
    {
        return minzoom;
    }

    
    /**
     * @return the maxzoom field
     */
    public long getMaxzoom() 
    {
        return maxzoom;
    }

    
    /**
     * @return the type field
     */
    public String getType() 
    {
        return type;

    }

    
    /**
     * @return the scheme field
     */
    public String getScheme() 
    {
        return scheme;
    }

    
    /**
     * @return the tilejson field
     */
    public String getTilejson() 
    {
        return tilejson;
    }

    
    /**
     * @return the template field
     */
    public String getTemplate() 
    {
        return template;
    }

    
    /**
     * @return the version field
     */
    public String getVersion() 
    {
        return version;
    }

    
    /**
     * @param name the name field to set
     */
    public void setName(String name) 
    {
        this.name = name;
    }

    
    /**
     * @param attribution the attribution field to set
     */
    public void setAttribution(String attribution) 
    {
        this.attribution = attribution;
    }

    
    /**
     * @param description the description field to set
     */
    public void setDescription(String description) 
    {
        this.description = description;
    }

    
    /**
     * @param basename the basename field to set
     */
    public void setBasename(String basename) 
    {
        this.basename = basename;
    }

    
    /**
     * @param bounds the bounds array field to set
     */
    public void setBounds(float[] bounds) 
    {
        this.bounds = bounds;
    }

    
    /**
     * @param profile the profile field to set
     */
    public void setProfile(String profile) 
    {
        this.profile = profile;
    }

    
    /**
     * @param format the format field to set
     */
    public void setFormat(String format) 
    {
        this.format = format;
    }

    
    /**
     * @param minzoom the minzoom field to set
     */
    public void setMinzoom(long minzoom) 
    {
        this.minzoom = minzoom;
    }

    
    /**
     * @param maxzoom the maxzoom field to set
     */
    public void setMaxzoom(long maxzoom) 
    {
        this.maxzoom = maxzoom;
    }

    
    /**
     * @param type the type field to set
     */
    public void setType(String type) 
    {
        this.type = type;
    }

    
    /**
     * @param scheme the scheme field to set
     */
    public void setScheme(String scheme) 
    {
        this.scheme = scheme;
    }

    
    /**
     * @param tilejson the tilejson field to set
     */
    public void setTilejson(String tilejson) 
    {
        this.tilejson = tilejson;
    }

    
    /**
     * @param template the template field to set
     */
    public void setTemplate(String template) 
    {
        this.template = template;
    }

    
    /**
     * @param version the version field to set
     */
    public void setVersion(String version) 
    {
        this.version = version;
    }
    
}
