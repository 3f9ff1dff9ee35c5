/*
 * Reads the token and user from preferences, then in onCreate asks the network provider for
 * updates and enters the foreground. Each update arrives in onLocationChanged and becomes one POST
 * through LifetimeApiAsyncTask, sent with no progress dialog and no result listener. onDestroy
 * removes the listener, so stopping the service ends the posts.
 */
package com.mideno.fragmenu.services;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that shares the user's location: each location update is posted to the
 * server, which streams it to the volunteers following the user.
 */
public class MyLocationService extends Service implements LocationListener {

    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Stays the "defaultStringIfNothingFound" sentinel when no token is stored;
     * LifetimeApiAsyncTask then sends no LTT header.
     */
    private String jwt;
    private User loggedIn = null;

    @Override
    public void onCreate() {
        super.onCreate();
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        String storedUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        if (!storedUser.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = new Gson().fromJson(storedUser, User.class);
        }
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough for the network provider; with neither, no updates are
        // requested, yet the service still goes foreground and posts nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Minimum time 0 ms and minimum distance 30 m, so an update comes whenever the
            // provider reports a move of at least 30 m. Requested from onCreate on the main
            // thread, so updates are delivered on the main looper.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 30, this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(5, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
            stopForegroundService();
        }
        // Sticky restarts come back with a null intent, which the checks above let through.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopForegroundService() {
        Log.d("TAG_FOREGROUND_SERVICE", "Stop foreground service.");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // No more updates are shared once the service is stopped.
        ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        // Same channel id as the messaging service's foreground channel; foreground id 5 keeps the
        // two notifications apart.
        String channelId = "com.example.fragmenu";
        String channelName = getString(R.string.my_location_service);
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.aedicon)
                .setContentTitle(getString(R.string.my_location_service))
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(5, notification);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are dropped while no user is stored, since the body needs the username.
        if (loggedIn != null) {
            JSONObject jsonBody = new JSONObject();
            try {
                // put throws only for a non-finite number; the body is then sent with the keys put
                // before it.
                jsonBody.put("lat", location.getLatitude());
                jsonBody.put("lon", location.getLongitude());
                jsonBody.put("username", loggedIn.getUsername());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Layout expected by LifetimeApiAsyncTask: URL first, JSON body second.
            String[] params = new String[2];
            params[0] = UtilVariables.URL + "/api/android/update/userlocation";
            params[1] = jsonBody.toString();
            // Tasks run serially, so a burst of updates queues behind any other task of that type;
            // the reply is discarded because taskResult is never set.
            new LifetimeApiAsyncTask(this.jwt, false, "POST").execute(params);
        }
    }

    /**
     * Required by LocationListener; provider changes are ignored.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
