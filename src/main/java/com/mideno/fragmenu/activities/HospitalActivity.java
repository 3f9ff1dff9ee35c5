/*
 * Shows the nearest health institute passed in the intent, with its distance, its driving time
 * and, when given, the event status. It also lists the other institutes and maps the way there.
 * onCreate fills the text from the extras. Once the map is ready, onCreate places the institute
 * marker and, if the device location is known, requests an OSRM route from there, keeping the
 * request URL in routeUrl. postResult draws only the answer whose URL equals routeUrl. By then
 * googleMap is set, because the request starts inside onMapReady.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.HealthcareInstitute;
import com.mideno.fragmenu.entity.LocationNearest;
import com.mideno.fragmenu.services.GpsLocationTracker;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.DirectionsJSONParser;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nearest health institute, opened after an emergency report (with its status) and from the
 * submenu: its distance and duration by car (OSRM table), the other institutes, and the way there
 * on the map.
 */
public class HospitalActivity extends AppCompatActivity implements AsyncTaskResult {

    private GoogleMap googleMap;
    private String routeUrl;
    private HealthcareInstitute nearestHealthInstitute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital);
        TextView hospitalName = findViewById(R.id.hospitalName);
        TextView hospitalAddress = findViewById(R.id.hospitalAddress);
        TextView hospitalDistance = findViewById(R.id.hospitalDistance);
        TextView hospitalDuration = findViewById(R.id.hospitalDuration);
        TextView eventStatus = findViewById(R.id.eventStatus);
        ListView hospitalsList = findViewById(R.id.hospitalsList);

        Intent intent = getIntent();
        // The status is only sent after an emergency report.
        String status = intent.getStringExtra("status");
        // Both the institute extra and the list extra must be present, since both are read below
        // without checks.
        nearestHealthInstitute = (HealthcareInstitute) intent.getSerializableExtra("nearestHealthInstitute");
        ArrayList<HealthcareInstitute> nearestHealthInstitutesList = (ArrayList<HealthcareInstitute>) intent.getSerializableExtra("nearestHealthInstitutesList");
        double minDistance = intent.getDoubleExtra("minDistance", 0);
        double minDuration = intent.getDoubleExtra("minDuration", 0);

        hospitalName.setText(nearestHealthInstitute.getName());
        hospitalAddress.setText(nearestHealthInstitute.getAddress() + ", " + nearestHealthInstitute.getCity());
        hospitalDistance.setText(getString(R.string.hospital_distance, LocationNearest.convertIntoKms(minDistance)));
        // minDuration is in seconds and is shown in whole minutes: 754 s gives 754 / 60 = 12.57,
        // which rounds to 13.
        hospitalDuration.setText(getString(R.string.hospital_duration, Math.round(minDuration / 60)));
        if (status != null) {
            eventStatus.setText(getString(R.string.hospital_status, status));
        } else {
            eventStatus.setVisibility(View.GONE);
        }

        ArrayList<String> otherInstitutes = new ArrayList<>();
        for (HealthcareInstitute healthcareInstitute : nearestHealthInstitutesList) {
            // Entries at exactly the nearest institute's coordinates (exact double equality) are
            // skipped, so the nearest one is not listed a second time.
            if (healthcareInstitute.getLat() != nearestHealthInstitute.getLat() || healthcareInstitute.getLon() != nearestHealthInstitute.getLon()) {
                otherInstitutes.add(healthcareInstitute.getName() + "\n" + healthcareInstitute.getAddress() + ", " + healthcareInstitute.getCity());
            }
        }
        hospitalsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, otherInstitutes));

        final MapView mMapView = findViewById(R.id.mapViewHospital);
        // MapView needs the activity's lifecycle calls forwarded; onCreate and onResume are passed
        // here so the map is created and starts drawing.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                LatLng hospitalPosition = new LatLng(nearestHealthInstitute.getLat(), nearestHealthInstitute.getLon());
                googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.hospital_building))
                        .position(hospitalPosition).title(nearestHealthInstitute.getName()));
                // position starts at the institute, so the camera still has a target when the
                // location is unknown.
                LatLng position = hospitalPosition;
                // Without a known location (or its permission) only the institute is shown.
                Location location = new GpsLocationTracker(HospitalActivity.this).getLocation();
                if (location != null) {
                    position = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.setMyLocationEnabled(true);
                    // OSRM takes each point as longitude,latitude with ';' between points, so the
                    // route runs from the device to the institute; steps=true asks for the turn
                    // steps.
                    routeUrl = UtilVariables.OSRMURL + "/route/v1/driving/" + position.longitude + "," + position.latitude + ";" + hospitalPosition.longitude + "," + hospitalPosition.latitude + "?steps=true";
                    // No token is sent to the routing server. When there is no location, routeUrl
                    // stays null, so postResult never matches a route answer.
                    LifetimeApiAsyncTask routeTask = new LifetimeApiAsyncTask(HospitalActivity.this, null, false, "GET");
                    routeTask.taskResult = HospitalActivity.this;
                    routeTask.execute(routeUrl);
                }
                CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(13).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    /**
     * The route answer, drawn by drawRoute.
     */
    @Override
    public void postResult(String result, String url) {
        // Comparing with routeUrl ignores every other answer; a null result, from a failed
        // request, draws nothing.
        if (url.equals(routeUrl) && result != null) {
            drawRoute(googleMap, result);
        }
    }

    /**
     * Draws an OSRM route answer: every route's points (entries 0 and 1 hold its distance and
     * duration) as a red line. NearestAedActivity draws its route with it too.
     */
    static void drawRoute(GoogleMap googleMap, String result) {
        try {
            // The parser returns one list per route, each holding maps whose "lat" and "lng"
            // entries are decimal strings.
            List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject(result));
            for (List<HashMap<String, String>> path : routes) {
                ArrayList<LatLng> points = new ArrayList<>();
                for (int j = 2; j < path.size(); j++) {
                    points.add(new LatLng(Double.parseDouble(path.get(j).get("lat")), Double.parseDouble(path.get(j).get("lng"))));
                }
                // One polyline is added per route, and nothing earlier is cleared from the map.
                googleMap.addPolyline(new PolylineOptions().addAll(points).width(17).color(0xFFFF0000));
            }
        } catch (JSONException e) {
            // A malformed answer is logged and no line is drawn; the institute marker stays.
            e.printStackTrace();
        }
    }
}
