package com.mideno.fragmenu.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the device's last known location, from GPS or else from the network provider.
 */
public class GpsLocationTracker {

    private final Context context;

    public GpsLocationTracker(Context context) {
        this.context = context;
    }

    /**
     * Null when neither provider has a location or the location permission is missing.
     */
    public Location getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }
}
