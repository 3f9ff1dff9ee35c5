/*
 * Shows an emergency event passed in the intent to a user who is not a volunteer and lists the
 * volunteers who take it up. Two sources fill the same takeUps list behind TakeUpAdapter. One is a
 * single GET of earlier take-ups for the event's user, handled in postResult. The other is a
 * server-sent event stream opened by connectEventSourceTakeUpEmergency. Stream messages are parsed
 * in the stream callback and posted to mHandlerEmergencyTakeUp, which runs on the main looper and
 * changes the list and views there. A take-up carrying a finish date ends the alert: the stream is
 * closed and MainActivity is opened.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.entity.EventVolunteerTakeUp;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.star_zero.sse.EventHandler;
import com.star_zero.sse.EventSource;
import com.star_zero.sse.MessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The alert NotifyNearestService opens for a user who is not a volunteer: the event's details, its
 * place on the map and the volunteers who took it up, first those already on their way, then each
 * one as they take it up.
 */
public class ReceiveNotificationActivityUser extends AppCompatActivity implements AsyncTaskResult {

    private final NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
    private EventSource eventSourceTakeUpEmergency;
    private Event event;
    private String jwt;
    private Handler mHandlerEmergencyTakeUp;
    private Gson gson = new Gson();
    /**
     * Shared by postResult and the handler; entries are appended in the order they arrive and are
     * never removed.
     */
    private ArrayList<EventVolunteerTakeUp> takeUps = new ArrayList<>();
    private TakeUpAdapter takeUpAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_notification_user);
        TextView userAddress = findViewById(R.id.eventAddress);
        TextView eventStatus = findViewById(R.id.eventStatus);
        TextView userDoorbell = findViewById(R.id.eventDoorbell);
        TextView userFloor = findViewById(R.id.eventFloor);
        TextView ageOfVictim = findViewById(R.id.eventAge);
        RecyclerView recyclerView = findViewById(R.id.recyclerViewTakeUp);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds this same list, so each change below is followed by
        // notifyDataSetChanged to redraw it.
        takeUpAdapter = new TakeUpAdapter(this, takeUps);
        recyclerView.setAdapter(takeUpAdapter);

        // The event extra must be present, since its user's id builds the request URL and picks
        // out matching take-ups.
        event = (Event) getIntent().getSerializableExtra("event");
        Log.e("event", event.toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        jwt = sharedPreferences.getString("jwt", "defaultStringIfNothingFound");

        // postResult rebuilds this exact URL to recognise the answer, so the two strings must stay
        // identical.
        String urlVolunteerTakeups = UtilVariables.URL + "/api/event/volunteer/takeup/old?&eventUserId=" + event.getUser().getUserId();
        LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(this, jwt, false, "GET");
        task.taskResult = this;
        task.execute(urlVolunteerTakeups);

        userAddress.setText(getString(R.string.address_text_notification) + event.getAddress());
        eventStatus.setText(getString(R.string.event_text_notification) + event.getStatus());
        userDoorbell.setText(getString(R.string.doorbell_text_notification) + event.getDoorbell());
        userFloor.setText(getString(R.string.floor_text_notification) + event.getFloor());
        ageOfVictim.setText(getString(R.string.age_of_victim) + event.getAgeVictim());

        final MapView mMapView = findViewById(R.id.mapViewNotification);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap mMap) {
                LatLng victimPosition = new LatLng(event.getLat(), event.getLon());
                mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.victim_marker))
                        .position(victimPosition).title(getString(R.string.volunteer_victim_marker)));
                CameraPosition cameraPosition = new CameraPosition.Builder().target(victimPosition).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });

        // Bound to the main looper, so take-ups parsed in the stream callback reach the list and
        // views on the UI thread.
        mHandlerEmergencyTakeUp = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message input) {
                // Take-ups on the stream whose event belongs to another user, or that have no
                // event, are dropped by this check.
                EventVolunteerTakeUp eventVolunteerTakeUp = (EventVolunteerTakeUp) input.obj;
                if (eventVolunteerTakeUp.getEvent() != null && eventVolunteerTakeUp.getEvent().getUser().getUserId().equals(event.getUser().getUserId())) {
                    // A non-empty finish date means the event is over; a missing or empty one
                    // means another volunteer has just taken it up.
                    if (eventVolunteerTakeUp.getFinishDate() != null && !eventVolunteerTakeUp.getFinishDate().isEmpty()) {
                        Toast.makeText(getBaseContext(), getString(R.string.finish_event), Toast.LENGTH_LONG).show();
                        // The stream is closed before MainActivity opens, so this screen stops
                        // taking new messages.
                        eventSourceTakeUpEmergency.close();
                        Intent intent = new Intent(ReceiveNotificationActivityUser.this, MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.volunteer_takeup), Toast.LENGTH_LONG).show();
                        // An open take-up is announced with a toast and the takeup sound before it
                        // is appended.
                        AudioPlayer audioPlayer = new AudioPlayer();
                        audioPlayer.play(getApplicationContext(), R.raw.takeup);
                        takeUps.add(eventVolunteerTakeUp);
                        takeUpAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        connectEventSourceTakeUpEmergency();
    }

    @Override
    public void postResult(String jsonResponse, String url) {
        // A null answer, or an answer for another URL, is ignored; each array element is turned
        // back into a string and parsed by Gson.
        if (url.equals(UtilVariables.URL + "/api/event/volunteer/takeup/old?&eventUserId=" + event.getUser().getUserId()) && jsonResponse != null) {
            try {
                JSONArray oldTakeUps = new JSONArray(jsonResponse);
                for (int i = 0; i < oldTakeUps.length(); i++) {
                    takeUps.add(gson.fromJson(oldTakeUps.get(i).toString(), EventVolunteerTakeUp.class));
                }
                takeUpAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Any failure is logged, and elements parsed before it remain in takeUps.
                e.printStackTrace();
            }
        }
    }

    public void connectEventSourceTakeUpEmergency() {
        Map<String, String> header = new HashMap<>();
        // The stream authenticates with the stored jwt in the "LTT" header, prefixed with
        // "LifeTimeToken ".
        header.put("LTT", "LifeTimeToken " + jwt);

        eventSourceTakeUpEmergency = new EventSource(UtilVariables.URL + "/api/event/volunteer/takeup/receive", header, new EventHandler() {
            @Override
            public void onOpen() {
                Log.d("TAG", "Open");
            }

            @Override
            public void onMessage(MessageEvent event) {
                Log.d("Logs", event.getData());
                // Parsing happens in the stream callback, and only the parsed object is passed to
                // the handler; handleMessage does not check the what value 1.
                EventVolunteerTakeUp takeUp = gson.fromJson(event.getData(), EventVolunteerTakeUp.class);
                mHandlerEmergencyTakeUp.obtainMessage(1, takeUp).sendToTarget();
            }

            @Override
            public void onError(Exception exception) {
                // Stream errors are only logged; this code starts no new connection.
                Log.w("Logs", exception);
            }
        });
        eventSourceTakeUpEmergency.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on each resume and removed on each pause, which keeps the
        // pair balanced.
        this.registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged here.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The stream opened in onCreate is closed here, so it stops receiving once the screen is
        // destroyed.
        eventSourceTakeUpEmergency.close();
        super.onDestroy();
    }
}
