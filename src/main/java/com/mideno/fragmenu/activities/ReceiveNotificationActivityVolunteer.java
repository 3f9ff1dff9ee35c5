/*
 * Shows a volunteer an incoming emergency Event taken from the launching Intent. It places the
 * event on a map with nearby AEDs and a driving route, then keeps the screen live through three
 * server-sent-event streams. onCreate fills the views and starts REST calls through
 * LifetimeApiAsyncTask, whose replies return to postResult and are told apart by URL. Each stream
 * callback parses JSON with Gson and posts the object to a main-looper Handler, which moves
 * markers, adds markers for volunteers who took up the event, shows the characterization label, or
 * leaves the screen when the event finishes. Routes flow from getDirectionsUrl to DownloadTask,
 * then ParserTask, then a polyline.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.AutoLabelUISettings;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.entity.EventVolunteerTakeUp;
import com.mideno.fragmenu.entity.MedicalProfile;
import com.mideno.fragmenu.entity.TakeupVolunteerMarker;
import com.mideno.fragmenu.entity.UserLocation;
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.lists.MyItem;
import com.mideno.fragmenu.services.GpsLocationTracker;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.DirectionsJSONParser;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.star_zero.sse.EventHandler;
import com.star_zero.sse.EventSource;
import com.star_zero.sse.MessageEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback target of every LifetimeApiAsyncTask started here, because each task gets
 * taskResult set to this activity, so all REST replies meet in postResult.
 */
public class ReceiveNotificationActivityVolunteer extends AppCompatActivity implements AsyncTaskResult {

