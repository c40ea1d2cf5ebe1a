/*
 * Holds fixed map zoom levels, location-fix thresholds and location-indicator sizes as
 * compile-time constants; the two time values compute to 120000 and 10000.
 */
package com.fennonex.bleheadlight.tool;

public final class Config {

    public static final int FINAL_ZOOM_LEVEL = 15;

    public static final int INITIAL_ZOOM_LEVEL = 4;

    public static final int LOCATION_FIX_SIGNIFICANT_TIME_DELTA = 2 * 60 * 1000;

    public static final long LOCATION_FIX_TIME_DELTA = 10 * 1000;

    public static final float LOCATION_FIX_SPACE_DELTA = 10;

    public static final int MY_LOCATION_INDICATOR_OUTLINE_SIZE = 3;

    public static final int MY_LOCATION_INDICATOR_SIZE = 10;

}
