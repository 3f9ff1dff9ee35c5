/*
 * Stand-in for Google Play services Maps' Marker: a marker on the stand-in map. Changes are
 * redrawn by the map's view; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private final View mapView;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private LatLng position;
    private boolean visible = true;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker: markers is the map's list and mapView the view that draws it.
     */
    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.markers = markers;
        this.mapView = mapView;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The icon the marker was given (the default marker when none): what the stand-in draws.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        markers.remove(this);
        redraw();
    }

    private void redraw() {
        mapView.requestLayout();
        mapView.invalidate();
    }
}
