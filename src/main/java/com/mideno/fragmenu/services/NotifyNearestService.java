/*
 * Keeps a foreground service running that listens to a server-sent event stream of incidents and
 * raises a loud, screen-waking alert for those within the stored volunteer's notification radius.
 * onCreate loads the token, logged-in user and volunteer profile from default shared preferences,
 * opens the stream and, on Android O and later with a stored volunteer, requests recent nearby
 * events. onStartCommand runs after it and, when a location permission is held, swaps in a handler
 * that measures from persisted coordinates. Each stream message is parsed into an Event and posted
 * to mHandler on the main looper, which filters by distance, role and author before calling
 * addNotification, where previousEvent suppresses repeats at the same coordinates. onDestroy and
 * onTaskRemoved schedule a repeating alarm that restarts the service unless the user stopped it
 * through ACTION_STOP_FOREGROUND_SERVICE.
 */
package com.mideno.fragmenu.services;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.ReceiveNotificationActivityUser;
import com.mideno.fragmenu.activities.ReceiveNotificationActivityVolunteer;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.entity.LocationNearest;
import com.mideno.fragmenu.entity.Sms;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.star_zero.sse.EventHandler;
import com.star_zero.sse.EventSource;
import com.star_zero.sse.MessageEvent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own LocationListener and as the AsyncTaskResult callback of the API task
 * started in onCreate, so location fixes and HTTP responses both arrive in this object.
 */
public class NotifyNearestService extends Service implements LocationListener, AsyncTaskResult {

    private static final String TAG = "NEAREST";


    /**
     * onStartCommand compares an incoming intent's action with this string; a match stops the
     * service instead of starting work.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";


    /**
     * Set by onCreate and replaced by onStartCommand when a location permission is held; the
     * stream's onMessage reads the field per message, so the latest handler decides.
     */
    private Handler mHandler;
    private Gson gson = new Gson();
    private EventSource eventSource;
    /**
     * Read from preferences in onCreate and onStartCommand; sent in the stream's LTT header and
     * given to the API task.
     */
    private String jwt;
    private Location mylocation;

    public static boolean isConnectedNotify;
    private User loggedIn;
    private boolean emergencyServicePref;
    /**
     * Compared with a distance from LocationNearest.convertIntoKms; refreshed from the stored
     * volunteer on every stream message.
     */
    private int radius;
    /**
     * Latest fix, first from LocationInitializer and then from onLocationChanged; the handler
     * built in onCreate measures from these.
     */
    private double lat;
    private double lon;
    /**
     * Parsed from the userLat and userLon preferences by the handler built in onStartCommand.
     */
    private double userLat;
    private double userLon;
    private Event emergencyContactEvent;
    private boolean emergencyContact = false;
    private boolean notifyIsConnected = false;
    /**
     * Last event that addNotification actually displayed; starts as an empty Event.
     */
    private Event previousEvent = new Event();
    /**
     * Set only by stopForegroundService and read by onDestroy to choose between cancelling and
     * scheduling the restart alarm.
     */
    private boolean stoppedByUser = false;


    @Override
    public void onLocationChanged(Location location) {
        Log.e("SERVICE HEAR EPITELOUS", "LAT : " + location.getLatitude() + " LON: " + location.getLongitude());
        lat = location.getLatitude();
        lon = location.getLongitude();
        Log.e("SERVICE EPITELOUS", "LAT : " + location.getLatitude() + " LON: " + location.getLongitude());
        // A fix with either coordinate exactly 0 is kept in the fields but not persisted.
        if (lat != 0 && lon != 0) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("userLat", Double.toString(lat)).apply();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("userLon", Double.toString(lon)).apply();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("NEAREST", "onStartCommand NEAREST");
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
            stopForegroundService();
            // START_NOT_STICKY keeps the system from recreating the service it has just been asked
            // to stop.
            return Service.START_NOT_STICKY;
        }
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        System.out.println("---------------------------------------------------- onCreate Service Nearest ------------------------------------------------");
        String loggedInAsString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        Log.e("user", loggedInAsString);
        loggedIn = null;
        if (!loggedInAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(loggedInAsString, User.class);
        }
        emergencyServicePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("emergency_service_pref", true);

