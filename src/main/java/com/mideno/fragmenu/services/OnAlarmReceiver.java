/*
 * Broadcast receiver for the alarm NotifyNearestService sets for each nearby event.
 */
package com.mideno.fragmenu.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
