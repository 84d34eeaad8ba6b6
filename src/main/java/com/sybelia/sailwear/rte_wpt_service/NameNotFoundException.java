package com.sybelia.sailwear.rte_wpt_service;

/**
 * Thrown when a required match on Waypoint or Route name is 
 * not found
 */
public class NameNotFoundException extends Exception 
{

    public NameNotFoundException(String name) 
    {
        // The message is the name that was not found, exactly as passed in.
        super(name);
    }

}