        // Initialising LocationInitializer before getLocation lets the fields start from its
        // position; when that is null, lat and lon keep their previous values.
        LocationInitializer.getInstance(this);
        Location userLocation = LocationInitializer.getLocation();
        if (userLocation != null) {
            lat = userLocation.getLatitude();
            lon = userLocation.getLongitude();
        }


        String volunteerAsString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Volunteer", "defaultStringIfNothingFound");
        Volunteer volunteer = null;
        if (!volunteerAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
            volunteer = gson.fromJson(volunteerAsString, Volunteer.class);
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without this access the setRingerMode call in addNotification throws
            // SecurityException; FLAG_ACTIVITY_NEW_TASK is needed because a service has no
            // activity task to start the settings screen in.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Intent policyAccessIntent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                policyAccessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(policyAccessIntent);
            }
        }

        LocationManager locMan = (LocationManager) getApplicationContext().getSystemService((Context.LOCATION_SERVICE));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without a location permission the handler built in onCreate stays in use.
            return Service.START_STICKY;
        }
        // Asks the network provider for fixes at a 3600000 ms (one hour) interval with no minimum
        // distance; they arrive in onLocationChanged.
        locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3600000, 0, this);

        // Replaces the handler set in onCreate; unlike that one it measures from the coordinates
        // persisted by onLocationChanged and also sets an alarm for each nearby event.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Event newEvent = (Event) msg.obj;
                System.out.println("mpika sto notify " + newEvent.toString());
                // The volunteer is read again for each message, so a radius saved after start-up
                // takes effect without restarting the service.
                String volunteerAsString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Volunteer", "defaultStringIfNothingFound");
                Volunteer volunteer = null;
                if (!volunteerAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
                    volunteer = gson.fromJson(volunteerAsString, Volunteer.class);
                }
                // No stored volunteer, or a radius of 0, means the event is ignored.
                if (volunteer == null || volunteer.getNotificationRadius() == 0) {
                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Once a message gets this far, updates are requested every 4000 ms, so the
                    // persisted position follows the device more closely than the hourly request.
                    locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, NotifyNearestService.this);
                    radius = volunteer.getNotificationRadius();
                    // The "0" defaults give a position of 0,0 when no fix has been saved, and
                    // distances are then measured from there.
                    userLat = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userLat", "0"));
                    userLon = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userLon", "0"));

                    // Distance in kilometres from the saved position to the event, compared
                    // strictly: with radius 5, a distance of 4.9 passes and 5.0 does not.
                    Double distance = LocationNearest.convertIntoKms(new LocationNearest("User's location", userLat, userLon).distanceTo(new LocationNearest("Event's location", newEvent.getLat(), newEvent.getLon())));
                    boolean isCloseTo = distance < radius;

                    System.out.println("my lat : " + lat);
                    System.out.println("my lon : " + lon);
                    System.out.println("event lat " + newEvent.getLat());
                    System.out.println("event lon" + newEvent.getLon());
                    System.out.println("radius " + radius);
                    System.out.println("distance in km " + distance);


                    // The event must be close, the user must hold the VOLUNTEER role, the event
                    // latitude must be nonzero and the event's user id must differ from the
                    // logged-in one; loggedIn is dereferenced, so a LoggedIn preference must
                    // exist.
                    if (isCloseTo && loggedIn.getRoles().contains("VOLUNTEER") && newEvent.getLat() != 0 && !newEvent.getUser().getUserId().equals(loggedIn.getUserId())) {
                        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                        Intent alarmIntent = new Intent(getApplicationContext(), OnAlarmReceiver.class);
                        alarmIntent.putExtra("eventOnAlarm", newEvent);
                        // Fixed request code 1000 with FLAG_UPDATE_CURRENT reuses one
                        // PendingIntent and refreshes its extra; the alarm is due at the current
                        // elapsed time, so OnAlarmReceiver gets the newest event at once, and
                        // setting it again replaces one still pending.
                        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1000, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmPendingIntent);
                        addNotification(newEvent);
                    }

                }
            }
        };
        Log.e("user", loggedInAsString);
        loggedIn = null;
        if (!loggedInAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(loggedInAsString, User.class);
        }
        LocationInitializer.getInstance(getApplicationContext());
        mylocation = LocationInitializer.getLocation();


        // On Android O and later the ongoing notification needs a channel, built by
        // startMyOwnForeground; both paths use id 1, so repeated calls update the same
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
        // START_STICKY lets the system recreate the service after killing it. The intent is then
        // null, which the stop check at the top allows for.
        return Service.START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        System.out.println("onStart Service Nearest");
        mylocation = LocationInitializer.getLocation();

    }

    @Override
    public void onCreate() {
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        System.out.println("---------------------------------------------------- onCreate Service Nearest ------------------------------------------------");
        String loggedInAsString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        Log.e("user", loggedInAsString);
        loggedIn = null;
        if (!loggedInAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(loggedInAsString, User.class);
        }
        // Defaults to true, so the stream is opened unless this preference was turned off.
        emergencyServicePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("emergency_service_pref", true);

        LocationInitializer.getInstance(this);
        Location userLocation = LocationInitializer.getLocation();
        if (userLocation != null) {
            lat = userLocation.getLatitude();
            lon = userLocation.getLongitude();
        }


        String volunteerAsString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Volunteer", "defaultStringIfNothingFound");
        Volunteer volunteer = null;
        if (!volunteerAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
            volunteer = gson.fromJson(volunteerAsString, Volunteer.class);
        }

        // Initial handler; it measures from lat and lon and stays in use until onStartCommand
        // installs its own.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Event newEvent = (Event) msg.obj;
                System.out.println("mpika sto notify " + newEvent.toString());
                String volunteerAsString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Volunteer", "defaultStringIfNothingFound");
                Volunteer volunteer = null;
                if (!volunteerAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
                    volunteer = gson.fromJson(volunteerAsString, Volunteer.class);
                }
                if (volunteer == null || volunteer.getNotificationRadius() == 0) {
                } else {
                    radius = volunteer.getNotificationRadius();
                    Double distance = LocationNearest.convertIntoKms(new LocationNearest("User's location", lat, lon).distanceTo(new LocationNearest("Event's location", newEvent.getLat(), newEvent.getLon())));
                    boolean isCloseTo = distance < radius;

                    System.out.println("my lat : " + lat);
                    System.out.println("my lon : " + lon);
                    System.out.println("event lat " + newEvent.getLat());
                    System.out.println("event lon" + newEvent.getLon());
                    System.out.println("radius " + radius);
                    System.out.println("distance in km " + distance);

                    // Same conditions as the onStartCommand handler, but no alarm is set.
                    if (isCloseTo && loggedIn.getRoles().contains("VOLUNTEER") && newEvent.getLat() != 0 && !newEvent.getUser().getUserId().equals(loggedIn.getUserId())) {
                        addNotification(newEvent);

                    }
                }
            }
        };
        Log.e("user", loggedInAsString);
        loggedIn = null;
        if (!loggedInAsString.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(loggedInAsString, User.class);
        }
        LocationInitializer.getInstance(getApplicationContext());
        mylocation = LocationInitializer.getLocation();

        if (emergencyServicePref) {
            connectEventSource();
        }

        // Needs a stored volunteer for the radius; LocalDateTime requires API 26, which the O
        // check also covers.
        if (volunteer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startService(new Intent(getApplicationContext(), MarketingService.class));
            // Requests recent events around the logged-in user's stored position within the
            // volunteer's radius, sending the current local date-time in its ISO string form.
            String url = UtilVariables.URL + "/api/events/last?lat=" + loggedIn.getLat() + "&lon=" + loggedIn.getLon() + "&radius=" + volunteer.getNotificationRadius() + "&localDateTime=" + LocalDateTime.now();
            LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(jwt, false, "GET");
            // Setting taskResult to this routes the response to postResult, which picks its branch
            // by matching this URL.
            task.taskResult = this;
            task.execute(url);
        }

        // Entering the foreground here too keeps the service foreground even when onStartCommand
        // returns early for a missing location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    /**
     * Posts a high-priority notification that opens the volunteer or user screen for the event,
     * then vibrates, wakes the screen, plays the alarm sound and raises the ring volume; called
     * from both handlers and from postResult.
     */
    private void addNotification(Event newEvent) {
        // An event is shown unless both its latitude and longitude equal those of the last event
        // shown. previousEvent changes only inside this branch, so a skipped event never becomes
        // the new reference.
        if (!(newEvent.getLat().equals(previousEvent.getLat()) && newEvent.getLon().equals(previousEvent.getLon()))) {

            boolean isScreenOn = false;
            Random rand = new Random();
            // nextInt(8999) returns 0 to 8998, so ids run from 1000 to 9998; the same number also
            // names the channel.
            int id = rand.nextInt(8999) + 1000;
            String channelId = "notify_" + id;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            // Live events reach here only for volunteers, but events replayed by postResult can
            // reach users without that role, who get the user screen.
            Intent intent = loggedIn.getRoles().contains("VOLUNTEER") ? new Intent(getApplicationContext(), ReceiveNotificationActivityVolunteer.class) : new Intent(getApplicationContext(), ReceiveNotificationActivityUser.class);
            intent.putExtra("event", newEvent);
            intent.putExtra("fromActivity", "NotifyNearestService");
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and opens its own event.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            long wakeLockTimeout = 15000;
            builder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alarm));
            // The pattern alternates delay and vibration: wait 1000 ms, vibrate 1000 ms, pause
            // 1000 ms, vibrate 1000 ms, pause 1000 ms.
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            bigTextStyle.setBigContentTitle(newEvent.getStatus());
            bigTextStyle.setSummaryText(getString(R.string.incident));
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(newEvent.getStatus());
            builder.setContentText(newEvent.getAddress());
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setStyle(bigTextStyle);

            /*------------------------- VIBRATOR FOR VIBRATION ------------------------------------------*/
            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Starts a 2000 ms vibration at once, separate from the notification's pattern.
            vibrator.vibrate(2000);

            /*------------------------- SETTING LED COLOR + FREQ ------------------------------------------*/
            builder.setLights(Color.RED, 3000, 3000);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Because channelId carries the random id, each alert creates a new
                // high-importance channel with the bundled alarm sound; on these versions the
                // channel, not the builder, sets sound and importance.
                NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.notify_nearest_service), NotificationManager.IMPORTANCE_HIGH);
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                Uri uri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alarm);
                mChannel.setSound(uri, audioAttributes);
                builder.setSound(uri);
                notificationManager.createNotificationChannel(mChannel);
                builder.setChannelId(channelId);
            }
            notificationManager.notify(id, builder.build());

            // Wake up the Screen if it is off
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }

            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the 15000 ms
            // timeout releases it without an explicit release call.
            PowerManager.WakeLock screenLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
            screenLock.acquire(wakeLockTimeout);


            new AudioPlayer().play(getApplicationContext(), R.raw.alarm);

            AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Sets the ringer to normal and the ring stream to its maximum, showing the volume
            // panel and playing a sample sound; these settings stay in place after the alert.
            int maxRingVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
            try {
                audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } catch (SecurityException e) {
                // Do Not Disturb is on and that access was not granted: the ringer stays as it is.
            }
            audio.setStreamVolume(AudioManager.STREAM_RING, maxRingVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);


            this.previousEvent = newEvent;
        }
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (eventSource != null) {
            eventSource.close();
        }
        ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), this.getClass());
        // Schedules a wake-up alarm that starts the service at once and then every 10 minutes
        // (600000 ms); after the user's stop action it is cancelled, with the one onTaskRemoved set.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
        if (stoppedByUser) {
            alarmManager.cancel(pi);
        } else {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 600000, pi);
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), this.getClass());
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
        // Swiping the task away schedules the same repeating restart as onDestroy; the identical
        // intent and request code 0 let onDestroy's cancel remove it after a user stop.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 600000, pi);
        super.onTaskRemoved(rootIntent);

    }

    private void stopForegroundService() {
        Log.d("TAG_FOREGROUND_SERVICE", "Stop foreground service.");
        // Removes the ongoing notification before stopping, so it does not outlive the service,
        // and closes the event stream, so no alert comes after it.
        stopForeground(true);
        // Set before stopSelf so that onDestroy cancels the restart alarm instead of scheduling
        // it.
        stoppedByUser = true;
        if (eventSource != null) {
            eventSource.close();
        }
        stopSelf();
    }

    /**
     * Creates the channel for the ongoing service notification and starts the foreground with id
     * 1, the id the pre-O path also uses; VISIBILITY_PRIVATE hides its content on a secure lock
     * screen.
     */
    private void startMyOwnForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.example.fragmenu";
            String channelName = getString(R.string.notify_volunteer);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.aedicon)
                    .setContentTitle(getString(R.string.need_service))
                    .setPriority(NotificationManager.IMPORTANCE_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(1, notification);
        }
    }

    /**
     * Opens a server-sent event stream to the nearest-volunteer endpoint, authenticated by the LTT
     * header; the EventSource is kept in a field so stopForegroundService and onDestroy can close
     * it.
     */
    public void connectEventSource() {
        System.out.println("-----------------------------------------------------NOTIFYNEAREST CONNECT --------------------------------------------------------");
        Map<String, String> headers = new HashMap<>();
        String url = UtilVariables.URL + "/api/android/receive/nearest/volunteer";
        headers.put("LTT", "LifeTimeToken " + jwt);
        System.out.println("CONNECTEDD");
        eventSource = new EventSource(url, headers, new EventHandler() {
            @Override
            public void onOpen() {
                Log.d("TAG", "Eventsource NotifyNearest Open");
            }

            @Override
            public void onMessage(MessageEvent message) {
                Log.d("Logs", message.getData());
                // Each message body is an Event in JSON; posting it through mHandler, which runs
                // on the main looper, moves filtering and alerting onto the main thread, and a
                // message arriving while mHandler is null is dropped.
                Event receivedEvent = gson.fromJson(message.getData(), Event.class);
                if (mHandler != null) {
                    mHandler.obtainMessage(1, receivedEvent).sendToTarget();
                }
            }

            @Override
            public void onError(Exception exception) {
                // Errors are only logged here.
                Log.w("Logs", "NotifyNearest Error : " + exception);
                Log.w("Logs", "NotifyNearest Error : ");
            }
        });
        eventSource.connect();
    }

    @Override
    public void postResult(String result, String url) {
        if (url.contains(UtilVariables.URL + "/api/sms/users/")) {
            if (result != null) {
                // Whitespace is removed, then "+30" or, failing that, every "30" is cut out: "+30
                // 123 45" becomes "12345", and "30123045" becomes "1245".
                String loggedPhone = loggedIn.getPhoneNumber().replaceAll("\\s", "");
                if (loggedPhone.contains("+30")) {
                    loggedPhone = loggedPhone.replace("+30", "");
                } else if (loggedPhone.contains("30")) {
                    loggedPhone = loggedPhone.replace("30", "");
                }
                System.out.println("clear logged" + loggedPhone);
                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<Sms> sms = new ArrayList<>();
                    // Only entries whose phone contained "+30" or "30" are normalised and
                    // collected in sms; the rest are compared with their original phone, spaces
                    // included.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = (JSONObject) array.get(i);
                        Sms s = new Gson().fromJson(jsonObject.toString(), Sms.class);
                        String clearPhone = s.getPhone().replaceAll("\\s", "");
                        if (clearPhone.contains("+30")) {
                            clearPhone = clearPhone.replace("+30", "");
                            s.setPhone(clearPhone);
                            sms.add(s);
                        } else if (clearPhone.contains("30")) {
                            clearPhone = clearPhone.replace("30", "");
                            s.setPhone(clearPhone);
                            sms.add(s);
                        }
                        System.out.println("cleared phone " + s.getPhone());
                        // The first match raises one notification for emergencyContactEvent and
                        // ends the loop, so a response yields at most one alert.
                        if (s.getPhone().equalsIgnoreCase(loggedPhone)) {
                            System.out.println("ektakto");
                            addNotification(emergencyContactEvent);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any parse or cast failure, including an array entry that is not an object,
                    // ends the loop and is only printed.
                    e.printStackTrace();
                }
            }
        } else if (url.contains("/api/events/last?lat=")) {
            if (result != null) {
                try {
                    JSONArray jsonarray = new JSONArray(result);
                    // These events bypass the handlers' distance, role and author checks; here the
                    // radius sent in the request is the only distance limit.
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = (JSONObject) jsonarray.get(i);
                        Event event = gson.fromJson(jsonobject.toString(), Event.class);
                        // Each returned event goes through the same coordinate check as live
                        // events, so consecutive events at the same place collapse into one
                        // notification.
                        addNotification(event);
                    }
                } catch (JSONException e) {
                    // A malformed array ends the replay; notifications already posted stay shown.
                    e.printStackTrace();
                }
            }
        }
    }

}