    /**
     * Registered in onResume and unregistered in onPause, so it listens for connectivity changes
     * only while the screen is in the foreground.
     */
    private final NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
    /**
     * Stays null until onMapReady runs; postResult's AED branch, ParserTask and the take-up
     * handler all draw on it.
     */
    private GoogleMap googleMap;
    /**
     * Its text doubles as the take-up state: the take-up label means the next tap claims the
     * event, and any other text means the next tap opens the finish dialog.
     */
    private Button btnReceive;
    private Animation btnAnim;
    /**
     * The three streams are opened in onCreate and closed in onDestroy, and also closed by the
     * take-up handler when a finish arrives for this event.
     */
    private EventSource eventSource;
    private EventSource eventSourceTakeUpEmergency;
    private EventSource eventSourceCharacterized;
    /**
     * Comes from the "event" Intent extra; its user id builds several request URLs and is how
     * incoming stream messages are matched to this event.
     */
    private Event event;
    /**
     * The device position read once in onCreate; nothing else in this class assigns these, so they
     * stay the route origin and camera target.
     */
    private double lat, lon;
    /**
     * Created only when both location permissions are granted in onMapReady, so every later use
     * checks for null.
     */
    private Marker victimMarker;
    /**
     * Read from the default shared preferences key "jwt" with a fallback string; it goes to every
     * REST task and into the "LTT" stream header.
     */
    private String jwt;
    private Handler mHandlerVolunteer;
    private Handler mHandlerEmergencyTakeUp;
    private Handler mHandlerCharacterized;
    /**
     * Pairs each volunteer who took up this event with that volunteer's map marker, so location
     * updates can find the marker by username.
     */
    private ArrayList<TakeupVolunteerMarker> takeupVolunteerMarkers = new ArrayList<>();
    private Gson gson = new Gson();
    private ArrayList<AED> aeds = new ArrayList<>();
    private AutoLabelUI characterizedLabel;
    /**
     * Lets only the first characterization be shown, whether it arrives with the Intent's event or
     * later from the characterized stream.
     */
    private boolean alreadyCharacterized = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_notification_volunteer);
        TextView userAddress = findViewById(R.id.eventAddress);
        TextView eventStatus = findViewById(R.id.eventStatus);
        TextView userDoorbell = findViewById(R.id.eventDoorbell);
        TextView userFloor = findViewById(R.id.eventFloor);
        TextView ageOfVictim = findViewById(R.id.eventAge);
        CheckBox blood = findViewById(R.id.bloodCheck);
        CheckBox mind = findViewById(R.id.mindCheck);
        CheckBox senses = findViewById(R.id.sensesCheck);
        CheckBox breathe = findViewById(R.id.breathCheck);
        CheckBox isSameUser = findViewById(R.id.isSame);
        characterizedLabel = findViewById(R.id.label_view_characterized);

        btnReceive = findViewById(R.id.receiveEventButton);

        // The extra must be present: toString() is called on it right away.
        event = (Event) getIntent().getSerializableExtra("event");
        Log.e("event", event.toString());
        // The fix is read once here and is not refreshed later by this class.
        GpsLocationTracker gpsTracker = new GpsLocationTracker(this);
        Location location = gpsTracker.getLocation();
        lat = location.getLatitude();
        lon = location.getLongitude();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        jwt = sharedPreferences.getString("jwt", "defaultStringIfNothingFound");
        btnReceive.setVisibility(View.VISIBLE);
        btnAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_bottom);
        // The AED query is built here but sent from onMapReady. postResult rebuilds the same
        // string and compares with equals, so the two must stay identical; for example, lat 37.9
        // and lon 23.7 give ".../api/aeds/radius?lat=37.9&lon=23.7&radius=50.0".
        String url = UtilVariables.URL + "/api/aeds/radius?lat=" + event.getLat() + "&lon=" + event.getLon() + "&radius=50.0";


        // postResult matches this reply with contains and only logs it.
        String urlVolunteerTakeups = UtilVariables.URL + "/api/event/volunteer/takeup/old?&eventUserId=" + event.getUser().getUserId();

        LifetimeApiAsyncTask task2 = new LifetimeApiAsyncTask(this, jwt, false, "GET");
        task2.taskResult = this;
        task2.execute(urlVolunteerTakeups);

        // The medical profile is requested by POST with the event owner serialized as the body;
        // postResult recognizes the reply by this exact URL.
        String urlgetVictimProfile = UtilVariables.URL + "/api/medical/" + event.getUser().getUserId();
        LifetimeApiAsyncTask taskMedicalProfile = new LifetimeApiAsyncTask(this, jwt, false, "POST");
        taskMedicalProfile.taskResult = this;
        taskMedicalProfile.execute(urlgetVictimProfile, gson.toJson(event.getUser()));
        userAddress.setText(getString(R.string.address_text_notification) + event.getAddress());
        eventStatus.setText(getString(R.string.event_text_notification) + event.getStatus());
        userDoorbell.setText(getString(R.string.doorbell_text_notification) + event.getDoorbell());
        userFloor.setText(getString(R.string.floor_text_notification) + event.getFloor());
        ageOfVictim.setText(getString(R.string.age_of_victim) + event.getAgeVictim());
        blood.setChecked(event.isBlood());
        mind.setChecked(event.isMind());
        breathe.setChecked(event.isBreathe());
        senses.setChecked(event.isSenses());
        isSameUser.setChecked(event.isTheSameUser());

        // A type already on the Intent's event is shown now, and the flag is set first so a later
        // stream message cannot add a second label.
        if (event.getType() != null && !alreadyCharacterized) {
            alreadyCharacterized = true;
            // Five labels at most, not clickable, with the cross icon shown.
            AutoLabelUISettings autoLabelUISettings = new AutoLabelUISettings.Builder()
                    .withMaxLabels(5)
                    .withIconCross(R.drawable.cross)
                    .withLabelsClickables(false)
                    .withShowCross(true)
                    .withTextSize(R.dimen.label_title_size)
                    .build();
            // Greek and English names of each urgency level are compared case-insensitively and
            // mapped to red, orange or green. getColor(int) needs API 23, so older devices get no
            // background color. A type matching none of the three adds no label, but the flag is
            // still set and the toast still shows.
            if (event.getType().equalsIgnoreCase("Υπερ Επείγον") || event.getType().equalsIgnoreCase("Extremely Emergent")) {
                characterizedLabel.addLabel(event.getType());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    characterizedLabel.setBackgroundColor(getColor(android.R.color.holo_red_dark));
            } else if (event.getType().equalsIgnoreCase("Επείγον") || event.getType().equalsIgnoreCase("Emergency")) {
                characterizedLabel.addLabel(event.getType());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    characterizedLabel.setBackgroundColor(getColor(android.R.color.holo_orange_dark));
            } else if (event.getType().equalsIgnoreCase("Μη Επείγον") || event.getType().equalsIgnoreCase("Not Emergent")) {
                characterizedLabel.addLabel(event.getType());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    characterizedLabel.setBackgroundColor(getColor(android.R.color.holo_green_dark));
            }
            characterizedLabel.setTextColor(android.R.color.white);
            characterizedLabel.setSettings(autoLabelUISettings);
            Toast.makeText(getBaseContext(), getString(R.string.characterized_as) + event.getType(), Toast.LENGTH_LONG).show();
        }
        // Warns only when both the GPS and network location providers are off.
        checkGpsEnabled();
        ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        // The MapView's lifecycle is driven by hand: onCreate with the saved state, then onResume
        // at once so the map starts rendering.
        final MapView mMapView = findViewById(R.id.mapViewNotification);
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        // The callback runs once the map is ready; only from then on can markers be added.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap mMap) {
                googleMap = mMap;
                // The AED request starts inside the callback so that postResult can add markers to
                // a map that already exists.
                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(ReceiveNotificationActivityVolunteer.this, jwt, false, "GET");
                task.taskResult = ReceiveNotificationActivityVolunteer.this;
                task.execute(url);
                // A result of 0 means PERMISSION_GRANTED. Without both permissions there is no
                // victim marker, no route and no camera move.
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == 0)
                        && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == 0)) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    Geocoder coder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
                    List<Address> addresses = null;
                    try {
                        addresses = coder.getFromLocation(lat, lon, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    LatLng position = new LatLng(lat, lon);
                    LatLng victimPosition = new LatLng(event.getLat(), event.getLon());

                    // The title is the key the info-window listener uses to recognize this marker;
                    // the snippet carries the event owner's phone number.
                    victimMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.victim_marker))
                            .position(victimPosition).title(getString(R.string.volunteer_victim_marker)).snippet(getString(R.string.phone_text_register) + " " + event.getUser().getPhoneNumber()));
                    victimMarker.setVisible(true);
                    // The route runs from the volunteer's fixed position to the event position.
                    drawRoute(position, victimPosition);
                    // Centers on the volunteer, not the event, at zoom 15.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(15).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

                // Tapping the victim marker's info window dials the owner's number with
                // ACTION_CALL. Without CALL_PHONE it only requests the permission under code
                // 10000; nothing in this class handles that result, so the call is placed only on
                // a later tap once the permission is granted.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if (marker.getTitle().equalsIgnoreCase(getString(R.string.volunteer_victim_marker))) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + event.getUser().getPhoneNumber()));
                            if (ContextCompat.checkSelfPermission(ReceiveNotificationActivityVolunteer.this, Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Permission is not granted. Request permission
                                ActivityCompat.requestPermissions(ReceiveNotificationActivityVolunteer.this, new String[]{Manifest.permission.CALL_PHONE}, 10000);
                            } else { // permission is already granted
                                startActivity(intent);
                            }
                        }

                    }
                });
            }
        });

        // Each stream handler posts to a Handler field assigned further down in this method.
        connectVolunteerEventSource();


        connectEventSourceTakeUpEmergency();
        connectEventSourceCharacterized();

        // Each tap builds a fresh take-up object from this event and the Volunteer JSON stored
        // under the "Volunteer" preference key.
        btnReceive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences sharedPreferencesTakeup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final String jwt = sharedPreferencesTakeup.getString("jwt", "defaultStringIfNothingFound");

                try {
                    final EventVolunteerTakeUp eventVolunteerTakeUp = new EventVolunteerTakeUp();

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String json = sharedPreferences.getString("Volunteer", "defaultStringIfNothingFound");
                    Volunteer volunteer = gson.fromJson(json, Volunteer.class);

                    // Formats the moment of the tap as day/month/year with a 24-hour time.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date date = new Date();
                    // Captured when the button is tapped, so in the finish path the recorded time
                    // is the tap, not the later dialog confirmation.
                    final String fullDate = dateFormat.format(date);
                    eventVolunteerTakeUp.setEvent(event);
                    eventVolunteerTakeUp.setVolunteerEventTakeUp(volunteer);
                    // The first tap, while the label still reads take-up, sends a take-up with
                    // takeUpDate; the button is relabeled at once, before the server answers, so
                    // the next tap goes to the finish dialog.
                    if (btnReceive.getText().toString().equalsIgnoreCase(getString(R.string.takeup_event_event_volunteer))) {
                        System.out.println("analeva");
                        final String urlTakeUp = UtilVariables.URL + "/api/event/volunteer/takup/add/";
                        System.out.println("take up : " + gson.toJson(eventVolunteerTakeUp));
                        eventVolunteerTakeUp.setTakeUpDate(fullDate);
                        LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(ReceiveNotificationActivityVolunteer.this, jwt, false, "POST");
                        task.taskResult = ReceiveNotificationActivityVolunteer.this;
                        task.execute(urlTakeUp, gson.toJson(eventVolunteerTakeUp));
                        // postResult shows a confirmation toast only when the reply carries status
                        // 200; the label changes either way.
                        btnReceive.setText(getString(R.string.finish_event_volunteer));
                    } else {
                        System.out.println("oloklirosi");
                        // Finishing needs explicit confirmation; the negative button does nothing
                        // and the button stays in its finish state.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ReceiveNotificationActivityVolunteer.this);
                        builder.setMessage(getString(R.string.finish_event_ensure))
                                .setTitle(getString(R.string.finis_event_title))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.yes_finish),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                final String urlTakeUp = UtilVariables.URL + "/api/event/volunteer/takup/add/";
                                                System.out.println("take up : " + gson.toJson(eventVolunteerTakeUp));
                                                // This object was built on this tap, so only the
                                                // finish date is set on it, and it is posted to the
                                                // same endpoint as the take-up.
                                                eventVolunteerTakeUp.setFinishDate(fullDate);
                                                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(ReceiveNotificationActivityVolunteer.this, jwt, false, "POST");
                                                task.taskResult = ReceiveNotificationActivityVolunteer.this;
                                                task.execute(urlTakeUp, gson.toJson(eventVolunteerTakeUp));
                                                // Disabling the button blocks a second finish post.
                                                // finish() is not called here; the stream handler's
                                                // finish path does call it.
                                                btnReceive.setEnabled(false);
                                                // the victim's marker is drawn only with the location permission
                                                if (victimMarker != null) victimMarker.setVisible(false);
                                                Intent intent = new Intent(ReceiveNotificationActivityVolunteer.this, MainActivity.class);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                                            }
                                        })
                                .setNegativeButton(getString(R.string.no_finish), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs on the main looper because marker changes must happen on the UI thread. A null
        // username is ignored. A username matching the event owner, case-insensitively, moves the
        // victim marker; any other username is checked against every recorded take-up volunteer,
        // and each match is moved.
        mHandlerVolunteer = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message input) {
                UserLocation userLocation = (UserLocation) input.obj;
                if (userLocation.getUsername() != null) {
                    System.out.println("--------------------------------- kapoios allazei thesi --------------------------- " + userLocation.getUsername() + " lat:" + userLocation.getLat() + " lon:" + userLocation.getLon());
                    if (userLocation.getUsername().equalsIgnoreCase(event.getUser().getUsername())) {
                        LatLng newPositionUser = new LatLng(userLocation.getLat(), userLocation.getLon());
                        if (victimMarker != null) victimMarker.setPosition(newPositionUser);
                        System.out.println("--------------------------------- thima allazei thesi --------------------------- " + userLocation.getUsername() + " lat:" + userLocation.getLat() + " lon:" + userLocation.getLon());
                    } else {
                        for (int i = 0; i < takeupVolunteerMarkers.size(); i++) {
                            TakeupVolunteerMarker markerData = takeupVolunteerMarkers.get(i);
                            if (userLocation.getUsername().equalsIgnoreCase(markerData.getVolunteerTakeup().getUser().getUsername())) {
                                System.out.println("--------------------------------- ethelontis allazei thesi --------------------------- " + userLocation.getUsername() + " lat:" + userLocation.getLat() + " lon:" + userLocation.getLon());
                                LatLng newPositionVolunteerTakeup = new LatLng(userLocation.getLat(), userLocation.getLon());
                                markerData.getMarkerVolunteer().setPosition(newPositionVolunteerTakeup);
                            }
                        }
                    }
                }
            }
        };

        // The first non-null Event from the stream wins, and later ones are ignored through the
        // flag. Unlike the onCreate path, text color and settings are applied only inside a
        // matched level, so an unknown type sets the flag and shows the toast but adds no label.
        mHandlerCharacterized = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message input) {
                Event characterizedEvent = (Event) input.obj;
                if (characterizedEvent != null && !alreadyCharacterized) {
                    alreadyCharacterized = true;
                    AutoLabelUISettings autoLabelUISettings = new AutoLabelUISettings.Builder()
                            .withMaxLabels(5)
                            .withIconCross(R.drawable.cross)
                            .withLabelsClickables(false)
                            .withShowCross(true)
                            .withTextSize(R.dimen.label_title_size)
                            .build();
                    if (characterizedEvent.getType().equalsIgnoreCase("Υπερ Επείγον") || characterizedEvent.getType().equalsIgnoreCase("Extremely Emergent")) {
                        characterizedLabel.addLabel(characterizedEvent.getType());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            characterizedLabel.setBackgroundColor(getColor(android.R.color.holo_red_dark));
                        characterizedLabel.setTextColor(android.R.color.white);
                        characterizedLabel.setSettings(autoLabelUISettings);

                    } else if (characterizedEvent.getType().equalsIgnoreCase("Επείγον") || characterizedEvent.getType().equalsIgnoreCase("Emergency")) {
                        characterizedLabel.addLabel(characterizedEvent.getType());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            characterizedLabel.setBackgroundColor(getColor(android.R.color.holo_orange_dark));
                        characterizedLabel.setTextColor(android.R.color.white);
                        characterizedLabel.setSettings(autoLabelUISettings);

                    } else if (characterizedEvent.getType().equalsIgnoreCase("Μη Επείγον") || characterizedEvent.getType().equalsIgnoreCase("Not Emergent")) {
                        characterizedLabel.addLabel(characterizedEvent.getType());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            characterizedLabel.setBackgroundColor(getColor(android.R.color.holo_green_dark));
                        characterizedLabel.setTextColor(android.R.color.white);
                        characterizedLabel.setSettings(autoLabelUISettings);

                    }
                    Toast.makeText(getBaseContext(), getString(R.string.characterized_as) + characterizedEvent.getType(), Toast.LENGTH_LONG).show();
                }
            }
        };

        // Messages count only when the embedded event's owner id equals this event's owner id. A
        // non-empty finish date closes all three streams, returns to MainActivity and finishes
        // this screen. Otherwise another volunteer has taken up the event: a sound plays and a
        // rescuer marker is added and recorded, so the location handler can move it later.
        // googleMap must already be ready for that marker.
        mHandlerEmergencyTakeUp = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message input) {
                EventVolunteerTakeUp eventVolunteerTakeUp = (EventVolunteerTakeUp) input.obj;

                if (eventVolunteerTakeUp.getEvent() != null) {
                    System.out.println("take up id " + eventVolunteerTakeUp.getEvent().getUser().getUserId() + "--------------------------- event id " + event.getUser().getUserId());
                    if (eventVolunteerTakeUp.getEvent().getUser().getUserId().equals(event.getUser().getUserId())) {
                        System.out.println("mpika re 1");
                        if (eventVolunteerTakeUp.getFinishDate() != null && !eventVolunteerTakeUp.getFinishDate().isEmpty()) {
                            Toast.makeText(getBaseContext(), getString(R.string.finish_event), Toast.LENGTH_LONG).show();
                            eventSource.close();
                            eventSourceTakeUpEmergency.close();
                            eventSourceCharacterized.close();
                            Intent intent = new Intent(ReceiveNotificationActivityVolunteer.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                            finish();
                        } else {
                            System.out.println("mpika re 2");
                            Toast.makeText(getBaseContext(), getString(R.string.volunteer_takeup), Toast.LENGTH_LONG).show();
                            Volunteer volunteer = eventVolunteerTakeUp.getVolunteerEventTakeUp();
                            AudioPlayer audioPlayer = new AudioPlayer();
                            audioPlayer.play(getApplicationContext(), R.raw.takeup);
                            LatLng newPositionTakeUpVolunteer = new LatLng(volunteer.getUser().getLat(), volunteer.getUser().getLon());
                            // The title joins the volunteer string, name and surname with spaces;
                            // the snippet is the volunteer's organisation name.
                            Marker markerVolunteer = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.rescuer))
                                    .position(newPositionTakeUpVolunteer).title(getString(R.string.volunteer) + ' ' + volunteer.getUser().getName() + ' ' + volunteer.getUser().getSurname() + ' ').snippet(volunteer.getEmergencyCenter().getOrganisationName()));
                            markerVolunteer.setVisible(true);
                            TakeupVolunteerMarker takeupVolunteerMarker = new TakeupVolunteerMarker();
                            takeupVolunteerMarker.setVolunteerTakeup(volunteer);
                            takeupVolunteerMarker.setMarkerVolunteer(markerVolunteer);
                            takeupVolunteerMarkers.add(takeupVolunteerMarker);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the routing URL, then DownloadTask fetches it off the main thread and hands the body
     * to ParserTask, which draws the polyline.
     */
    private void drawRoute(LatLng userPosition, LatLng destination) {

        // Getting URL to the routing server
        String url = getDirectionsUrl(userPosition, destination);
        ReceiveNotificationActivityVolunteer.DownloadTask downloadTask = new ReceiveNotificationActivityVolunteer.DownloadTask();

        // Start downloading json data from the routing server
        downloadTask.execute(url);
    }


    /**
     * All REST replies share this callback, so the branch is chosen by comparing the request URL
     * against the same strings used to build it. The take-up branch skips null replies. The
     * medical branch parses the profile only when a body arrived.
     */
    @Override
    public void postResult(String jsonResponse, String url) {
        if (url.equalsIgnoreCase(UtilVariables.URL + "/api/event/volunteer/takup/add/") && jsonResponse != null) {
            // A 200 status shows the event address and status in a toast; the parsed response is
            // logged in every case.
            ApiResponse volunteerTakeUp = gson.fromJson(jsonResponse, ApiResponse.class);
            if (volunteerTakeUp.getStatusCode() == 200) {
                Toast.makeText(getApplicationContext(), getString(R.string.takeup_event1) + " " + event.getAddress() + ". " + getString(R.string.takeup_event2) + event.getStatus(), Toast.LENGTH_LONG).show();
            }
            System.out.println("take up response " + volunteerTakeUp.toString());

        } else if (url.equalsIgnoreCase(UtilVariables.URL + "/api/medical/" + event.getUser().getUserId())) {
            if (jsonResponse != null) {
                System.out.println("ela petro medical");
                MedicalProfile medicalProfile = gson.fromJson(jsonResponse, MedicalProfile.class);
                Balloon balloon = new Balloon.Builder(getApplicationContext())
                        .setArrowSize(10)
                        .setArrowOrientation(ArrowOrientation.TOP)
                        .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                        .setArrowPosition(0.5f)
                        .setWidth(Integer.MIN_VALUE)
                        .setHeight(65)
                        .setTextSize(15f)
                        .setCornerRadius(4f)
                        .setAlpha(0.9f)
                        .setText("You can access your profile from now on.")
                        .setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                        .setTextIsHtml(false)
                        .setIconDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile))
                        .setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                        .setBalloonAnimation(BalloonAnimation.FADE)
                        .build();
            }
        } else if (url.equals(UtilVariables.URL + "/api/aeds/radius?lat=" + event.getLat() + "&lon=" + event.getLon() + "&radius=50.0")) {
            try {
                // A missing or malformed body throws here and ends in the catch. If a later
                // element fails, the markers added before it stay on the map.
                JSONArray aedsJson = new JSONArray(jsonResponse);
                Marker m = null;
                for (int i = 0; i < aedsJson.length(); i++) {
                    final JSONObject obj = (JSONObject) aedsJson.get(i);
                    AED aed = gson.fromJson(obj.toString(), AED.class);
                    aeds.add(aed);
                    LatLng aedPosition = new LatLng(aed.getLat(), aed.getLon());

                    // isActive 1 gets a green marker, and any other value gets a red one. The AED
                    // id goes into the marker tag.
                    if (aed.getIsActive() == 1) {
                        m = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.aed_marker_green))
                                .position(aedPosition).title(aed.getName()).snippet(aed.getDescription()));
                    } else {
                        m = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.aed_marker_red))
                                .position(aedPosition).title(aed.getName()).snippet(aed.getDescription()));
                    }
                    m.setTag(aed.getAed_id());
                    MyItem offsetItem = new MyItem(aed.getLat(), aed.getLon());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.contains(UtilVariables.URL + "/api/event/volunteer/takeup/old?&eventUserId=" + event.getUser().getUserId())) {
            System.out.println("ethelontes poy anelavan " + jsonResponse);
        }
    }


    /**
     * OSRM takes coordinates as longitude,latitude, so each pair is reversed. For example, origin
     * lat 37.98 lon 23.72 and destination lat 37.99 lon 23.73 give
     * "/route/v1/driving/23.72,37.98;23.73,37.99?steps=true".
     */
    public String getDirectionsUrl(LatLng origin, LatLng dest) {

        String str_origin = origin.longitude + "," + origin.latitude;
        String str_dest = dest.longitude + "," + dest.latitude;


        String url = UtilVariables.OSRMURL + "/route/v1/driving/" + str_origin + ";" + str_dest + "?steps=true";
        Log.e("url", url);
        return url;
    }

    /**
     * A task to download json data from url
     */
    public class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Returns an empty string when the download fails, so the parser receives "" rather than
         * null.
         */
        @Override
        protected String doInBackground(String... url) {

            String data = "";

            try {
                data = downloadUrl(url[0]);
                Log.d("DownloadTask", "DownloadTask : " + data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ReceiveNotificationActivityVolunteer.ParserTask parserTask = new ReceiveNotificationActivityVolunteer.ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);

        }

        /**
         * A method to download json data from url
         */
        public String downloadUrl(String strUrl) throws IOException {
            // Lines are joined without separators, which leaves a JSON body intact. Exceptions
            // during the request are only logged, and whatever was read so far is returned, which
            // may be "".
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);


                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                iStream = urlConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                StringBuffer sb = new StringBuffer();

                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                data = sb.toString();

                br.close();

            } catch (Exception e) {
                Log.d("Exception on download", e.toString());
            } finally {
                iStream.close();
                urlConnection.disconnect();
            }
            return data;
        }
    }

    /**
     * A class to parse the route JSON into lists of points
     */
    public class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        /**
         * The parser's paths start with a distance entry and a duration entry, which are skipped;
         * every later entry carries "lat" and "lng" strings parsed as doubles. Null or empty input
         * shows a toast and draws nothing.
         */
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = null;
            PolylineOptions lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();

            if (result == null || result.size() < 1) {
                Toast.makeText(getBaseContext(), "No Points", Toast.LENGTH_SHORT).show();
                return;
            }
            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList<>();
                lineOptions = new PolylineOptions();
                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    if (j == 0) {    // Get distance from the list
                        String distance = point.get("distance");
                        continue;
                    } else if (j == 1) { // Get duration from the list
                        String duration = point.get("duration");
                        continue;
                    }
                    double lats = Double.parseDouble(point.get("lat"));
                    double lngs = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lats, lngs);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                // The line is 17 pixels wide and opaque red in ARGB form.
                lineOptions.width(17);
                lineOptions.color(0xFFFF0000);

            }

            // Drawing polyline in the Google Map for the last route
            googleMap.addPolyline(lineOptions);
        }
    }

    // Create a dialog asking user to enable network access
    private void createNetErrorDialog() {
        // The dialog cannot be dismissed by tapping outside. The settings button opens the
        // wireless settings, and cancel finishes this activity.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Απαιτείται σύνδεσεη στο δίκτυο για την εφαρμογή. "
                + "Παρακαλώ ενεργοποιήστε τα δεδομένα κινητής τηλεφωνίας ή το Wi-Fi στις ρυθμίσεις του κινητού σας.")
                .setTitle("Αδυναμία σύνδεσης")
                .setCancelable(false)
                .setPositiveButton("Ρυθμίσεις",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                            }
                        }
                )
                .setNegativeButton("Άκυρο", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Looks up getMobileDataEnabled on the runtime ConnectivityManager class by reflection and
     * forces access. It returns null, not false, when the lookup or the call fails, so callers
     * must handle three outcomes.
     */
    public Boolean isMobileDataEnabled() {
        Object connectivityService = getSystemService(CONNECTIVITY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) connectivityService;
        try {
            Class<?> c = Class.forName(cm.getClass().getName());
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            return (Boolean) m.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A provider query that throws counts as disabled, so the location dialog appears only when
     * neither GPS nor network location reports enabled.
     */
    public void checkGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gps_enabled && !network_enabled) {
            // notify user
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setMessage("Για την λειτουργία της εφαρμογής απαιτείται η τοποθεσία σας !\n" +
                    "Ενεργοποιήστε την λειτουργία GPS.");
            dialog.setPositiveButton("Ρυθμίσεις", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Ρυθμίσεις", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
        }
    }

    /**
     * The stream authenticates with the "LTT" header holding the stored token. Each message is
     * parsed as a UserLocation and passed to the main-looper handler, because the marker update
     * cannot be made from the stream callback itself.
     */
    public void connectVolunteerEventSource() {
        Map<String, String> header = new HashMap<>();
        header.put("LTT", "LifeTimeToken " + jwt);

        eventSource = new EventSource(UtilVariables.URL + "/api/android/receive/userlocation", header, new EventHandler() {
            @Override
            public void onOpen() {
                Log.d("Logs", "Open");
            }

            @Override
            public void onMessage(MessageEvent event) {
                Log.d("Logs", event.getData());
                UserLocation userPos = gson.fromJson(event.getData(), UserLocation.class);
                mHandlerVolunteer.obtainMessage(1, userPos).sendToTarget();
            }

            @Override
            public void onError(Exception exception) {
                Log.w("Logs", exception);
            }
        });

        eventSource.connect();
    }

    /**
     * Each message is parsed as an EventVolunteerTakeUp and passed to its handler, which checks
     * whether it belongs to this event.
     */
    public void connectEventSourceTakeUpEmergency() {
        Map<String, String> header = new HashMap<>();
        header.put("LTT", "LifeTimeToken " + jwt);
        System.out.println("CONNECTEDD");

        eventSourceTakeUpEmergency = new EventSource(UtilVariables.URL + "/api/event/volunteer/takeup/receive", header, new EventHandler() {
            @Override
            public void onOpen() {
                Log.d("TAG", "Open");
            }

            @Override
            public void onMessage(MessageEvent event) {
                Log.d("Logs", event.getData());
                EventVolunteerTakeUp takeUp = gson.fromJson(event.getData(), EventVolunteerTakeUp.class);
                mHandlerEmergencyTakeUp.obtainMessage(1, takeUp).sendToTarget();
            }

            @Override
            public void onError(Exception exception) {
                Log.w("Logs", exception);
            }
        });
        eventSourceTakeUpEmergency.connect();
    }

    /**
     * Each message is parsed as an Event and passed to the characterization handler, which applies
     * only the first one.
     */
    public void connectEventSourceCharacterized() {
        Map<String, String> header = new HashMap<>();
        header.put("LTT", "LifeTimeToken " + jwt);
        System.out.println("CONNECTEDD");

        eventSourceCharacterized = new EventSource(UtilVariables.URL + "/api/events/add/receive/characterized", header, new EventHandler() {
            @Override
            public void onOpen() {
                Log.d("TAG", "Open");
            }

            @Override
            public void onMessage(MessageEvent event) {
                Log.d("Logs", event.getData());
                Event characterizedEvent = gson.fromJson(event.getData(), Event.class);
                mHandlerCharacterized.obtainMessage(1, characterizedEvent).sendToTarget();
            }

            @Override
            public void onError(Exception exception) {
                Log.w("Logs", exception);
            }
        });
        eventSourceCharacterized.connect();
    }

    /**
     * Back is suppressed with a toast; the screen is left only through the finish dialog or a
     * finish message from the stream.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(getBaseContext(), getString(R.string.not_allow_back), Toast.LENGTH_SHORT).show();
        return;
    }

    /**
     * Registered here and unregistered in onPause, so each register call is paired with one
     * unregister.
     */
    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // The three streams are closed before super.onDestroy(); all three must have been created
        // in onCreate for these calls to work.
        eventSource.close();
        eventSourceTakeUpEmergency.close();
        eventSourceCharacterized.close();
        super.onDestroy();
    }
}
