/*
 * Reports connectivity through one static check that keeps no state.
 */
package com.mideno.fragmenu.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkChangeReceiver {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
