/*
 * Keeps one STOMP connection per service instance and turns its topic frames into notifications.
 * onCreate opens the connection only when a logged-in user is stored in preferences, but it enters
 * the foreground either way. Frames arrive on the socket's thread and are checked there against
 * the user's own login. They then go through mHandler to the main thread, where addNotification
 * builds one notification per sender with an inline reply action. onDestroy ends both Rx
 * subscriptions and then the connection.
 */
package com.mideno.fragmenu.services;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.MainActivity;
import com.mideno.fragmenu.chat.DirectReplyActivity;
import com.mideno.fragmenu.entity.User;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

/**
 * Foreground service that keeps the user's chat topic open over STOMP and raises a notification,
 * with an inline reply, for each message another user sends.
 */
public class MessagingService extends Service {

    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Key under which the reply action's RemoteInput stores the typed text in the results it hands
     * to the reply activity.
     */
    private static String KEY_TEXT_REPLY = "KEY";
    private StompClient mStompClient;
    /**
     * Holds the lifecycle and topic subscriptions so onDestroy can end both at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Handler mHandler;
    private User loggedIn;
    private Gson gson = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        // A missing preference comes back as this sentinel string, which is read as "no user"; any
        // other value is parsed as User JSON.
        String user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        if (!user.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(user, User.class);
        }

        // Topic messages arrive on the socket thread; they are notified from the main looper.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the JSONObject sent by the topic subscriber; a frame without
                // "fromLogin" or "message" throws here and raises no notification.
                JSONObject message = (JSONObject) msg.obj;
                try {
                    addNotification(message.get("fromLogin").toString(), message.get("message").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Without a stored user there is no topic name, so the service stays in the foreground but
        // listens to nothing.
        if (loggedIn != null) {
            connectSocket();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(4, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service with a null intent, hence the null
        // checks before reading the action.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP_FOREGROUND_SERVICE)) {
            stopForegroundService();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopForegroundService() {
        Log.d("TAG_FOREGROUND_SERVICE", "Stop foreground service.");
        // Stopping itself leads on to onDestroy, which closes the socket.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Subscriptions are disposed before the disconnect, so the lifecycle logger is already
        // detached when the socket closes.
        compositeDisposable.dispose();
        if (mStompClient != null) {
            mStompClient.disconnect();
        }
        super.onDestroy();
    }

    public void connectSocket() {
        // For user "ana" the topic is "/topic/messages/ana"; loggedIn must be non-null here, as
        // onCreate checks before calling.
        final String topic = "/topic/messages/" + loggedIn.getUsername();
        // A new client is built on each call, and the lifecycle subscription is made before
        // connect so this attempt's events reach the logger.
        mStompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, UtilVariables.URL + "/chat/websocket");
        Disposable lifecycle = mStompClient.lifecycle()
                .subscribe(lifecycleEvent -> {
                    // Lifecycle events are only logged; nothing here reconnects after ERROR or
                    // CLOSED.
                    switch (lifecycleEvent.getType()) {
                        case OPENED:
                            Log.i("TAG", "Stomp Connection Opened");
                            break;
                        case ERROR:
                            Log.d("TAG", "Error ", lifecycleEvent.getException());
                            break;
                        case CLOSED:
                            Log.w("TAG", "Stomp Connection Closed");
                            break;
                        case FAILED_SERVER_HEARTBEAT:
                            Log.d("TAG", "Failed Server Heartbeat ");
                            break;
                    }
                });
        if (!mStompClient.isConnected()) {
            mStompClient.connect();
        }

        Disposable messages = mStompClient.topic(topic).subscribe(
                response -> {
                    // A payload that is not JSON throws here; RxJava's lambda subscriber then ends
                    // the topic subscription and passes the error to the logger below.
                    JSONObject jsonObject = new JSONObject(response.getPayload());
                    // The echo of the user's own messages comes on the same topic.
                    if (!jsonObject.get("fromLogin").toString().equalsIgnoreCase(loggedIn.getUsername())) {
                        mHandler.obtainMessage(1, jsonObject).sendToTarget();
                    }
                },
                throwable -> {
                    Log.d("TAG", "" + throwable.getMessage());
                });

        compositeDisposable.add(lifecycle);
        compositeDisposable.add(messages);
    }

    /**
     * The notification and both PendingIntents share the id, so a second message from the same
     * sender replaces the shown notification, and FLAG_UPDATE_CURRENT rewrites the stored extras.
     * For sender "ab" the id is 97*31+98 = 3105.
     */
    private void addNotification(String fromLogin, String message) {
        // One notification and one reply target per sender.
        int id = fromLogin.hashCode();
        String channelId = "messaging_001";

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("message_service", "fragment_home_chat");
        // The two PendingIntents use the same request code but still differ, because their target
        // activities differ.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent replyIntent = new Intent(getApplicationContext(), DirectReplyActivity.class);
        // Tells the reply activity whom the answer goes to.
        replyIntent.putExtra("notificationFrom", fromLogin);
        PendingIntent replyPendingIntent = PendingIntent.getActivity(getApplicationContext(), id, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(getString(R.string.reply)).build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.sms, getString(R.string.reply), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(fromLogin);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.addAction(replyAction);
        // Tapping the notification opens MainActivity with the chat extra and removes the
        // notification.
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so calling
            // this on every message leaves the first settings in force.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.messaging_service), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(id, builder.build());
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String channelId = "com.example.fragmenu";
        String channelName = getString(R.string.messaging_service);
        // Notifications on a channel of importance NONE are not shown to the user; this channel
        // serves the startForeground call below.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.aedicon)
                .setContentTitle(getString(R.string.messaging_service))
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Foreground id 4 keeps this notification apart from MyLocationService's, which uses 5.
        startForeground(4, notification);
    }
}
