/*
 * Foreground service that reads a stored token and volunteer JSON from default shared preferences,
 * opens a server-sent events stream with the token in a header, and turns incoming marketing
 * objects into high-priority notifications. Each event is parsed by Gson in the stream callback
 * and posted to a main-looper Handler, which notifies only when the object has a title and its
 * emergency center id equals the stored volunteer's. onCreate sets up the handler, then the
 * stream, then the foreground notification. On destroy or task removal it schedules a one-shot
 * alarm that starts the service again.
 */
package com.mideno.fragmenu.services;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.CommunicationsActivity;
import com.mideno.fragmenu.entity.MarketingObject;
import com.mideno.fragmenu.entity.Volunteer;
import com.star_zero.sse.EventHandler;
import com.star_zero.sse.EventSource;
import com.star_zero.sse.MessageEvent;

import java.util.HashMap;
import java.util.Map;

public class MarketingService extends Service {


    private static final String TAG = "MyLocationService";
    /**
     * Created by connectEventSource from onCreate; onDestroy closes it.
     */
    private EventSource eventSource;
    /**
     * Read in both onCreate and onStartCommand, but only the value present when onCreate opens the
     * stream ends up in its header.
     */
    private String  jwt;
    /**
     * Hands parsed marketing objects from the stream callback to the main looper.
     */
    private Handler mHandler;
    private Gson gson;

    public MarketingService(){
        gson=new Gson();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Refreshes the token; the stream opened in onCreate keeps the header it was built with.
        jwt = prefs.getString("jwt", "defaultStringIfNothingFound");

            // Service's default onStartCommand calls onStart, which here only prints a line.
            super.onStartCommand(intent, flags, startId);
            // Only an intent whose action is ACTION_STOP_FOREGROUND_SERVICE stops the service; a
            // null intent, which the system passes when recreating a sticky service, falls
            // through.
            if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
                stopForegroundService();
            }

