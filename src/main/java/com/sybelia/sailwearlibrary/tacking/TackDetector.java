/*
 * Each call passes the next bearing of the track and returns true if that bearing marks a tack.
 */
package com.sybelia.sailwearlibrary.tacking;

/**
 * Fed the bearings of a track in order; tells when the boat has tacked.
 */
public interface TackDetector {

    boolean detectTack(float bearing);
}
