/*
 * Runs as a started, sticky background service that watches volume-change broadcasts and, after
 * repeated zero-volume readings, asks through an overlay dialog whether to raise an emergency
 * event. Confirming plays an alarm, vibrates, and posts an event built from the latest location
 * and its geocoded address to the server, along with a request to notify the nearest volunteer.
 * Every server call goes through LifetimeApiAsyncTask with this service as callback, and
 * postResult tells the replies apart by endpoint URL. After the event post, postResult fetches the
 * user's SMS contacts and texts each one a help message with a map link. Location updates keep lat
 * and lon current and, for a logged-in user, post them to the server; on destroy or task removal
 * the service schedules its own restart through AlarmManager unless the stop action was used.
 */
package com.mideno.fragmenu.services;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.entity.Sms;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskResult so each LifetimeApiAsyncTask it starts reports back to postResult,
 * and LocationListener so it can be registered directly with LocationManager.
 */
public class PowerButtonService extends Service implements AsyncTaskResult, LocationListener
{
    /**
     * Intent action that onStartCommand checks first; an intent carrying it stops the service and
     * marks the stop as user-initiated, so no restart is scheduled.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    private BroadcastReceiver broadcastReceiver;
    private String jwt;
    private Gson gson;
    /**
     * Boxed so that null means no location is known yet; set from the last known location in
     * onCreate and overwritten by every onLocationChanged call.
     */
    private Double lat;
    private Double lon;
    /**
     * Filled from the first geocoder result in onCreate only; stays null if there was no location
     * or geocoding failed or returned nothing.
     */
    private String address;
    private String city;
    private String postalCode;
    private String country;

    /**
     * Parsed from the LoggedIn preference in onCreate; stays null when that preference is absent,
     * and then no location posts are made.
     */
    private User loggedIn = null;
    private ArrayList<Sms> userSms;
    /**
     * Set when the emergency dialog opens and cleared by either of its buttons, so volume presses
     * while it is open cannot stack a second dialog.
     */
    private boolean isShownWindow = false;
    /**
     * Kept on the service so it survives the receiver being replaced in onStartCommand; only the
     * dialog buttons put it back to 0.
     */
    private int countZeros = 0;
    /**
     * Set by stopForegroundService and read in onDestroy to choose between cancelling and
     * scheduling the restart alarm.
     */
    private boolean stoppedByUser = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e("Service", "------------------------------Started-------------------------------");
        gson = new Gson();
        // The fallback string acts as a not-found marker; the stored user below is compared
        // against the same literal.
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        String storedUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        if (!storedUser.equalsIgnoreCase("defaultStringIfNothingFound"))
        {
            // Gson rebuilds the User from the JSON kept in preferences.
            loggedIn = gson.fromJson(storedUser, User.class);
            System.out.println("USER: " + loggedIn);
        }
        // Initializes LocationInitializer with the application context before asking it for a
        // location; lat and lon stay null if it returns none.
        LocationInitializer.getInstance(getApplicationContext());
        Location lastLocation = LocationInitializer.getLocation();

