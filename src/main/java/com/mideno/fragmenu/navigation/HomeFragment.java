/*
 * Shows AED locations on a map, lets the user place a marker to add a new AED, and alerts
 * volunteer users to recent nearby events. onCreateView reads the device location and the
 * logged-in user, the JWT and the cached AED list from default shared preferences. It sends GET
 * requests through LifetimeApiAsyncTask with this fragment as the callback, and it sets up the map
 * asynchronously. Replies arrive in postResult, which waits until the map is ready. It then either
 * redraws the AED markers and caches the list under "aeds", or shows one alert dialog per returned
 * event. The click, map and reply handlers share the lat and lon fields, the aeds list and the
 * googleMap reference, and onResume clears the map and fetches the AED list again once the map
 * exists.
 */
package com.mideno.fragmenu.navigation;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterManager;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.AddAedActivity;
import com.mideno.fragmenu.activities.GetSpecialInformationAed;
import com.mideno.fragmenu.activities.ManageAedsActivity;
import com.mideno.fragmenu.activities.ReceiveNotificationActivityVolunteer;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.lists.MyItem;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.services.MessagingService;
import com.mideno.fragmenu.services.NetworkChangeReceiver;
import com.mideno.fragmenu.services.NotifyNearestService;
import com.mideno.fragmenu.services.PowerButtonService;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.shashank.sony.fancydialoglib.Animation;
import com.shashank.sony.fancydialoglib.FancyAlertDialog;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements AsyncTaskResult {

    private MapView mMapView;
    /**
     * Holds the AEDs currently drawn. It is replaced from the cached "aeds" preference when the
     * map is ready, cleared and refilled by each AED reply, and searched by id in the info-window
     * click handler.
     */
    private ArrayList<AED> aeds = new ArrayList<>();
    private User loggedIn;
    private ImageButton addButton;
    /**
     * Device position from LocationInitializer. It stays 0.0 when no location is available, and it
     * is used both to build the AED query and to recognise that query's reply URL.
     */
    private double lat;
    private double lon;
    private String jwt;
    private ReviewInfo reviewInfo;
    private Gson gson = new Gson();
    private ClusterManager<MyItem> mClusterManager;
    /**
     * Set by the add button and cleared by the snackbar action; while it is true, each camera move
     * drags markerToAdd to the screen centre.
     */
    private boolean addNewMarker = false;
    private Marker markerToAdd;
    private Marker aedToPutmarker;
    private ReviewManager manager = ReviewManagerFactory.create(FacebookSdk.getApplicationContext());
    private GoogleMap googleMap;
    private ImageButton imageButtonManageAeds;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // The returned instance is not kept; only the static getLocation call that follows
        // supplies the position.
        LocationInitializer.getInstance(FacebookSdk.getApplicationContext());
        Location location = LocationInitializer.getLocation();
        // With no location fix, lat and lon keep their 0.0 defaults, so the AED query below is
        // centred on 0.0,0.0.
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
        System.out.println("nai re online " + NetworkChangeReceiver.isOnline(FacebookSdk.getApplicationContext()));
        mMapView = rootView.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls forwarded to it; onDestroy and onLowMemory are
        // forwarded further down.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        addButton = rootView.findViewById(R.id.imageButtonAdd);
        imageButtonManageAeds = rootView.findViewById(R.id.imageButtonManageAeds);
        // When no jwt is stored, the sentinel string itself becomes the token passed to every
        // request below.
        jwt = PreferenceManager
                .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                .getString("jwt", "defaultStringIfNothingFound");
        String user = PreferenceManager
                .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                .getString("LoggedIn", "defaultStringIfNothingFound");
        // loggedIn stays null when the preference is absent, which skips the volunteer event
        // request below and the notify service start in checkDrawOverlayPermission.
        if (!user.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(user, User.class);
            System.out.println("USER: " + loggedIn);
        }
        // Roles is checked as a substring here, so any roles text that contains VOLUNTEER
        // qualifies.
        if (loggedIn != null && loggedIn.getRoles().contains("VOLUNTEER")) {
            Volunteer volunteer = null;
            String volunteerString = PreferenceManager
                    .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                    .getString("Volunteer", "defaultStringIfNothingFound");
            if (!volunteerString.equalsIgnoreCase("defaultStringIfNothingFound")) {
                volunteer = gson.fromJson(volunteerString, Volunteer.class);
            }
            // LocalDateTime needs API 26 (O), so older devices skip the event lookup. The query is
            // centred on the user's stored lat and lon, not on the device location, and uses the
            // volunteer's notification radius.
            if (volunteer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String url = UtilVariables.URL + "/api/events/last?lat=" + loggedIn.getLat() + "&lon=" + loggedIn.getLon() + "&radius=" + volunteer.getNotificationRadius() + "&localDateTime=" + LocalDateTime.now();
                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask( jwt, false,"GET");
                // The task reports back through postResult, which tells this reply apart from the
                // AED reply by its URL.
                task.taskResult = this;
                task.execute(url);
            }
        }
        // Defaults to true, so the first run always fetches. postResult sets it to false once a
        // non-empty AED list arrives, and later view creations then rely on the cached list drawn
        // in onMapReady.
        boolean refreshAeds = PreferenceManager
                .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                .getBoolean("refreshAeds", true);
        if (refreshAeds) {
            // The radius is a fixed 100.0. For example, with lat 0.0 and lon 0.0 the URL ends in
            // /api/aeds/radius?lat=0.0&lon=0.0&radius=100.0, and postResult rebuilds this exact
            // string to match the reply.
            String url = UtilVariables.URL + "/api/aeds/radius?lat=" + lat + "&lon=" + lon + "&radius=" + 100.0;
            Log.e("varaei ", "requesting nearby AEDs");
            LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(getActivity(), jwt, false,"GET");
            task.taskResult = this;
            task.execute(url);
            // PowerButtonService starts only when drawing over other apps is already allowed;
            // otherwise the check opens the settings screen and the service is not started on this
            // pass.
            if (checkDrawOverlayPermission()) {
                Intent popUp = new Intent(FacebookSdk.getApplicationContext(), PowerButtonService.class);
                FacebookSdk.getApplicationContext().startService(popUp);
            }
        }
        // MessagingService is started on every view creation, whatever the login state.
        Intent messagingService = new Intent(FacebookSdk.getApplicationContext(), MessagingService.class);
        FacebookSdk.getApplicationContext().startService(messagingService);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the map is ready is handled once the map is there.
                if (googleMap == null) {
                    mMapView.getMapAsync(map -> v.performClick());
                    return;
                }
                // While this flag is set, the camera-move listener keeps the new marker at the
                // screen centre.
                addNewMarker = true;
                // The marker first appears at the device position, not at the screen centre; it
                // jumps to the centre on the first camera move.
                LatLng latLng = new LatLng(lat, lon);
                // markerToAdd gets no tag, so the info-window click handler and
                // MarkerInfoWindowAdapter skip the AED lookup for it.
                markerToAdd = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(true).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title(getString(R.string.aed_location)));
                Toast.makeText(FacebookSdk.getApplicationContext(), getString(R.string.drag_marker_to_point), Toast.LENGTH_LONG).show();
            }
        });

        imageButtonManageAeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(FacebookSdk.getApplicationContext(),getString(R.string.see_your_aeds), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(FacebookSdk.getApplicationContext(), ManageAedsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(final GoogleMap mMap) {
                // Once this reference is stored, the add button and postResult stop deferring to
                // getMapAsync.
                googleMap = mMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Every drawn AED position is also added to this ClusterManager as a MyItem,
                // alongside the marker added directly to the map.
                mClusterManager = new ClusterManager<MyItem>(getActivity(), mMap);
                // Both location permissions must already be granted, and this fragment does not
                // request them. Without them there is no my-location layer, no info-window adapter
                // or click handler, and no camera move to the user.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat
                        .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setOnMarkerClickListener(mClusterManager);
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    List<Address> addresses = null;
                    Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                    try {
                        // Reverse geocoding only gates the setup below; the address itself is not
                        // used. An IOException leaves addresses null, which skips that setup.
                        addresses = geocoder.getFromLocation(lat, lon, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (addresses != null && !addresses.isEmpty()) {
                        MarkerInfoWindowAdapter markerInfoWindowAdapter = new MarkerInfoWindowAdapter(FacebookSdk.getApplicationContext());
                        googleMap.setInfoWindowAdapter(markerInfoWindowAdapter);
                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                // markers without an AED id (e.g. the one being placed) have no details to open
                                if (marker.getTag() == null) {
                                    return;
                                }
                                // Every AED marker is tagged with getAed_id, so this cast yields
                                // the id. Each AED in the list with that id opens its own details
                                // screen, because the loop does not stop at the first match.
                                int aedId = (int) marker.getTag();
                                for (AED aed : aeds) {
                                    if (aed.getAed_id() == aedId) {
                                        Intent intentAed = new Intent(FacebookSdk.getApplicationContext(), GetSpecialInformationAed.class);
                                        intentAed.putExtra("aed", aed);
                                        // The device position is passed along with the AED.
                                        intentAed.putExtra("lat", lat);
                                        intentAed.putExtra("lon", lon);
                                        getActivity().startActivity(intentAed);
                                    }
                                }
                            }
                        });

                        LatLng latLng = new LatLng(lat, lon);
                        // Zoom 15 centres the camera on the device location.
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }

                }

                // Cached list written by postResult. It is drawn here so that markers appear even
                // when no fetch was made because refreshAeds is false.
                String aedsString = PreferenceManager
                        .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                        .getString("aeds", "defaultStringIfNothingFound");
                if (aedsString.equals("defaultStringIfNothingFound")) {
                    System.out.println("test 1");
                    Log.e("Jwt", "no cached AEDs");
                } else {
                    System.out.println("test 2");
                    // Gson returns null for a stored literal null, hence the check below.
                    aeds = gson.fromJson(aedsString, new TypeToken<ArrayList<AED>>() {
                    }.getType());
                    if (aeds != null) {
                        for (AED aed : aeds) {
                            LatLng latLng = new LatLng(aed.getLat(), aed.getLon());
                            // Active AEDs (isActive == 1) are green and any other value is red;
                            // the title and snippet feed the info window.
                            Marker marker = aed.getIsActive() == 1 ? mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).title(aed.getName()).snippet(aed.getDescription())) : mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title(aed.getName()).snippet(aed.getDescription()));
                            // The tag carries the AED id that the info-window click handler and
                            // MarkerInfoWindowAdapter look up.
                            marker.setTag(aed.getAed_id());
                            mClusterManager.addItem(new MyItem(aed.getLat(), aed.getLon()));
                        }
                    }
                }

                // Fires on every small camera step, but acts only while addNewMarker is set.
                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (addNewMarker) {

                            // The camera target is the screen centre, so the marker stays centred
                            // as the map is panned.
                            final LatLng midLatLng = mMap.getCameraPosition().target;
                            if (markerToAdd != null) {

                                markerToAdd.setPosition(midLatLng);

                                // A fresh indefinite snackbar is built on each move with the
                                // latest centre in midLatLng, so its action always sends the most
                                // recent point.
                                final Snackbar snackBar = Snackbar.make(rootView.findViewById(R.id.relativeLayout), getString(R.string.put_aed_location), Snackbar.LENGTH_INDEFINITE);
                                snackBar.setAction(getString(R.string.put_aed_location), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent addAed = new Intent(getContext(), AddAedActivity.class);
                                        addAed.putExtra("lat", midLatLng.latitude);
                                        addAed.putExtra("lon", midLatLng.longitude);
                                        startActivity(addAed);
                                        // Clearing the flag ends drag mode. markerToAdd keeps the
                                        // removed marker's reference until the next tap on the add
                                        // button replaces it.
                                        addNewMarker = false;
                                        snackBar.dismiss();
                                        markerToAdd.remove();


                                    }
                                });
                                snackBar.show();
                            } else {
                                Log.d("TAG", "Marker is null");
                            }
                        }
                    }
                });
            }
        });

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so that the MapView releases its resources together with the fragment.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    private void turnGPSOn() {
        String provider = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (!provider.contains("gps")) { //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            getActivity().sendBroadcast(poke);
        }
    }

    /**
     * Returns the field itself, not a copy. onMapReady replaces the list object when it reads the
     * cache, so a reference obtained earlier can go stale.
     */
    public ArrayList<AED> getAeds() {
        return aeds;
    }

    @Override
    public void postResult(String json, String requestUrl) {
        // A reply can come before the map is ready: it is handled once the map is there.
        if (googleMap == null) {
            // Replays this same call with the same arguments from the map callback.
            mMapView.getMapAsync(map -> postResult(json, requestUrl));
            return;
        }
        // The reply is matched by rebuilding the request URL from the current lat and lon, exactly
        // as onCreateView and onResume build it.
        if (requestUrl.equals(UtilVariables.URL + "/api/aeds/radius?lat=" + lat + "&lon=" + lon + "&radius=" + 100.0)) {
            // Only a non-empty reply clears refreshAeds. A null or "[]" reply leaves it set, so
            // the next view creation fetches again.
            if (json != null && !json.equalsIgnoreCase("[]")) {
                PreferenceManager
                        .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                        .edit()
                        .putBoolean("refreshAeds", false)
                        .apply();
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(json);
                    // aeds can be null after a cached literal null was read, so a new list is
                    // created before refilling.
                    if (aeds != null) {
                        aeds.clear();
                    } else {
                        aeds = new ArrayList<>();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        AED aed = gson.fromJson(object.toString(), AED.class);
                        aeds.add(aed);
                        LatLng latLng = new LatLng(aed.getLat(), aed.getLon());
                        Marker marker = aed.getIsActive() == 1 ? googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).title(aed.getName()).snippet(aed.getDescription())) : googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title(aed.getName()).snippet(aed.getDescription()));
                        marker.setTag(aed.getAed_id());
                        mClusterManager.addItem(new MyItem(aed.getLat(), aed.getLon()));
                        // The cache is rewritten after each AED is added, so after the loop it
                        // holds the full parsed list; if parsing stops partway, it holds the
                        // entries added up to that point.
                        String aedsString = gson.toJson(aeds);
                        PreferenceManager
                                .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                                .edit()
                                .putString("aeds", aedsString)
                                .apply();

                    }

                } catch (Exception e) {
                    // Any failure, including an array element that is not an object, ends the loop
                    // and is only printed; markers already added stay on the map.
                    e.printStackTrace();
                }
            } else {
                // No AEDs were returned: the existing list, which may still come from the cache,
                // is stored back under "aeds" unchanged.
                Toast.makeText(FacebookSdk.getApplicationContext(), getString(R.string.no_aeds), Toast.LENGTH_SHORT).show();
                String aedsString = gson.toJson(aeds);
                PreferenceManager
                        .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                        .edit()
                        .putString("aeds", aedsString)
                        .apply();
            }
        } else if (requestUrl.contains("/api/events/last?lat=") && json != null) {
            // Volunteer event reply requested in onCreateView; a null reply is ignored.
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    Event event = gson.fromJson(jsonObject.toString(), Event.class);
                    // One intent is built per event and opened only from that event's positive
                    // dialog button; fromActivity is set to NotifyNearestService.
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), ReceiveNotificationActivityVolunteer.class);
                    intent.putExtra("event", event);
                    intent.putExtra("fromActivity", "NotifyNearestService");
                    AudioPlayer audioPlayer = new AudioPlayer();
                    // The alert sound plays once per event, just before that event's dialog is
                    // shown.
                    audioPlayer.play(getActivity(), R.raw.event_alert_after);
                    FancyAlertDialog.Builder
                            .with(getActivity())
                            .setTitle(getString(R.string.emergency_incident))
                            .setBackgroundColor(Color.parseColor("#EA3939"))
                            .setMessage(getString(R.string.emergency_after) + " " + getString(R.string.event_text_notification) + event.getStatus() + " " + getString(R.string.address_text_notification) + event.getAddress() + " " + getString(R.string.event_date) + event.getCreationDate())
                            .setNegativeBtnText(getString(R.string.cancel))
                            .setPositiveBtnBackground(Color.parseColor("#EA3939"))
                            .setPositiveBtnText(getString(R.string.incident))
                            .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                            .setAnimation(Animation.POP)
                            .isCancellable(true)
                            .setIcon(R.drawable.caution, View.VISIBLE)
                            .onPositiveClicked(dialog -> {
                                getActivity().startActivity(intent);
                            })
                            .onNegativeClicked(dialog -> Toast.makeText(getActivity(), "Άκυρο", Toast.LENGTH_SHORT).show())
                            .build()
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public boolean checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, drawing over other apps is granted at install time, so no runtime
            // check is needed.
            return true;
        }
        if (!Settings.canDrawOverlays(FacebookSdk.getApplicationContext())) {
            /** if not construct intent to request permission */
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getActivity().getPackageName()));
            /** request permission via start activity for result */
            startActivityForResult(intent, 10101);
            Toast.makeText(FacebookSdk.getApplicationContext(), getString(R.string.allow_overlay), Toast.LENGTH_LONG).show();
            // On this path the notify service starts only when the roles text equals VOLUNTEER,
            // ignoring case.
            if (loggedIn != null && loggedIn.getRoles().equalsIgnoreCase("VOLUNTEER")) {
                Intent serviceNotify = new Intent(FacebookSdk.getApplicationContext(), NotifyNearestService.class);
                FacebookSdk.getApplicationContext().startService(serviceNotify);
            }
            // Returning false keeps PowerButtonService from starting in onCreateView.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item, so no options show while this fragment is active.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is fetched here while the map is not ready. Once it is, each resume wipes the
        // map and fetches the AED list again, whatever refreshAeds says.
        if (googleMap != null) {
            // clear removes every marker, including one being placed; postResult then redraws the
            // AEDs from the reply.
            googleMap.clear();
            String url = UtilVariables.URL + "/api/aeds/radius?lat=" + lat + "&lon=" + lon + "&radius=" + 100.0;
            Log.e("varaei ", "requesting nearby AEDs");
            LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(getActivity(), jwt, false,"GET");
            task.taskResult = this;
            task.execute(url);
        }


    }
}
