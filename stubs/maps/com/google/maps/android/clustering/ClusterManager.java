/*
 * Stand-in for android-maps-utils' ClusterManager: keeps the items added to it. As in the
 * library, items reach the map only when cluster() runs, which the app never calls, so this
 * stand-in draws none. As a marker-click listener it consumes no clicks (none of the map's
 * markers are its own), so the map's default behaviour follows.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {

    private final List<T> items = new ArrayList<>();

    public ClusterManager(Context context, GoogleMap map) {
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