        if (lastLocation != null) {
            lat = lastLocation.getLatitude();
            lon = lastLocation.getLongitude();
        }
        LocationManager loc = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Without either location permission onCreate returns here, so neither location updates
        // nor the foreground notification are set up.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Network-provider updates with a minimum interval of 60*60000 = 3,600,000 ms (one hour)
        // and a minimum distance of 30 metres, delivered to onLocationChanged.
        loc.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60*60000, 30, this);
        if (lat != null && lon != null)
        {
            // English locale, so address, city and country names come back in English whatever the
            // device language.
            Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
            List<Address> addresses = null;
            try {
                // Asks for at most one address; an IOException leaves addresses null and the
                // address fields unset.
                addresses = geocoder.getFromLocation(lat, lon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && !addresses.isEmpty())
            {
                address = addresses.get(0).getAddressLine(0);
                city = addresses.get(0).getLocality();
                country = addresses.get(0).getCountryName();
                postalCode = addresses.get(0).getPostalCode();
            }

                // From API 26 a foreground notification needs a channel, so the channel-creating
                // helper is used; older versions pass a blank notification. Both use notification
                // id 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            } else {
                startForeground(3, new Notification());
            }
        }
    }

    /**
     * Builds a non-cancelable dialog, so back presses and outside touches do not close it; only
     * its two buttons do, and both reset isShownWindow and countZeros.
     */
    private void createEventService()
    {
        String message = getString(R.string.text_event_service);
        String title = getString(R.string.text_event_service2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(getString(R.string.text_event_service3), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The flags are reset after the event is raised, so a new dialog can open
                        // on the next third zero reading.
                        createEvent();
                        isShownWindow = false;
                        countZeros = 0;
                    }
                }).setNegativeButton(getString(R.string.text_event_service4), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                isShownWindow = false;
                countZeros = 0;
            }
        });
        AlertDialog alert = builder.create();
        // A service has no activity window, so the dialog is shown as an overlay window, which
        // needs the draw-over-other-apps permission. Before API 26 the overlay type is TYPE_PHONE.
        alert.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        alert.show();
    }
    public void createEvent() {
        // The alarm sound and a 2000 ms vibration give feedback on the device before the event is
        // sent.
        new AudioPlayer().play(getApplicationContext(), R.raw.alarm);

        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(2000);

        String date = "";
        String time = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZonedDateTime athensTime = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("Europe/Athens"));

            LocalDate localDate = athensTime.toLocalDate();
            time = athensTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
            date = localDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
            date = sdf.format(new Date());
        }

        // lat and lon are the last location: read in onCreate, then updated by onLocationChanged.
        Event newEvent = new Event();
        newEvent.setLat(lat);
        newEvent.setLon(lon);
        newEvent.setAddress(address);
        newEvent.setCity(city);
        newEvent.setPostalCode(postalCode);
        newEvent.setCountry(country);
        // Doorbell, floor and status take the same string resource, and the health flags start
        // false with zero persons, since the event is raised without any form input.
        newEvent.setDoorbell(getString(R.string.text_event_service5));
        newEvent.setFloor(getString(R.string.text_event_service5));
        newEvent.setBreathe(false);
        newEvent.setSenses(false);
        newEvent.setMind(false);
        newEvent.setBlood(false);
        newEvent.setStatus(getString(R.string.text_event_service5));
        newEvent.setUser(loggedIn);
        newEvent.setPersons(0);
        newEvent.setTheSameUser(true);

        // Each task takes the URL as its first parameter and the JSON body as its second;
        // postResult matches replies by comparing its endpoint with these same URL strings.
        String[] params = new String[2];

        params[0] = UtilVariables.URL + "/api/events/add";
        params[1] = gson.toJson(newEvent);

        LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(this.jwt, false, "POST");
        lifetimeApiAsyncTask.taskResult = this;
        lifetimeApiAsyncTask.execute(params);

        // The same event JSON goes to the nearest-volunteer endpoint; postResult has no branch for
        // this URL, so its reply is not acted on.
        String[] params2 = new String[2];
        params2[0] = UtilVariables.URL + "/api/android/notify/nearest/volunteer";
        params2[1] = gson.toJson(newEvent);
        LifetimeApiAsyncTask lifetimeApiAsyncTask2 = new LifetimeApiAsyncTask(this.jwt, false, "POST");
        lifetimeApiAsyncTask2.taskResult = this;
        lifetimeApiAsyncTask2.execute(params2);
    }

    /**
     * Fetches the logged-in user's SMS contacts by user id, so loggedIn must be set; the reply
     * reaches postResult, which sends the texts.
     */
    public void getUserSms() {
        String[] getParams = new String[1];
        getParams[0] = UtilVariables.URL + "/api/sms/users/" + loggedIn.getUserId();
        LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(jwt, false, "GET");
        lifetimeApiAsyncTask.taskResult = this;
        lifetimeApiAsyncTask.execute(getParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent is handled before anything else and returns START_NOT_STICKY, so the
        // system does not recreate the service after it.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
            stopForegroundService();
            return START_NOT_STICKY;
        }

        LocationManager loc = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Without location permission no receiver is registered on this call, but START_STICKY
        // still asks the system to restart the service.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return START_STICKY;
        }
        // Re-requests updates with no minimum interval, keeping the 30-metre minimum distance.
        loc.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 30, this);

        // The token is re-read on each start, so a login after onCreate reaches later requests.
        this.jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        System.out.println("power button service oncreate");
        // The old receiver is unregistered first, so repeated start commands never leave two
        // receivers counting the same broadcasts.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        // Pressing volume down three times while already at zero opens the emergency dialog
        broadcastReceiver = new BroadcastReceiver() {
            // countCalls counts every broadcast this receiver gets, screen and media actions
            // included; previousVolume starts at 0, so a first reading of 0 already counts as
            // unchanged.
            private int countCalls = 0;
            private int previousVolume = 0;
            private int isSame = 0;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                System.out.println("volume nai " + intent.getAction());
                countCalls ++;
                if( action != null && action.equals("android.media.VOLUME_CHANGED_ACTION")){
                    // Only odd-numbered broadcasts are read, e.g. calls 1, 3 and 5. A screen-on or
                    // screen-off broadcast in between shifts the parity, so the next volume
                    // broadcast is skipped.
                    if(countCalls % 2 != 0) {
                        // The stream volume extra is unboxed to int, so the extra must be present
                        // on each volume broadcast that is read.
                        int volume = (int) intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
                        System.out.println("volume irthe " + volume);
                        if (volume > previousVolume) {
                            System.out.println("volume increased");
                        } else if (volume < previousVolume) {
                            System.out.println("volume decreased");
                        } else {
                            // Equal readings are the case that counts: pressing volume down at
                            // zero leaves the value at 0.
                            isSame++;
                            System.out.println("emeine idio");
                            System.out.println("count zeros " + countZeros);
                            if(volume == 0) {
                                // countZeros is a service field, not a receiver field, and it is
                                // reset only by the dialog buttons. The dialog opens on every
                                // third zero, e.g. readings 0, 0, 0 with the preference on.
                                countZeros++;
                            }

                            // The preference defaults to true, so the dialog is enabled until the
                            // user turns it off.
                            boolean emergencyServicePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("emergency_service_pref", true);
                            // Non-zero readings do not reset countZeros, so zero readings
                            // separated by other volumes still add up; while the dialog is open
                            // the count keeps rising until a button resets it.
                            if(!isShownWindow && volume == 0 && countZeros % 3 == 0 && emergencyServicePref) {
                                isShownWindow = true;
                                createEventService();
                            }
                        }
                        // Updated on every broadcast that is read, so only consecutive equal
                        // values count as unchanged.
                        previousVolume = volume;
                    }
                }
            }
        };

        // Besides volume changes, the filter takes media button, screen on/off and user-present
        // broadcasts; those only advance countCalls.
        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mediaFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        mediaFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mediaFilter.addAction(Intent.ACTION_USER_PRESENT);
        mediaFilter.addAction(Intent.ACTION_SCREEN_ON);

        // Each call to onStartCommand replaces the receiver with a new instance with its own
        // counters, while countZeros and isShownWindow are shared.
        registerReceiver(broadcastReceiver, mediaFilter);

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private void stopForegroundService() {
        Log.d("TAG_FOREGROUND_SERVICE", "Stop foreground service.");
        // Must be set before stopSelf, because onDestroy reads it to cancel rather than schedule
        // the restart alarm.
        stoppedByUser = true;

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        // Creating a channel with an existing id does not add a second one, so running this on
        // every create keeps a single channel.
        String channelId = "com.example.fragmenu";
        String channelName = getString(R.string.power_button_service);
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.aedicon)
                .setContentTitle(getString(R.string.power_button_service))
                .setPriority(NotificationManager.IMPORTANCE_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Same id 3 as the blank notification used before API 26 in onCreate.
        startForeground(3, notification);
    }
    @Override
    public void onDestroy()
    {
        Log.e("TAG", "onDestroy");
        // Unregistering the receiver and removing location updates stop callbacks into a destroyed
        // service.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // Schedule a restart of this service, unless the user's stop action ended it
        Intent broadcastIntent = new Intent(getApplicationContext(), PowerButtonService.class);
        // Request code 1 and the same explicit intent as in onTaskRemoved, so the cancel call
        // matches and removes an alarm scheduled there.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (stoppedByUser) {
            alarmManager.cancel(pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, 60000, pendingIntent);
        }
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Removing the app's task schedules the same restart alarm as onDestroy, whatever the
        // value of stoppedByUser.
        Intent broadcastIntent = new Intent(getApplicationContext(), PowerButtonService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, 60000, pendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Provider and status callbacks are required by LocationListener but need no handling here.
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
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void postResult(String taskResult, String endpoint) {
        // Endpoints are compared as full URLs built from UtilVariables.URL, the same strings the
        // requests were started with.
        if (endpoint.equals(UtilVariables.URL + "/api/events/add")) {
            System.out.println("Sending event");

            if(taskResult != null) {
                try {
                    JSONObject json = new JSONObject(taskResult);
                    // The reply must be a JSON object with statusCode and message fields; only 200
                    // counts as success.
                    ApiResponse responseBody = new ApiResponse(Integer.parseInt(json.get("statusCode").toString()),
                            json.get("message").toString());

                    if (responseBody.getStatusCode() == 200) {
                        Toast.makeText(this, getString(R.string.toast1_text_create), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "Η αποστολή συμβάντος απέτυχε!", Toast.LENGTH_LONG).show();
                    }
                    // The SMS lookup runs after any response, success or not, also when the result
                    // is null or its JSON fails to parse.
                    getUserSms();
                } catch (JSONException e) {
                    e.printStackTrace();
                    getUserSms();
                }
            } else {
                getUserSms();
            }
        } else if (endpoint.equals(UtilVariables.URL + "/api/sms/users/" + loggedIn.getUserId())) {
                if (taskResult != null) {
                    try {
                        JSONArray array = new JSONArray(taskResult);
                        // The list is created before the loop, so a malformed element leaves only
                        // the contacts parsed before it; if the array itself fails to parse,
                        // userSms keeps its earlier value.
                        userSms = new ArrayList<Sms>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            Sms sms = new Sms(Integer.parseInt(object.get("idsms").toString()), object.get("phone").toString(), object.get("name").toString());
                            userSms.add(sms);
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                    // Texts go out only when a contact list exists and SEND_SMS is granted;
                    // otherwise nothing is sent and nothing is shown.
                    if (userSms != null && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                        // The map search link puts the current lat and lon in its query, e.g. lat
                        // 37.9 and lon 23.7 give query=37.9,23.7.
                        String mapLink = "https://www.google.com/maps/search/?api=1&query=" + lat + "," + lon;
                        String helpText = getString(R.string.smstest3_text_create);
                        String mapText = getString(R.string.smstest2_text_create) + "\n" + mapLink;
                        for (Sms element : userSms) {
                            SmsManager smsManager = SmsManager.getDefault();
                            // divideMessage splits the help text, address and map text into
                            // SMS-sized parts, and sendMultipartTextMessage sends them as one
                            // message to each contact with no sent or delivery callbacks.
                            ArrayList<String> parts = smsManager.divideMessage(helpText + "\n" + address + "\n" + mapText);
                            smsManager.sendMultipartTextMessage(element.getPhone(), null, parts, null, null);
                        }
                    }
                }
        }else if(endpoint.equalsIgnoreCase(UtilVariables.URL + "/api/android/update/userlocation"))
        {
            // The location update reply is only logged.
            System.out.println("allakse i topothesia apo to powerbutton service");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // lat and lon are always updated, so a later event uses the newest location, but the
        // server is told only when a user is logged in.
        Log.e("SERVICE EPITELOUS", "LAT : " + location.getLatitude() + " LON: " + location.getLongitude());
        System.out.println("allazei");
        lat = location.getLatitude();
        lon = location.getLongitude();
        if (loggedIn != null) {
            // The body carries lat, lon and username; a JSONException leaves only the fields added
            // so far, and the post still goes out.
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("lat", location.getLatitude());
                jsonBody.put("lon", location.getLongitude());
                jsonBody.put("username", loggedIn.getUsername());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String[] params = new String[2];
            params[0] = UtilVariables.URL + "/api/android/update/userlocation";
            params[1] = jsonBody.toString();
            Log.e("Posting Location", "Posting");
            LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(this.jwt, false, "POST");
            lifetimeApiAsyncTask.taskResult = this;
            lifetimeApiAsyncTask.execute(params);
        }
    }
}