            return START_STICKY;

    }
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * stopSelf leads to onDestroy, which closes the stream and also schedules the restart alarm.
     */
    private void stopForegroundService() {
        Log.d("TAG_FOREGROUND_SERVICE", "Stop foreground service.");
        // Stop foreground service and remove the notification.
        stopForeground(true);
        // Stop the foreground service.
        stopSelf();
    }
    @Override
    public void onStart(Intent intent, int startId) {
        System.out.println("onStart Service Nearest");
    }

    /**
     * Returning null means no component can bind; the service only runs as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        jwt = prefs.getString("jwt", "defaultStringIfNothingFound");
        System.out.println("onCreate Service Markting");
        // Read once here and captured by the handler, so a volunteer saved later is not seen until
        // the service is created again.
        String volunteer = prefs.getString("Volunteer", "defaultStringIfNothingFound");

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // With no stored volunteer every incoming object is dropped.
                if(!volunteer.equalsIgnoreCase("defaultStringIfNothingFound")) {
                    // The volunteer JSON is parsed again for each message.
                    Volunteer vol = gson.fromJson(volunteer, Volunteer.class);
                    System.out.println("marketing pira");
                    MarketingObject marketingObject= (MarketingObject)msg.obj;
                    // A missing title skips the notification; a missing emergency center on either
                    // object would throw here.
                    if(marketingObject.getTitle()!=null &&  (vol.getEmergencyCenter().getEmergencyCenterId()==(marketingObject.getEmergencyCenter().getEmergencyCenterId())) ){
                        System.out.println("mpika sto notify " +marketingObject.toString());
                        addNotification(marketingObject);
                    }
                }
            }
        };

            // Runs after mHandler is assigned, so events arriving right after connect already have
            // a handler to post to.
            connectEventSource();

        // From Android O a notification needs a channel, so startMyOwnForeground creates one;
        // older versions pass an empty Notification with id 1.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            startMyOwnForeground();


        }else{
            startForeground(1,new Notification());
        }

    }


    /**
     * Builds and posts one notification for a marketing object whose tap opens
     * CommunicationsActivity with that object as an extra.
     */
    private void addNotification(MarketingObject marketingObject) {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), "notify_001");




        Intent intent = new Intent(getApplicationContext(), CommunicationsActivity.class);
        System.out.println("Marketing object " +marketingObject.toString());
        // putExtra with an object requires MarketingObject to be Parcelable or Serializable.
        intent.putExtra("marketingObject", marketingObject);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the most recent object.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();



        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alarm);
        builder.setSound(soundUri);

        // Durations in milliseconds alternating off and on: wait 1000, vibrate 1000, wait 1000,
        // vibrate 1000, wait 1000.
        long[] pattern = { 1000, 1000, 1000, 1000, 1000};
        builder.setVibrate(pattern);
        bigText.setBigContentTitle(marketingObject.getTitle());

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(marketingObject.getTitle());
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setStyle(bigText);
        Vibrator vibrator = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates the device directly for 2000 ms on top of the notification's own pattern.
        vibrator.vibrate(2000);
        builder.setLights(Color.RED, 3000, 3000);


        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel's sound and importance apply instead of the builder's, so
        // msg_notif2 replaces the alarm sound set above; a channel's settings stay as first
        // created when it is created again with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("notify_001", getString(R.string.marketing_service), importance);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION  )
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            Uri channelSoundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.msg_notif2);
            notificationChannel.setSound(channelSoundUri, audioAttributes);
            builder.setSound(channelSoundUri);

            mNotificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("notify_001");
        }

        // The fixed id 0 replaces the previous marketing notification instead of adding another.
        mNotificationManager.notify(0, builder.build());
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Assumes onCreate has already opened the stream.
        eventSource.close();
        Intent broadcastIntent = new Intent(getApplicationContext(), getClass());
        // Request code 1 with FLAG_ONE_SHOT gives a PendingIntent that starts this service once.
        PendingIntent pendingIntent =PendingIntent.getService(getApplicationContext(), 1,broadcastIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The trigger is an absolute time since boot, so 500 ms is already past and the alarm goes
        // off as soon as it is delivered.
        alarmService.set( AlarmManager.ELAPSED_REALTIME, 500, pendingIntent );
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Same restart alarm as onDestroy, so removing the app's task starts the service again.
        Intent broadcastIntent = new Intent(getApplicationContext(), getClass());
        PendingIntent pendingIntent =PendingIntent.getService(getApplicationContext(), 1,broadcastIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmService.set( AlarmManager.ELAPSED_REALTIME, 500, pendingIntent );

        super.onTaskRemoved(rootIntent);
    }
    /**
     * Creates a separate service channel and promotes the service to the foreground with an
     * ongoing notification.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "com.example.fragmenu";
        String channelName = "My Background Service";
        // This channel id differs from notify_001, which addNotification uses for marketing
        // alerts.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.aedicon)
                .setContentTitle(getString(R.string.need_service ))
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Id 2 keeps this ongoing notification apart from the marketing notification posted with
        // id 0.
        startForeground(2, notification);


    }

    /**
     * Opens the marketing event stream and connects right away; each event becomes a message for
     * mHandler.
     */
    public void connectEventSource() {
        Map<String, String> headers = new HashMap<>();
        // The token is sent in a custom LTT header with the LifeTimeToken prefix.
        headers.put("LTT", "LifeTimeToken " + jwt);
        System.out.println("CONNECTEDD MARKETING");
        eventSource = new EventSource(UtilVariables.URL + "/api/marketing/channel/receive", headers, new EventHandler() {


            @Override
            public void onOpen() {
                Log.d("TAG", "Open");
            }

            @Override
            public void onMessage(MessageEvent event) {
                Log.d("Logs", event.getData());
                // Each event's data is read as one MarketingObject JSON, with a fresh Gson per
                // event rather than the gson field.
                MarketingObject marketingObject= new Gson().fromJson(event.getData(), MarketingObject.class);

                // mHandler is assigned in onCreate before connectEventSource, so this guards calls
                // made before that.
                if (mHandler != null) {
                    // The handler ignores the what value 1 and reads only obj.
                    mHandler.obtainMessage(1,marketingObject).sendToTarget();
                }

            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; this handler does not reopen the stream.
                Log.w("Logs", e);
            }
        });
        eventSource.connect();
    }

}
