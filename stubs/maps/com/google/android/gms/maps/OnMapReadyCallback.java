/*
 * Stand-in for Google Play services Maps' OnMapReadyCallback: called by the stand-in MapView
 * with its GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
