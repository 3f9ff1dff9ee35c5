/*
 * Stand-in for Google Play services Maps' UiSettings: the stand-in map draws no map controls,
 * so the settings only take effect on a real map.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // no my-location button is drawn here
    }
}
