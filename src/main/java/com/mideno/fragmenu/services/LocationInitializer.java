/*
 * Keeps one static GpsLocationTracker behind a singleton; getInstance must run first to build it
 * from a context, then getLocation delegates to it.
 */
package com.mideno.fragmenu.services;

import android.content.Context;
import android.location.Location;

public class LocationInitializer {
    private static GpsLocationTracker gps;
    private static LocationInitializer singleton=new LocationInitializer();
    private LocationInitializer(){


    }

    public static LocationInitializer getInstance(Context context){
        // Each call replaces the tracker with a new one for the given context while returning the
        // same singleton.
        gps= new GpsLocationTracker(context);
        return singleton;
    }

    public static Location getLocation() {
        return gps.getLocation();
    }
}
