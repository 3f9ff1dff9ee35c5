package com.mideno.fragmenu.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mideno.fragmenu.R;

/**
 * Registered by the screens for CONNECTIVITY_ACTION: says so when the connection is lost.
 */
public class NetworkChangeReceiverInner extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetworkChangeReceiver.isOnline(context)) {
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }
}
