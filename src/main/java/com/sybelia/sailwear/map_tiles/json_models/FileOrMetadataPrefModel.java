package com.sybelia.sailwear.map_tiles.json_models;

/**
 * Refers to a tile set either by its (relative) file path or by its
 * metadata; the isfile flag tells which of the two applies.
 */
public class FileOrMetadataPrefModel 
{
    /**
     * Only one of filepath and metadata is meant to be used, as chosen by isfile. Nothing here
     * keeps them consistent, so readers must test isfile first.
     */
    String filepath;
    MetadataModel metadata;
    /**
     * A new instance has this set to false, which selects metadata until setIsfile(true) is
     * called.
     */
    boolean isfile;
    
    /**
     * Constructs an uninitialised <code>FileOrMetadataPrefModel</code>
     */
    public FileOrMetadataPrefModel()
    {
    }

    /**
     * Gets the String (relative) filepath field
     * @return the filepath
     */
    public String getFilepath() 
    {
        return filepath;
    }

    
    /**
     * Gets the <code>MetadataModel</code> field
     * @return the metadata
     */
    public MetadataModel getMetadata() 
    {
        return metadata;
    }

    
    /**
     * @return the isfile
     */
    public boolean isIsfile() 
    {
        return isfile;
    }

    
    /**
     * Sets the (relative) String filepath field
     * @param filepath the String filepath to set
     */
    public void setFilepath(String filepath) 
    {
        this.filepath = filepath;
    }

    /**
     * Sets <code>MetadataModel</code> metadata field
     * @param metadata the <code>MetadataModel</code> to set
     */
    public void setMetadata(MetadataModel metadata) 
    {
        this.metadata = metadata;
    }

    
    /**
     * Sets the isfile flag
     * @param isfile the boolean value to set
     */
    public void setIsfile(boolean isfile) 
    {
        this.isfile = isfile;
    }

   
}
