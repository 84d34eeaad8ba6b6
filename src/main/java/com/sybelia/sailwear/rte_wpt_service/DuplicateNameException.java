package com.sybelia.sailwear.rte_wpt_service;

/**
 * Thrown when a Waypoint or Route is added whose name is
 * already in use
 * 
 *
 */
public class DuplicateNameException extends Exception 
{

    public DuplicateNameException(String name)
    {
        // The message carries only the conflicting name, so getMessage() returns that name.
        super(name);
    }
}
